/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.policy.error;

import com.teltatec.pa.sdk.policy.ErrorHandlingCallback;
import com.teltatec.pa.sdk.policy.config.ErrorHandlerConfigurationImpl;
import com.teltatec.pa.sdk.util.TemplateRenderer;

public class RuleInterceptorErrorHandlingCallback implements ErrorHandlingCallback {
	public RuleInterceptorErrorHandlingCallback(TemplateRenderer renderer, ErrorHandlerConfigurationImpl configuration) {
	}
}
