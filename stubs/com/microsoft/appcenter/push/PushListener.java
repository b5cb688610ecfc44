/*
 * Stands in for com.microsoft.appcenter.push.PushListener (App Center SDK; appcenter-push is not served).
 */
package com.microsoft.appcenter.push;

import android.app.Activity;

public interface PushListener {
    void onPushNotificationReceived(Activity activity, PushNotification pushNotification);
}
