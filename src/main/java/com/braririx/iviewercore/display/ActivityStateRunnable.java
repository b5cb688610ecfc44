package com.braririx.iviewercore.display;

import android.app.Activity;

import com.braririx.iviewercore.ViewerActivityBase;

class ActivityStateRunnable implements Runnable {

    final PageFlipController controller;
    final Activity activity;
    final boolean hideStatusBar;
    final boolean hideNavigationBar;


    ActivityStateRunnable(PageFlipController controller, Activity activity, boolean hideStatusBar, boolean hideNavigationBar) {
        this.controller = controller;
        this.activity = activity;
        this.hideStatusBar = hideStatusBar;
        this.hideNavigationBar = hideNavigationBar;
    }


    public void run() {
        ((ViewerActivityBase) activity).applySystemUiVisibility(
            hideStatusBar, hideNavigationBar);
    }

}
