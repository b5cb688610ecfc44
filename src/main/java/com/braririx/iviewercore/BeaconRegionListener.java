package com.braririx.iviewercore;

import android.os.RemoteException;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.util.ParamMap;

import org.altbeacon.beacon.MonitorNotifier;

class BeaconRegionListener implements MonitorNotifier {
    final ProjectService service;

    BeaconRegionListener(ProjectService service) {
        this.service = service;
    }

    @Override
    public void didEnterRegion(org.altbeacon.beacon.Region region) {
        try {
            service.beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException ex) {
            // ignored
        }

        EventBus.publish("beaconChanged", this, ParamMap.of("enter", "action", region, "region"));
    }

    @Override
    public void didExitRegion(org.altbeacon.beacon.Region region) {
        try {
            service.beaconManager.stopRangingBeaconsInRegion(region);
            EventBus.publish("beaconChanged", this, ParamMap.of("exit", "action", region, "region"));
        } catch (RemoteException ex) {
            // ignored
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, org.altbeacon.beacon.Region region) {
        EventBus.publish("beaconChanged", this, ParamMap.of("state", "action", state, "state", region, "region"));
    }
}
