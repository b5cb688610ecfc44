/*
 * Supplies HTTP basic credentials when an OkHttp client gets an authentication challenge, and
 * retries the request with them only if they were not already sent.
 */
package com.braririx.iviewercore.element;

import java.io.IOException;

class BasicAuthInterceptor implements okhttp3.Authenticator {
	final CommandBridge bridge;
	final String user;
	final String password;

	BasicAuthInterceptor(CommandBridge bridge, String user, String password) {
		this.bridge = bridge;
		this.user = user;
		this.password = password;
	}

	// Repeats the request once with basic credentials in the Authorization header
	@Override
	public okhttp3.Request authenticate(okhttp3.Route route, okhttp3.Response response) throws IOException {
		String credentials = okhttp3.Credentials.basic(this.user, this.password);
		// If the challenged request already carried these exact credentials, the server rejected
		// them, so returning null makes OkHttp give up rather than retry forever with the same
		// header.
		if (credentials.equals(response.request().header("Authorization")))
			return null;
		okhttp3.Request.Builder builder = response.request().newBuilder();
		builder.header("Authorization", credentials);
		return builder.build();
	}
}
