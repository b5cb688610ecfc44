package com.braririx.iviewercore.display;

class TransitionResetRunnable implements Runnable {
    final AlertQueue owner;

    TransitionResetRunnable(AlertQueue owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.showDialog();
    }
}
