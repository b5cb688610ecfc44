/*
 * Wraps a PanelView so that its fireScrollCommands call can be posted as a Runnable and run later
 * on a handler.
 */
package com.braririx.iviewercore.view;

/**
 * Simple runnable that calls back into PanelView.fireScrollCommands().
 */
class InvalidateTask implements Runnable {

    final PanelView scrollContainer;

    InvalidateTask(PanelView scrollContainer) {
        this.scrollContainer = scrollContainer;
    }

    @Override
    public void run() {
        scrollContainer.fireScrollCommands();
    }
}
