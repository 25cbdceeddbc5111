/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.accessor.tps;

/** Names the list of configured third-party services that the gateway UI offers. */
public interface ThirdPartyServiceAccessor {
}
