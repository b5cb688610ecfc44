package com.braririx.iviewercore.event;

import android.app.Activity;

import com.microsoft.appcenter.push.k;
import com.microsoft.appcenter.push.l;

import java.util.Map;

public class PushEventForwarder implements k {

	@Override
	public void a(Activity activity, l pushData) {
		String title = pushData.c();
		String message = pushData.b();
		Map<String, String> payload = pushData.a();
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
