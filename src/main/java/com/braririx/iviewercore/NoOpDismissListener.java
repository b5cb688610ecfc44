/*
 * Dismiss listener whose onDismiss does nothing; it stores the activity from its constructor but
 * does not use it.
 */
package com.braririx.iviewercore;

import android.content.DialogInterface;

/**
 * A dismiss listener that does nothing.
 */
class NoOpDismissListener implements DialogInterface.OnDismissListener {
    final ViewerActivityBase activity;

    NoOpDismissListener(ViewerActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {}
}
