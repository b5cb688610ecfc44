/*
 * Receives TimedMap updates for one ServiceDiscovery and turns them into resolve work or removal
 * notices. A present value queues the service and starts resolving. A null value cancels any
 * queued resolve and, while discovery is STARTED, drops the stored result and tells matching
 * listeners.
 */
package com.braririx.iviewercore.nativecode;

import android.net.nsd.NsdServiceInfo;

import com.braririx.iviewercore.util.ParamMap;

import mdns.client.support.TimedMap;

class ServiceLostListener implements TimedMap.Listener<String, NsdServiceInfo> {
    final NsdServiceManager.ServiceDiscovery discovery;
    final NsdServiceManager manager;

    ServiceLostListener(NsdServiceManager.ServiceDiscovery discovery, NsdServiceManager manager) {
        this.discovery = discovery;
        this.manager = manager;
    }

    @Override
    public void put(String key, NsdServiceInfo value) {
        if (value != null) {
            synchronized (discovery.foundServices) {
                discovery.foundServices.put(key, value);
            }
            discovery.resolveNext();
        } else {
            // Holding the discovery monitor keeps this removal from interleaving with ResolveTask
            // publishing the same name.
            synchronized (discovery) {
                synchronized (discovery.foundServices) {
                    discovery.foundServices.remove(key);
                }
                if (discovery.state != NsdServiceManager.DiscoveryState.STARTED)
                    return;
                ParamMap resolved;
                synchronized (discovery.resolvedByName) {
                    resolved = discovery.resolvedByName.get(key);
                    // A name that was never resolved has nothing to withdraw, so listeners hear
                    // nothing.
                    if (resolved == null)
                        return;
                    discovery.resolvedByName.remove(key);
                }
                synchronized (discovery.listeners) {
                    for (NsdServiceManager.ServiceDiscovery.ServiceListener listener :
                            discovery.listeners.values()) {
                        if (listener.matches(key))
                            listener.sendRemoved(resolved);
                    }
                }
            }
        }
    }
}
