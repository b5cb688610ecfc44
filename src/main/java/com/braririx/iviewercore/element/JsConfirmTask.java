/*
 * Runnable that confirms a pending WebView JsResult when run, as if the user accepted the dialog.
 */
package com.braririx.iviewercore.element;

import android.webkit.JsResult;

class JsConfirmTask implements Runnable {
	final CommandBridge.ChromeClient client;
	final JsResult result;

	JsConfirmTask(CommandBridge.ChromeClient client, JsResult result) {
		this.client = client;
		this.result = result;
	}

	@Override
	public void run() {
		this.result.confirm();
	}
}
