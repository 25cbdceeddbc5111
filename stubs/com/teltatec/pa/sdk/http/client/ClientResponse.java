/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.http.client;

public class ClientResponse {
	private final byte[] body;

	public ClientResponse(byte[] body) {
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}
}
