package com.braririx.iviewercore.display;

class TransitionStarter implements Runnable {
    final AlertQueue owner;

    TransitionStarter(AlertQueue owner) {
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
