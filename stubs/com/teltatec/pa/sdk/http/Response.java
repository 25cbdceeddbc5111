/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.http;

public class Response {
	private final int statusCode;
	private final Headers headers;

	public Response(int statusCode, Headers headers) {
		this.statusCode = statusCode;
		this.headers = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Headers getHeaders() {
		return headers;
	}
}
