/*
 * Runnable posted to the main handler so that the timer retries restartTimer on a later pass.
 */
package com.braririx.iviewercore.element;

class ReanimateRunnable implements Runnable {
    
    final TimerElement timer;

    ReanimateRunnable(TimerElement timer) {
        this.timer = timer;
    }
    
    @Override
    public void run() {
        timer.restartTimer();
    }
}
