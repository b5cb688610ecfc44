/*
 * Stands in for com.microsoft.appcenter.push.Push (App Center SDK; appcenter-push is not served, and its
 * notifications come from a cloud service through Firebase). Nothing arrives from outside here: a notification
 * reaches the listener only when a test hands one in through deliverNotification.
 */
package com.microsoft.appcenter.push;

import android.app.Activity;

public final class Push {
    private static PushListener listener;

    public static void setListener(PushListener pushListener) {
        listener = pushListener;
    }

    /**
     * Hands a received notification to the listener, as the SDK does when a push arrives while the app runs.
     */
    public static void deliverNotification(Activity activity, PushNotification notification) {
        PushListener pushListener = listener;
        if (pushListener != null)
            pushListener.onPushNotificationReceived(activity, notification);
    }
}
