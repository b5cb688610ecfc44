/*
 * Event task that reinitializes Bonjour only when it is uninitialized or paused for a network
 * outage and some browse or publish operation is still queued.
 */
package com.braririx.iviewercore.nativecode;

import com.braririx.iviewercore.event.EventRunnable;

final class BonjourRetryTask extends EventRunnable {
    @Override
    public void run() {
        if ((Bonjour.state == Bonjour.BonjourState.NOT_INITIALIZED ||
                Bonjour.state == Bonjour.BonjourState.PAUSED_FOR_NETWORK_DOWN) &&
                (!Bonjour.browseOperations.isEmpty() || !Bonjour.publishOperations.isEmpty())) {
            Bonjour.reinitialize();
        }
    }
}
