/*
 * Stands in for org.altbeacon.beacon.BeaconConsumer (android-beacon-library, not served; a device library).
 */
package org.altbeacon.beacon;

public interface BeaconConsumer {
    void onBeaconServiceConnect();
}
