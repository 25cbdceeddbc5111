/** Example that plays the access gateway's part, beside the SDK stand-in: runs RetrievePassword on one exchange given on the command line. */
package com.teltatec.apac.pa.passwordinjection.example;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.teltatec.apac.pa.passwordinjection.Credential;
import com.teltatec.apac.pa.passwordinjection.RetrievePassword;
import com.teltatec.apac.pa.passwordinjection.RetrievePassword.Configuration;
import com.teltatec.apac.pa.passwordinjection.RetrievePassword.Configuration.PostRetrievalOptions;
import com.teltatec.apac.pa.passwordinjection.storage.InMemoryPasswordStorage;
import com.teltatec.pa.sdk.http.Body;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.Method;
import com.teltatec.pa.sdk.http.Request;
import com.teltatec.pa.sdk.http.Response;
import com.teltatec.pa.sdk.http.client.HttpClient;
import com.teltatec.pa.sdk.identity.Identity;
import com.teltatec.pa.sdk.interceptor.Outcome;
import com.teltatec.pa.sdk.policy.Application;
import com.teltatec.pa.sdk.policy.PolicyConfiguration;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class GatewayExample {
	private static final String APPLICATION = "crm";

	public static void main(String[] args) {
		PostRetrievalOptions strategy = null;
		for (PostRetrievalOptions option : PostRetrievalOptions.values()) {
			if (args.length >= 4 && option.getLabel().equals(args[0])) {
				strategy = option;
			}
		}
		if (strategy == null) {
			System.out.println("usage: STANDARD|JSON <signed-in user> <request body> <response status> [response Location]");
			return;
		}

		Configuration config = new Configuration();
		config.setSuccessHTTPResponse(302);
		config.setIncorrectPasswordRedirectLocation("/login?error");
		config.setPasswordStorageStrategy(InMemoryPasswordStorage.class.getName());
		config.setPostRetrievalStrategy(strategy);
		RetrievePassword rule = new RetrievePassword();
		rule.setConfiguration(config);
		rule.setHttpClient(new HttpClient());

		Identity identity = new Identity(JsonNodeFactory.instance.objectNode().put("sub", args[1]));
		Request request = new Request(Method.POST, new Headers(), new Body(new ByteArrayInputStream(args[2].getBytes(StandardCharsets.UTF_8))));
		Exchange exchange = new Exchange(request, identity, "https://crm.example/login", new PolicyConfiguration(new Application(APPLICATION)));

		Outcome outcome = rule.handleRequest(exchange).toCompletableFuture().join();
		Headers responseHeaders = new Headers();
		if (args.length > 4) {
			responseHeaders.setLocation(args[4]);
		}
		exchange.setResponse(new Response(Integer.parseInt(args[3]), responseHeaders));
		rule.handleResponse(exchange).toCompletableFuture().join();

		System.out.println("Outcome: " + outcome);
		System.out.println("Location: " + responseHeaders.getLocation());
		Credential stored = new InMemoryPasswordStorage(null, null, null, null).getPassword(APPLICATION, args[1], null);
		System.out.println(stored == null ? "Nothing stored" : "Stored for (" + APPLICATION + ", " + args[1] + "): username=" + stored.getUsername() + ", password=" + stored.getPassword());
	}
}
