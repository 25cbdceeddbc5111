/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.policy;

public enum RuleInterceptorCategory {
	Processing
}
