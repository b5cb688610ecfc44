/*
 * Attaches the controller's pageLayout as the activity's display controller view and refreshes
 * layout, the reverse of HideControllerRunnable.
 */
package com.braririx.iviewercore.display;

import com.braririx.iviewercore.ViewerActivityBase;

class ShowControllerRunnable implements Runnable {

    final PageFlipController controller;
    final ViewerActivityBase activity;


    ShowControllerRunnable(PageFlipController controller, ViewerActivityBase activity) {
        this.controller = controller;
        this.activity = activity;
    }


    public void run() {
        // The viewAttached guard makes repeated runs do nothing while the view is attached, so it
        // is not set twice.
        if (!controller.viewAttached) {
            // Show controller
            controller.viewAttached = true;
            activity.setDisplayControllerView(controller.pageLayout);
            controller.refreshLayout();
        }
    }

}
