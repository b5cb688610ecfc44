package com.braririx.iviewercore;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.util.ParamMap;

class BeaconRangeListener implements RangeNotifier {
    final ProjectService service;

    BeaconRangeListener(ProjectService service) {
        this.service = service;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beaconsInRegion, org.altbeacon.beacon.Region region) {
        beaconsInRegion.size();
        EventBus.publish("beaconChanged", this, ParamMap.of("range", "action", region, "region", beaconsInRegion, "beacons"));
    }
}
