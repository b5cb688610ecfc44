package com.braririx.iviewercore;

import android.Manifest;
import android.content.DialogInterface;

/**
 * Requests the coarse location permission once the dialog it listens to is dismissed.
 */
class LocationPermissionRequester implements DialogInterface.OnDismissListener {
    final ViewerActivityBase activity;

    LocationPermissionRequester(ViewerActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Request code 1 identifies this request in the permission result callback.
        activity.requestPermissions(
                new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
                1);
    }
}
