/*
 * Links a viewer activity to the project service as the binding connects and drops. On connect it
 * stores the service on the activity, gives the activity to the service, subscribes the activity
 * to openGuiURL and openSettings with its shared tasks, and sets bound; disconnect undoes each
 * step.
 */
package com.braririx.iviewercore;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.braririx.iviewercore.event.EventBus;

/**
 * Handles the connection to and disconnection from the project service.
 */
class ProjectServiceConnection implements ServiceConnection {
    final ViewerActivityBase activity;

    ProjectServiceConnection(ViewerActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ProjectService.LocalBinder binder = (ProjectService.LocalBinder) service;
        // A null binder leaves the activity unbound and unsubscribed.
        if (binder == null) {
            return;
        }

        activity.projectService = binder.getService();
        activity.projectService.setActivity(activity);
        EventBus.subscribe("openGuiURL", null, activity, ViewerActivityBase.openGuiUrlTask);
        EventBus.subscribe("openSettings", null, activity, ViewerActivityBase.openSettingsTask);
        activity.bound = true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Unregister subscriptions
        EventBus.unsubscribe("openGuiURL", activity);
        EventBus.unsubscribe("openSettings", activity);
        // Guarded because a disconnect can follow a connect that returned early on a null binder.
        if (activity.projectService != null) {
            activity.projectService.setActivity(null);
            activity.projectService = null;
        }
        activity.bound = false;
    }
}
