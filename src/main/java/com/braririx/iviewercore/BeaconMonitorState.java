package com.braririx.iviewercore;

public final class BeaconMonitorState {
    public static boolean beaconMonitoring;

    public static void setBeaconMonitoring(boolean val) {
    }
}
