/*
 * Posted by AnimationBatcher.runScript; runs runTransition on a later turn of the view's handler.
 */
package com.braririx.iviewercore.display;

class FlushRunnable implements Runnable {
    final AnimationBatcher owner;


    FlushRunnable(AnimationBatcher owner) {
        this.owner = owner;
    }


    public void run() {
        owner.runTransition();
    }

}
