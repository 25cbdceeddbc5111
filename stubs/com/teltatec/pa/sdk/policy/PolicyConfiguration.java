/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.policy;

/** The policy an exchange runs under, with the application it protects. */
public class PolicyConfiguration {
	private final Application application;

	public PolicyConfiguration(Application application) {
		this.application = application;
	}

	public Application getApplication() {
		return application;
	}
}
