/*
 * Refreshes one page element: run calls the controller's showPage with its flag false and then
 * purges the static EventBus, in that order.
 */
package com.braririx.iviewercore.display;

import com.braririx.iviewercore.element.PageElement;
import com.braririx.iviewercore.event.EventBus;

class ElementRefreshRunnable implements Runnable {

    final PageFlipController controller;
    final PageElement element;


    ElementRefreshRunnable(PageFlipController controller, PageElement element) {
        this.controller = controller;
        this.element = element;
    }


    public void run() {
        controller.showPage(element, false);
        EventBus.purge();
    }

}
