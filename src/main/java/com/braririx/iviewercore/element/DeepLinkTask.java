package com.braririx.iviewercore.element;

import android.net.Uri;

import com.braririx.iviewercore.event.EventRunnable;

import java.util.LinkedList;

/**
 * Sends a deep link URI to the script engine.
 */
final class DeepLinkTask extends EventRunnable {
    @Override
    public void run () {
        // Drop the first path segment of the URI and pass the remaining segments
        // as a list.
        Uri uri = (Uri) getEvent ().getData();
        // The segments are copied so that poll removes the first segment from this list only. For
        // a path like /open/a/b the engine receives [a, b].
        LinkedList<String> segments = new LinkedList<> (uri.getPathSegments ());
        // With no path segments the list is empty and poll returns null without throwing, so an
        // empty array is sent.
        segments.poll ();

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

        if (!bridge.hasEventHandler (EventTypes.EventType.ApplicationCallbackEvent, null)) {
            return;
        }

        // Dispatch the deep linking event with the identified arguments.
        bridge.fireEvent (EventTypes.EventType.ApplicationCallbackEvent, null,
                              segments.toArray (), uri.getFragment (), uri.getQuery (), null);
    }
}
