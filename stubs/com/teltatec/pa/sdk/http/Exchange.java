/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.http;

import com.teltatec.pa.sdk.identity.Identity;
import com.teltatec.pa.sdk.policy.PolicyConfiguration;

/** One request through the gateway; the host sets the response once the backend answers. */
public class Exchange {
	private final Request request;
	private final Identity identity;
	private final String originalRequestUri;
	private final PolicyConfiguration policyConfiguration;
	private Response response;

	public Exchange(Request request, Identity identity, String originalRequestUri, PolicyConfiguration policyConfiguration) {
		this.request = request;
		this.identity = identity;
		this.originalRequestUri = originalRequestUri;
		this.policyConfiguration = policyConfiguration;
	}

	public Request getRequest() {
		return request;
	}

	public Response getResponse() {
		return response;
	}

	public void setResponse(Response response) {
		this.response = response;
	}

	public Identity getIdentity() {
		return identity;
	}

	public String getOriginalRequestUri() {
		return originalRequestUri;
	}

	public PolicyConfiguration getPolicyConfiguration() {
		return policyConfiguration;
	}
}
