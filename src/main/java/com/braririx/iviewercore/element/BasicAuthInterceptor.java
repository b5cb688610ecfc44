package com.braririx.iviewercore.element;

import java.io.IOException;

class BasicAuthInterceptor implements c.c_2 {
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
	public c.K a(c.Q route, c.N response) throws IOException {
		String credentials = c.s.a(this.user, this.password);
		c.K.a_2 builder = response.u().f();
		builder.b("Authorization", credentials);
		return builder.a();
	}
}
