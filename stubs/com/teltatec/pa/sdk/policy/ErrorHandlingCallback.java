/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.policy;

/** Writes the error response when a rule fails; the host calls it. */
public interface ErrorHandlingCallback {
}
