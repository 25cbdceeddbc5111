/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.http.client;

import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletionStage;

/** Sends requests to third-party services with the JDK HTTP client. */
public class HttpClient {
	private final java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();

	public CompletionStage<ClientResponse> send(ClientRequest request, ThirdPartyServiceModel service) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(service.getUrl() + request.getPath()))
				.method(request.getMethod().name(), HttpRequest.BodyPublishers.noBody());
		request.getHeaders().asMap().forEach((name, values) -> values.forEach(value -> builder.header(name, value)));
		return client.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
				.thenApply(response -> new ClientResponse(response.body()));
	}
}
