package com.braririx.iviewercore;

import android.os.Handler;

import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;

final class HudUpdateTask extends EventRunnable {

    @Override
    public void run() {
        InfoHUDView view = (InfoHUDView) event.getTarget();
        Handler h = view.getHandler();

        if (h == null) {
            view.handleEvent(event);
        } else {
            Thread hThread = h.getLooper().getThread();
            Thread cThread = Thread.currentThread();
            if (hThread == cThread) {
                view.handleEvent(event);
            } else {
                EventMessage message = new EventMessage(event);
                h.post(new HudUpdateRunnable(this, view, message));
            }
        }
    }
}
