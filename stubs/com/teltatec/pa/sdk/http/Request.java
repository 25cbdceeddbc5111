/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.http;

public class Request {
	private final Method method;
	private final Headers headers;
	private final Body body;

	public Request(Method method, Headers headers, Body body) {
		this.method = method;
		this.headers = headers;
		this.body = body;
	}

	public Method getMethod() {
		return method;
	}

	public Headers getHeaders() {
		return headers;
	}

	public Body getBody() {
		return body;
	}
}
