/*
 * Stands in for org.altbeacon.beacon.MonitorNotifier (android-beacon-library, not served; a device library).
 */
package org.altbeacon.beacon;

public interface MonitorNotifier {
    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
