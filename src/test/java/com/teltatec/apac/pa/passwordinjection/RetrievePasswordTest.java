/*
 * Runs RetrievePassword through a request and then a response, as the gateway does, and checks
 * through the static in-memory store whether a credential was saved for application crm and user
 * alice. The cases cover form and JSON bodies, the rewrite of a failed-login redirect, and each
 * condition that must hold before anything is stored. config() names no storage class, so these
 * assertions only hold if the rule's default storage writes to InMemoryPasswordStorage.
 */
package com.teltatec.apac.pa.passwordinjection;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.teltatec.apac.pa.passwordinjection.RetrievePassword.Configuration;
import com.teltatec.apac.pa.passwordinjection.RetrievePassword.Configuration.PostRetrievalOptions;
import com.teltatec.apac.pa.passwordinjection.storage.InMemoryPasswordStorage;
import com.teltatec.pa.sdk.http.Body;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.Headers;
import com.teltatec.pa.sdk.http.Method;
import com.teltatec.pa.sdk.http.Request;
import com.teltatec.pa.sdk.http.Response;
import com.teltatec.pa.sdk.identity.Identity;
import com.teltatec.pa.sdk.policy.Application;
import com.teltatec.pa.sdk.policy.PolicyConfiguration;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RetrievePasswordTest {
	/**
	 * %26 decodes to &, so a stored password of s&cret shows the form body was URL-decoded before
	 * saving.
	 */
	private static final String FORM = "username=alice.w&password=s%26cret";

	/**
	 * _ApplicationUsers is static and shared by every InMemoryPasswordStorage, so without this a
	 * credential saved by one test would break another test's assertNull.
	 */
	@BeforeEach
	void clearStorage() {
		InMemoryPasswordStorage._ApplicationUsers.clear();
	}

	/**
	 * The failed-login test shows a Location of /login?error=2 counts as failure under the setting
	 * /login?error, so the match is not plain equality.
	 */
	private static Configuration config(PostRetrievalOptions strategy) {
		Configuration config = new Configuration();
		config.setSuccessHTTPResponse(302);
		config.setIncorrectPasswordRedirectLocation("/login?error");
		config.setPostRetrievalStrategy(strategy);
		return config;
	}

	/**
	 * A null claims string gives an exchange with no identity at all, a different case from an
	 * identity that lacks the user claim; crm is the application name the stored credential is
	 * keyed by.
	 */
	private static Exchange exchange(Method method, Headers headers, String body, String claims) throws Exception {
		Identity identity = claims == null ? null : new Identity(new ObjectMapper().readTree(claims));
		Request request = new Request(method, headers, new Body(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))));
		return new Exchange(request, identity, "https://crm.example/login", new PolicyConfiguration(new Application("crm")));
	}

	private static Exchange post(String body) throws Exception {
		// Only the sub claim names the user here, and the "no signed-in user" case shows an
		// identity with only email stores nothing; the salt s1 is sent but login reads back with a
		// null salt.
		return exchange(Method.POST, new Headers(), body, "{\"sub\":\"alice\",\"salt\":\"s1\"}");
	}

	/** Runs the exchange through the rule as the gateway does and reads what is stored for (crm, alice). */
	private static Credential login(Configuration config, Exchange exchange, int status, String location) {
		RetrievePassword rule = new RetrievePassword();
		rule.setConfiguration(config);
		// Whether anything is stored depends on the response status and Location, which only exist
		// once the response is set below, so the request phase has to run first, as in the
		// gateway.
		rule.handleRequest(exchange).toCompletableFuture().join();
		Headers headers = new Headers();
		if (location != null) {
			headers.setLocation(location);
		}
		// This stub's Response keeps the Headers object it is given, so a Location rewritten by
		// the rule is visible later through exchange.getResponse().
		exchange.setResponse(new Response(status, headers));
		rule.handleResponse(exchange).toCompletableFuture().join();
		// A fresh instance with null settings reads the same static map, so it sees what the rule
		// saved.
		return new InMemoryPasswordStorage(null, null, null, null).getPassword("crm", "alice", null);
	}

	@Test
	void successfulFormLoginStoresFormCredentialForApplicationAndUser() throws Exception {
		Credential stored = login(config(PostRetrievalOptions.STANDARDFORMPOST), post(FORM), 302, "/home");
		assertEquals("alice.w", stored.getUsername());
		assertEquals("s&cret", stored.getPassword());
	}

	@Test
	void successfulJsonLoginStoresCredential() throws Exception {
		Credential stored = login(config(PostRetrievalOptions.JSONPOST), post("{\"username\":\"alice.w\",\"password\":\"s3cret\"}"), 302, "/home");
		assertEquals("alice.w", stored.getUsername());
		assertEquals("s3cret", stored.getPassword());
	}

	@Test
	void failedLoginRedirectIsMarkedAndStoresNothing() throws Exception {
		Exchange withQuery = post(FORM);
		assertNull(login(config(PostRetrievalOptions.STANDARDFORMPOST), withQuery, 302, "/login?error=2"));
		// The failure Location already has a query, so the marker is appended with &:
		// /login?error=2 becomes /login?error=2&pa-skip-autopost=true.
		assertEquals("/login?error=2&pa-skip-autopost=true", withQuery.getResponse().getHeaders().getLocation());

		Configuration noQuery = config(PostRetrievalOptions.STANDARDFORMPOST);
		noQuery.setIncorrectPasswordRedirectLocation("/failed");
		Exchange withoutQuery = post(FORM);
		// Without a query the marker is joined with ?, giving /failed?pa-skip-autopost=true; a 301
		// is treated as a failed-login redirect here although successHTTPResponse is 302.
		assertNull(login(noQuery, withoutQuery, 301, "/failed"));
		assertEquals("/failed?pa-skip-autopost=true", withoutQuery.getResponse().getHeaders().getLocation());
	}

	@Test
	void nothingIsStoredWhenALoginConditionFails() throws Exception {
		Configuration saltClaim = config(PostRetrievalOptions.STANDARDFORMPOST);
		saltClaim.setUserSaltClaim("tenant-salt");
		Headers injected = new Headers();
		// A request that already carries this header must not be stored again.
		injected.add("PA_PASSINJECTED", "PA_PASSINJECTED");
		Configuration form = config(PostRetrievalOptions.STANDARDFORMPOST);
		// assertAll runs every case even after one fails, so a single run reports each broken
		// condition: status 200 instead of 302, a missing sub claim or identity, the AutoSubmit
		// username, an empty username or password, a configured salt claim the identity lacks, the
		// injected header, and a GET.
		assertAll(
				() -> assertNull(login(form, post(FORM), 200, null), "wrong status"),
				() -> assertNull(login(form, exchange(Method.POST, new Headers(), FORM, "{\"email\":\"alice\"}"), 302, "/home"), "no signed-in user"),
				() -> assertNull(login(form, exchange(Method.POST, new Headers(), FORM, null), 302, "/home"), "no identity"),
				() -> assertNull(login(form, post("username=AutoSubmit&password=x"), 302, "/home"), "autosubmit"),
				() -> assertNull(login(form, post("username=&password=x"), 302, "/home"), "empty username"),
				() -> assertNull(login(form, post("username=alice.w&password="), 302, "/home"), "empty password"),
				() -> assertNull(login(saltClaim, post(FORM), 302, "/home"), "salt claim missing"),
				() -> assertNull(login(form, exchange(Method.POST, injected, FORM, "{\"sub\":\"alice\"}"), 302, "/home"), "already injected"),
				() -> assertNull(login(form, exchange(Method.GET, new Headers(), FORM, "{\"sub\":\"alice\"}"), 302, "/home"), "not a POST"));
	}
}
