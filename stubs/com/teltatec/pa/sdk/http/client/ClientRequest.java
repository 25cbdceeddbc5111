/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.http.client;

import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.Method;

/** A request to a third-party service; the path is relative to where the service is reached. */
public class ClientRequest {
	private final Method method;
	private final String path;
	private final Headers headers;

	public ClientRequest(Method method, String path, Headers headers) {
		this.method = method;
		this.path = path;
		this.headers = headers;
	}

	public static Headers createHeaders() {
		return new Headers();
	}

	public Method getMethod() {
		return method;
	}

	public String getPath() {
		return path;
	}

	public Headers getHeaders() {
		return headers;
	}
}
