package com.braririx.iviewercore.element;

import com.braririx.iviewercore.event.EventRunnable;

import java.util.Map;

/**
 * Dispatches a push notification to the script engine.
 */
final class PushNotificationTask extends EventRunnable {
    @Override
    public void run () {
        // The data property of the event is expected to contain a map of arguments.
        @SuppressWarnings ("unchecked")
        Map<String, Object> params = (Map<String, Object>) getEvent ().getData ();
        String title = (String) params.get ("title");
        String text = (String) params.get ("message");

        // The map is changed in place, before any of the checks below, so only the remaining keys
        // reach the handler as extra parameters.
        params.remove ("title");
        params.remove ("message");

        // Determine the source system through the event target and check if event
        // dispatch has to be suppressed because the engine is null or the application
        // has not registered a callback function.
        GuiViewer session = (GuiViewer) getEvent ().getTarget ();
        if (session == null) {
            return;
        }

        CommandBridge bridge = session.getScriptEngine ();
        if (bridge == null) {
            return;
        }

        if (!bridge.hasEventHandler (EventTypes.EventType.PushNotificationEvent, null)) {
            return;
        }

        // Dispatch the push notification event with the identified arguments.
        bridge.fireEvent (EventTypes.EventType.PushNotificationEvent, null, title,
                              text, params);
    }
}
