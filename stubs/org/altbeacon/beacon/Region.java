/*
 * Stands in for org.altbeacon.beacon.Region (android-beacon-library, not served; a device library): a named
 * region, optionally limited to one Bluetooth address.
 */
package org.altbeacon.beacon;

public class Region {
    private final String uniqueId;
    private final String bluetoothAddress;

    public Region(String uniqueId, String bluetoothAddress) {
        this.uniqueId = uniqueId;
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }
}
