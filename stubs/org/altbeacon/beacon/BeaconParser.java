/*
 * Stands in for org.altbeacon.beacon.BeaconParser (android-beacon-library, not served; a device library). With no
 * Bluetooth scanning nothing is parsed: the parser only keeps the layout it is given.
 */
package org.altbeacon.beacon;

public class BeaconParser {
    private String beaconLayout;

    public BeaconParser setBeaconLayout(String beaconLayout) {
        this.beaconLayout = beaconLayout;
        return this;
    }
}
