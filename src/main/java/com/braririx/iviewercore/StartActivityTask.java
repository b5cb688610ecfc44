package com.braririx.iviewercore;

import com.braririx.iviewercore.event.EventRunnable;

/**
 * Opens the preferences of the event's target activity.
 */
final class StartActivityTask extends EventRunnable {
    @Override
    public void run() {
        ViewerActivityBase v = (ViewerActivityBase) getEvent().getTarget();
        // The event target must be a ViewerActivityBase, or the cast throws.
        v.startActivity(v.getPrefsIntent());
    }
}
