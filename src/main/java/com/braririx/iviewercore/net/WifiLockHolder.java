package com.braririx.iviewercore.net;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wrapper for Android {@code WifiLock} and {@code MulticastLock}, acquiring and releasing
 * whichever of the two locks was created.
 */
public class WifiLockHolder
{
    private WifiManager.WifiLock wifiLock;
    private WifiManager.MulticastLock multicastLock;
    private boolean held;

    /**
     * Constructor.
     *
     * @param context   Context used to look up the {@link WifiManager}.
     * @param owner     Tag given to the created locks.
     * @param wifi      Whether to create a Wifi lock.
     * @param multicast Whether to create a Multicast lock.
     */
    protected WifiLockHolder(Context context, String owner, boolean wifi, boolean multicast)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // Without a WifiManager both locks stay null, and acquire and release then only toggle the
        // held flag.
        if (wifiManager != null)
        {
            if (wifi)
            {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, owner);
            }

            if (multicast)
            {
                multicastLock = wifiManager.createMulticastLock(owner);
            }
        }
    }

    /**
     * Acquire the appropriate Wifi lock and/or Multicast lock objects.
     */
    public void acquireLocks()
    {
        // The held flag keeps acquire and release paired. Android Wifi locks are reference-counted
        // by default, so a second acquire would otherwise need a second release.
        if (held) return;

        if (wifiLock != null)
        {
            wifiLock.acquire();
        }

        if (multicastLock != null)
        {
            multicastLock.acquire();
        }
        this.held = true;
    }

    /**
     * Release any Wifi and Multicast lock objects associated with this {@link WifiLockHolder}.
     */
    public void releaseLocks()
    {
        if (!held) return;
        // held is cleared first, so a second call does nothing even if a release throws.
        this.held = false;

        if (wifiLock != null)
        {
            wifiLock.release();
        }

        if (multicastLock != null)
        {
            multicastLock.release();
        }
    }
}
