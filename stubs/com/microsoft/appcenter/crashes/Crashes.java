/*
 * Stands in for com.microsoft.appcenter.crashes.Crashes (App Center SDK, a cloud service: see AppCenter).
 * The viewer only names the class when it starts App Center; no crash report is sent.
 */
package com.microsoft.appcenter.crashes;

public final class Crashes {
}
