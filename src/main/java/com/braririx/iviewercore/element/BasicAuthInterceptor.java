package com.braririx.iviewercore.element;

import java.io.IOException;

class BasicAuthInterceptor implements okhttp3.Authenticator {
	final CommandBridge page;
	final String user;
	final String password;

	BasicAuthInterceptor(CommandBridge page, String user, String password) {
		this.page = page;
		this.user = user;
		this.password = password;
	}

	// Repeats the request with basic credentials in the Authorization header
	@Override
	public okhttp3.Request authenticate(okhttp3.Route route, okhttp3.Response response) throws IOException {
		String credentials = okhttp3.Credentials.basic(this.user, this.password);
		okhttp3.Request.Builder builder = response.request().newBuilder();
		builder.addHeader("Authorization", credentials);
		return builder.build();
	}
}
