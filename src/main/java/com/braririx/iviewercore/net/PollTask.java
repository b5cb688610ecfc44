/*
 * Refreshes NetworkMonitor's connectivity once a second, counting refreshCounter down and
 * rescheduling itself until the count reaches zero or the monitor's handler is cleared.
 */
package com.braririx.iviewercore.net;

class PollTask implements Runnable
{
    final NetworkMonitor monitor;

    PollTask(NetworkMonitor monitor)
    {
        this.monitor = monitor;
    }

    @Override
    public void run()
    {
        monitor.refresh(NetworkMonitor.getConnectivityManager(monitor.context), null);
        monitor.refreshCounter--;
        if (monitor.refreshCounter > 0 && monitor.handler != null)
        {
            monitor.handler.postDelayed(this, 1000);
        }
        else
        {
            monitor.handler = null;
        }
    }
}
