/*
 * Reacts to a network-change event by checking whether any IPv4 or IPv6 address is present and
 * comparing that with Bonjour.notificationsEnabled; it acts only when the two differ.
 */
package com.braririx.iviewercore.nativecode;

import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.ParamMap;

final class NetworkChangeTask extends EventRunnable {

    @Override
    public void run() {
        ParamMap params = (ParamMap) getEvent().getParams();
        boolean hasAddress = !(params.getString("ipv4address").isEmpty() && params.getString("ipv6address").isEmpty());
        if (Bonjour.notificationsEnabled != hasAddress) {
            boolean notify = false;
            // Regaining an address re-enables notifications and reinitializes a paused Bonjour.
            // Losing one while READY also queues a NetworkChangeOperation(false); otherwise the
            // flag simply follows hasAddress.
            if (!Bonjour.notificationsEnabled) {
                Bonjour.notificationsEnabled = true;
                if (Bonjour.state == Bonjour.BonjourState.PAUSED_FOR_NETWORK_DOWN)
                    Bonjour.reinitialize();
            } else if (Bonjour.state == Bonjour.BonjourState.READY) {
                notify = true;
            }
            if (notify) {
                Bonjour.notificationsEnabled = hasAddress;
                Bonjour.enqueue(new Bonjour.NetworkChangeOperation(hasAddress));
            } else {
                Bonjour.notificationsEnabled = hasAddress;
            }
        }
    }
}
