/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.accessor.tps;

/** A configured third-party service: where it is reached, e.g. http://localhost:8080, is a setting. */
public class ThirdPartyServiceModel {
	private final String url;

	public ThirdPartyServiceModel(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
