/*
 * Handles password replies on join "p". An "ok" of any case, from a remote system whose feedback
 * handler is an IViewerProtocol, marks that handler ready and checks its heartbeat. It then sends
 * the app version and Android ID and reports the orientation on "m". A "bad" or "fail" reply posts
 * an alert that names the remote IP, or a generic label when there is no remote system; any other
 * text is ignored.
 */
package com.braririx.iviewercore.actions;

import com.braririx.iviewercore.display.PageFlipController;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.net.IViewerProtocol;
import com.braririx.iviewercore.net.NetRemoteSystem;
import com.braririx.iviewercore.net.ProtocolBase;
import com.braririx.iviewercore.util.ParamMap;

public class PasswordFeature extends SystemFeature {
    public PasswordFeature(GuiViewer host) {
        super(host, "p");
    }

    @Override
    public void onMessage(String msg, NetRemoteSystem remoteSystem) {
        // An "ok" with a null remote system, or with a feedback handler of another type, does
        // nothing.
        if (msg.equalsIgnoreCase("ok")) {
            if (remoteSystem != null) {
                ProtocolBase feedbackHandler = remoteSystem.getFeedbackHandler();
                if (feedbackHandler instanceof IViewerProtocol) {
                    IViewerProtocol viewer = (IViewerProtocol) feedbackHandler;
                    viewer.setReady(true);
                    viewer.checkHeartbeat();
                    sendVersion(remoteSystem);
                    sendAndroidId(remoteSystem);
                    // Without a flip controller the orientation is reported as portrait.
                    PageFlipController flipController = page.getPageFlipController();
                    if (flipController != null) {
                        viewer.onValue("m", !flipController.isPortrait() ? "landscape" : "portrait");
                    }
                    else {
                        viewer.onValue("m", "portrait");
                    }
                }
            }
        }
        else {
            // Display an alert
            String system = remoteSystem != null ? remoteSystem.getIp() : "main control system";
            String message;
            // Only "bad" and "fail" raise an alert; each posts an alert of type 1 with its own
            // title.
            if (msg.equalsIgnoreCase("bad")) {
                message = String.format("The password used when connecting to %s was rejected.", system);
                EventBus.post("PUSH_ALERT", page, ParamMap.of(1, "type", "Invalid Password", "title", message, "msg"));
            }
            else if (msg.equalsIgnoreCase("fail")) {
                message = String.format("Connecting to %s failed (too many attempts).", system);
                EventBus.post("PUSH_ALERT", page, ParamMap.of(1, "type", "Failed Connecting", "title", message, "msg"));
            }
        }
    }
}
