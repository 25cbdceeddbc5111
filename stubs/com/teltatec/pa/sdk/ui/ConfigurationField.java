/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.ui;

/** One field of a rule's configuration, as the gateway UI shows it. */
public record ConfigurationField(String name, String label, ConfigurationType type, String defaultValue, boolean required) {
}
