/*
 * Terminates the running JVM with exit status 0 when run.
 */
package com.braririx.iviewercore.display;

class ExitRunnable implements Runnable {

    final PageFlipController controller;


    ExitRunnable(PageFlipController controller) {
        this.controller = controller;
    }


    public void run() {
        System.exit(0);
    }

}
