package com.braririx.iviewercore.element;

import android.webkit.JsResult;

class JsConfirmTask implements Runnable {
	final CommandBridge.ChromeClient dialog;
	final JsResult result;

	JsConfirmTask(CommandBridge.ChromeClient dialog, JsResult result) {
		this.dialog = dialog;
		this.result = result;
	}

	@Override
	public void run() {
		this.result.confirm();
	}
}
