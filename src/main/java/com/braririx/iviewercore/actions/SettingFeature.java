/*
 * Locks or unlocks the page depending only on which of two join names it was built with; the
 * message and sender are ignored, and any other join does nothing.
 */
package com.braririx.iviewercore.actions;

import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.net.NetRemoteSystem;

public class SettingFeature extends SystemFeature {
    public SettingFeature(GuiViewer host, String join) {
        super(host, join);
    }

    @Override
    public void onMessage(String msg, NetRemoteSystem remoteSystem) {
        if (cachedJoinName.equals("d17933")) {
            page.setLocked(true);
        }
        else if (cachedJoinName.equals("d17934")) {
            page.setLocked(false);
        }
    }
}
