/*
 * Stands in for org.altbeacon.beacon.BeaconManager (org.altbeacon:android-beacon-library, not served; a device
 * library that scans for Bluetooth LE beacons through its own service). There is no Bluetooth here: bind() connects
 * the consumer at once, the notifiers and the ranged regions are kept, and beacons are reported only when a test
 * hands them to the kept notifiers (getMonitoringNotifiers, getRangingNotifiers).
 */
package org.altbeacon.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconManager {
    private static BeaconManager instance;

    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<BeaconParser>();
    private final Set<BeaconConsumer> consumers = new CopyOnWriteArraySet<BeaconConsumer>();
    private final Set<MonitorNotifier> monitorNotifiers = new CopyOnWriteArraySet<MonitorNotifier>();
    private final Set<RangeNotifier> rangeNotifiers = new CopyOnWriteArraySet<RangeNotifier>();
    private final Set<Region> rangedRegions = new CopyOnWriteArraySet<Region>();

    protected BeaconManager(Context context) {
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null)
            instance = new BeaconManager(context);
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /**
     * Binds the consumer. With no scanning service to wait for, the consumer is told at once that it is connected.
     */
    public void bind(BeaconConsumer consumer) {
        if (consumers.add(consumer))
            consumer.onBeaconServiceConnect();
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        if (notifier != null)
            monitorNotifiers.add(notifier);
    }

    public void removeAllMonitorNotifiers() {
        monitorNotifiers.clear();
    }

    public Set<MonitorNotifier> getMonitoringNotifiers() {
        return Collections.unmodifiableSet(monitorNotifiers);
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        if (notifier != null)
            rangeNotifiers.add(notifier);
    }

    public void removeAllRangeNotifiers() {
        rangeNotifiers.clear();
    }

    public Set<RangeNotifier> getRangingNotifiers() {
        return Collections.unmodifiableSet(rangeNotifiers);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    public Collection<Region> getRangedRegions() {
        return new ArrayList<Region>(rangedRegions);
    }
}
