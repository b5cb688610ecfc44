/*
 * Stands in for org.altbeacon.beacon.Beacon (android-beacon-library, not served; a device library). No beacon is
 * ever seen without Bluetooth; the viewer only counts and passes on the beacons a ranging notifier is given.
 */
package org.altbeacon.beacon;

public class Beacon {
    protected Beacon() {
    }
}
