package com.braririx.iviewercore.view;

/**
 * Simple runnable that requests a new layout of the panel view.
 */
class RequestLayoutTask implements Runnable {

    /**
     * The task holds the panel view strongly, so a queued task keeps it alive until it runs.
     */
    final PanelView scrollContainer;

    RequestLayoutTask(PanelView scrollContainer) {
        this.scrollContainer = scrollContainer;
    }

    @Override
    public void run() {
        scrollContainer.requestLayout();
    }

}
