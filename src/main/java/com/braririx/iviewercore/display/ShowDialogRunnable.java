/*
 * Holds an AlertQueue so its showDialog call can be posted and run later.
 */
package com.braririx.iviewercore.display;

class ShowDialogRunnable implements Runnable {
    final AlertQueue owner;

    ShowDialogRunnable(AlertQueue owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.showDialog();
    }
}
