/*
 * Stands in for com.microsoft.appcenter.analytics.Analytics (App Center SDK, a cloud service: see AppCenter).
 * The viewer only names the class when it starts App Center; nothing is collected or sent.
 */
package com.microsoft.appcenter.analytics;

public final class Analytics {
}
