package com.braririx.iviewercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.provider.Settings;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.nativecode.Hash;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The licence rules of the LITE build, through the launcher: a GUI from a file whose systems are not all on
 * loopback runs restricted (nag dialog, page flips refused) unless a .sig verifies against the shipped key.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** remote.xml's one system is on panel.invalid: it resolves to nothing and is not loopback. */
    @Test
    public void guiWithRemoteSystemNagsAndRefusesFlips() throws Exception {
        ViewerHarness h = launch(copy("remote.xml"));
        assertTrue("the nag dialog shows", ViewerHarness.runUntil(() -> shows(h, StringResources.freeloader_msg), 20000));
        assertEquals(h.activity.getString(StringResources.freeloader_title),
                shadow().getTitle().toString());
        assertFlipRefused(h);
    }

    @Test
    public void signatureThatDoesNotVerifyKeepsTheGuiRestricted() throws Exception {
        File gui = copy("remote.xml");
        // Signed with a key pair made here and thrown away: a well-formed RSA signature the shipped key rejects.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(Files.readAllBytes(gui.toPath()));
        Files.write(new File(gui.getPath() + ".sig").toPath(), signer.sign());

        ViewerHarness h = launch(gui);
        assertTrue("the GUI stays restricted", h.gui().getActive());
        assertFlipRefused(h);
    }

    /** A device list with the hashes that anybody can make from the Android id that the viewer shows every GUI. */
    @Test
    public void deviceListWithTheAndroidIdsHashKeepsTheGuiRestricted() throws Exception {
        File gui = copy("remote.xml");
        String device = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID) + ":com.braririx.droidviewer";
        String xml = new String(Files.readAllBytes(gui.toPath()), StandardCharsets.UTF_8).replace("</properties>",
                "<devices><device>" + Hash.digestHex("SHA1", device) + "</device><device>"
                        + Hash.digestHex("SHA1", device + ":alternate") + "</device></devices></properties>");
        Files.write(gui.toPath(), xml.getBytes(StandardCharsets.UTF_8));

        ViewerHarness h = launch(gui);
        assertTrue("the nag dialog shows", ViewerHarness.runUntil(() -> shows(h, StringResources.freeloader_msg), 20000));
        assertFlipRefused(h);
    }

    @Test
    public void guiWithAllSystemsOnLoopbackFlipsPages() throws Exception {
        ViewerHarness h = launch(copy("loopback.xml"));
        assertFlips(h);
    }

    @Test
    public void defaultGuiFlipsPages() {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(null));
        assertTrue("a page is shown", h.waitForPage(20000));
        assertFlips(h);
    }

    private File copy(String name) throws Exception {
        File file = new File(dir.getRoot(), name);
        try (InputStream in = getClass().getResourceAsStream("/licence/" + name)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    private static ViewerHarness launch(File gui) {
        ViewerHarness h = new ViewerHarness().start(ViewerHarness.launchIntent(gui.getAbsolutePath()));
        assertTrue("a page is shown", h.waitForPage(20000));
        assertEquals("Main", h.pageName());
        return h;
    }

    private static void assertFlipRefused(ViewerHarness h) {
        EventBus.publish("flipToPage", "Second", null);
        assertTrue("the unregistered_device alert shows",
                ViewerHarness.runUntil(() -> shows(h, StringResources.unregistered_device), 5000));
        assertEquals("Main", h.pageName());
    }

    private static void assertFlips(ViewerHarness h) {
        assertFalse("the GUI runs unrestricted", h.gui().getActive());
        EventBus.publish("flipToPage", "Second", null);
        assertTrue("the page flips", ViewerHarness.runUntil(() -> "Second".equals(h.pageName()), 5000));
        assertFalse("no nag dialog", shows(h, StringResources.freeloader_msg));
    }

    private static ShadowAlertDialog shadow() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : org.robolectric.Shadows.shadowOf(dialog);
    }

    private static boolean shows(ViewerHarness h, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && h.activity.getString(message).equals(shadow().getMessage().toString());
    }
}
