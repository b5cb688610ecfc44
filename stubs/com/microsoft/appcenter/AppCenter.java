/*
 * Stands in for com.microsoft.appcenter.AppCenter (App Center SDK). App Center is a cloud service: the real
 * start() sends the app's analytics and crash reports to Microsoft's servers, and appcenter-push, one of the
 * services the viewer starts, is not served. Here starting sends nothing anywhere.
 */
package com.microsoft.appcenter;

import android.app.Application;

public final class AppCenter {

    /**
     * Starts the given services. No cloud service is reached from here, so there is nothing to set up.
     */
    public static void start(Application application, String appSecret, Class<?>... services) {
    }
}
