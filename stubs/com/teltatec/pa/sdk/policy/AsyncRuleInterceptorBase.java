/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.policy;

import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.client.HttpClient;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.ui.ConfigurationField;

import java.util.List;
import java.util.concurrent.CompletionStage;

/** Base of a rule: the host hands it its configuration and HTTP client, then calls it per exchange. */
public abstract class AsyncRuleInterceptorBase<T> {
	private T configuration;
	private HttpClient httpClient;

	public T getConfiguration() {
		return configuration;
	}

	public void setConfiguration(T configuration) {
		this.configuration = configuration;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public abstract List<ConfigurationField> getConfigurationFields();

	public abstract ErrorHandlingCallback getErrorHandlingCallback();

	public abstract CompletionStage<Outcome> handleRequest(Exchange exchange);

	public abstract CompletionStage<Void> handleResponse(Exchange exchange);
}
