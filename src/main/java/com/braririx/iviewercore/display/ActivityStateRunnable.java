/*
 * Captures a status-bar flag and a navigation-bar flag and, when run, hands both to the activity's
 * applySystemUiVisibility.
 */
package com.braririx.iviewercore.display;

import android.app.Activity;

import com.braririx.iviewercore.ViewerActivityBase;

class ActivityStateRunnable implements Runnable {

    final PageFlipController controller;
    final Activity activity;
    final boolean showStatusBar;
    final boolean showNavigationBar;


    ActivityStateRunnable(PageFlipController controller, Activity activity, boolean showStatusBar, boolean showNavigationBar) {
        this.controller = controller;
        this.activity = activity;
        this.showStatusBar = showStatusBar;
        this.showNavigationBar = showNavigationBar;
    }


    /**
     * The stored activity must be a ViewerActivityBase, otherwise the cast throws
     * ClassCastException.
     */
    public void run() {
        ((ViewerActivityBase) activity).applySystemUiVisibility(
            showStatusBar, showNavigationBar);
    }

}
