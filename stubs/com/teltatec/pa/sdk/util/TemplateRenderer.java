/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.util;

/** Renders the gateway's error pages; the host injects it. */
public interface TemplateRenderer {
}
