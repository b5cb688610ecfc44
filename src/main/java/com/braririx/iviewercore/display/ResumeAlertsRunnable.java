/*
 * While holding the queue's lock, and only if it still has an activity, gives it a fresh
 * AlertHandler, clears paused, and shows the next alert when none is open.
 */
package com.braririx.iviewercore.display;

class ResumeAlertsRunnable implements Runnable {
    final AlertQueue owner;

    ResumeAlertsRunnable(AlertQueue owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner) {
            if (owner.activity != null) {
                owner.handler = owner.new AlertHandler();
                owner.paused = false;
                if (owner.dialog == null) {
                    owner.showNext();
                }
            }
        }
    }
}
