package com.braririx.iviewercore.event;

import java.util.Map;

/**
 * Message posted to the Handler so the event can be dispatched in the proper
 * main thread
 * 
 */
final class DispatchTask implements Runnable {
	final String key;
	final Object data;
	final Map params;

	DispatchTask(String key, Object data, Map params) {
		this.key = key;
		this.data = data;
		this.params = params;
	}

	/**
	 * Runs on the Handler's looper thread, so subscribers receive the event there rather than on
	 * the posting thread.
	 */
	@Override
	public void run() {
		EventBus.publish(key, data, params);
	}

}
