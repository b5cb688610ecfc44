/*
 * Stands in for com.microsoft.appcenter.push.PushNotification (App Center SDK; appcenter-push is not served):
 * the title, message and custom data of a received notification.
 */
package com.microsoft.appcenter.push;

import java.util.Map;

public class PushNotification {
    private final String title;
    private final String message;
    private final Map<String, String> customData;

    public PushNotification(String title, String message, Map<String, String> customData) {
        this.title = title;
        this.message = message;
        this.customData = customData;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }
}
