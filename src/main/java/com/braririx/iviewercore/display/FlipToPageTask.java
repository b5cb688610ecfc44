/*
 * Handles a page flip event: the event's target must be the PageFlipController and its data the
 * page name passed to goToPage.
 */
package com.braririx.iviewercore.display;

import com.braririx.iviewercore.event.EventRunnable;

final class FlipToPageTask extends EventRunnable {

    public void run() {
        PageFlipController pageFlipController = (PageFlipController) event.getTarget();
        String pageName = (String) event.getData();
        pageFlipController.goToPage(pageName);
    }

}
