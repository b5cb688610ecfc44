/*
 * Copies the push notification's title and message into its custom-data map, when present, and
 * publishes that map as the data of an "appPush" event on the EventBus, synchronously on the
 * calling thread.
 */
package com.braririx.iviewercore.event;

import android.app.Activity;

import com.microsoft.appcenter.push.PushListener;
import com.microsoft.appcenter.push.PushNotification;

import java.util.Map;

public class PushEventForwarder implements PushListener {

	@Override
	public void onPushNotificationReceived(Activity activity, PushNotification pushData) {
		String title = pushData.getTitle();
		String message = pushData.getMessage();
		Map<String, String> payload = pushData.getCustomData();
		if (title != null)
			payload.put("title", title);
		if (message != null)
			payload.put("message", message);
		if (message != null)
			EventBus.publish("appPush", payload, null);
		else 
			EventBus.publish("appPush", payload, null);
	}

}
