/*
 * Stands in for org.altbeacon.beacon.RangeNotifier (android-beacon-library, not served; a device library).
 */
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
