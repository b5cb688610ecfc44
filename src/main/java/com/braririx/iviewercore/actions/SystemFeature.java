/*
 * Serves joins that the viewer answers itself. The constructor stores the join name and registers
 * the element, and onMessage dispatches on that name. Two join names reply to the remote system's
 * feedback handler, one with the app version on s10001 and one with the device's ANDROID_ID on
 * s10002. Subclasses override onMessage and reuse these reply helpers.
 */
package com.braririx.iviewercore.actions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.net.NetRemoteSystem;
import com.braririx.iviewercore.net.ProtocolBase;

import java.util.Map;

public class SystemFeature extends Element {
    public SystemFeature(GuiViewer host, String join) {
        super(host, "e");
        // The join name is set before register(), so getJoinName already returns it if
        // registration asks for it.
        cachedJoinName = join;
        register();
    }

    public void onMessage(String msg, NetRemoteSystem remoteSystem) {
        if (cachedJoinName.equals("d10001")) {
            sendVersion(remoteSystem);
        }
        else if (cachedJoinName.equals("d10002")) {
            sendAndroidId(remoteSystem);
        }
    }

    protected void sendAndroidId(NetRemoteSystem remoteSystem) {
        // Both helpers need page for its Context, and they send nothing without it or without a
        // remote system.
        if (page == null) {
            return;
        }
        if (remoteSystem != null) {
            ProtocolBase feedbackHandler = remoteSystem.getFeedbackHandler();
            if (feedbackHandler != null) {
                feedbackHandler.onValue("s10002", Settings.Secure.getString(page.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            }
        }
    }

    @Override
    public String getJoinName() {
        return cachedJoinName;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    protected void sendVersion(NetRemoteSystem remoteSystem) {
        if (page == null) {
            return;
        }
        if (remoteSystem != null) {
            Context c = page.getContext();
            PackageManager pm = c.getPackageManager();
            PackageInfo pk;
            // A failed package lookup or a null feedback handler throws into the catch, and
            // nothing is sent.
            try {
                pk = pm.getPackageInfo(c.getPackageName(), 0);
                // For example, versionName 2.1 and code 40 give "v2.1 build 40"; the null locale
                // keeps the digits unlocalized.
                String version = String.format((java.util.Locale) null, "v%s build %d", pk.versionName, pk.versionCode);
                remoteSystem.getFeedbackHandler().onValue("s10001", version);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Property updates and property applies do nothing for these elements.
     */
    @Override
    public void setProperty(String key, String value) {
    }

    @Override
    protected void applyProperties(Map<String, Object> properties) {
    }

    @Override
    public String getTypeName() {
        return "SystemFeature";
    }
}
