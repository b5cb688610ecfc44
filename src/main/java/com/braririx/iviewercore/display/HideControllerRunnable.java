/*
 * Detaches the controller's view from the activity and lays out again.
 */
package com.braririx.iviewercore.display;

import com.braririx.iviewercore.ViewerActivityBase;

class HideControllerRunnable implements Runnable {

    final PageFlipController controller;
    final ViewerActivityBase activity;


    HideControllerRunnable(PageFlipController controller, ViewerActivityBase activity) {
        this.controller = controller;
        this.activity = activity;
    }


    /**
     * Clearing viewAttached lets ShowControllerRunnable attach the view again; refreshLayout runs
     * last, so layout sees the detached state.
     */
    public void run() {
        // Hide controller
        controller.viewAttached = false;
        activity.setDisplayControllerView(null);
        controller.refreshLayout();
    }

}
