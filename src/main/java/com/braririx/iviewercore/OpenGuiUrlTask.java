package com.braririx.iviewercore;

import android.content.Intent;
import android.net.Uri;

import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.ParamMap;

/**
 * Hands the GUI URI and settings from the event to the project service.
 */
final class OpenGuiUrlTask extends EventRunnable {
    @Override @SuppressWarnings("unchecked")
    public void run() {
        ViewerActivityBase v = (ViewerActivityBase) getEvent().getTarget();
        ProjectService service = v.projectService;

        // Without a bound service the request is dropped silently.
        if (service == null) {
            return;
        }

        ParamMap params = (ParamMap) getEvent().getParams();
        Uri uri = (Uri) params.get("Uri");
        ParamMap guiSettings = (ParamMap) params.get("Settings");
        Intent currentIntent = v.getIntent();
        // Create a new intent
        Intent newIntent = new Intent(v, ProjectService.class);
        // Copy the action, data and categories of the current intent
        newIntent.fillIn(currentIntent, Intent.FILL_IN_ACTION |
                Intent.FILL_IN_DATA |
                Intent.FILL_IN_CATEGORIES);
        // Set the desired URI
        newIntent.setDataAndType(uri, "vnd.braririx/gui");
        newIntent.putExtra("forceLoad", true);
        // Drops any guiSettings copied from the current intent, so the settings come only from the
        // event.
        newIntent.removeExtra("guiSettings");
        v.applyLaunchIntent(newIntent, false, guiSettings);
        service.dispatchIntent(newIntent);
    }
}
