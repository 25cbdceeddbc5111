/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.identity;

import com.fasterxml.jackson.databind.JsonNode;

/** The signed-in user, with the claims of the identity provider as attributes. */
public class Identity {
	private final JsonNode attributes;

	public Identity(JsonNode attributes) {
		this.attributes = attributes;
	}

	public JsonNode getAttributes() {
		return attributes;
	}
}
