/*
 * Builds each storage as the rule does, by class name through Helper, and checks the in-memory
 * store's keying and its behaviour under concurrent saves, the static-value store, and the
 * password-service store against a local HTTP server that answers per user path.
 */
package com.teltatec.apac.pa.passwordinjection.storage;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;
import com.teltatec.apac.pa.passwordinjection.AbstractPasswordStorage;
import com.teltatec.apac.pa.passwordinjection.Credential;
import com.teltatec.apac.pa.passwordinjection.utils.Helper;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.client.HttpClient;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class PasswordStorageTest {

	/**
	 * Every storage gets an empty exposed config and a new HttpClient; only the password-service
	 * test needs a real service model.
	 */
	private static AbstractPasswordStorage storage(Class<?> type, String concealedConfig, ThirdPartyServiceModel service) {
		return Helper.getPasswordStorage(type.getName(), "", concealedConfig, new HttpClient(), service);
	}

	@Test
	void inMemoryStorageSavesOverwritesAndRemovesPerApplicationAndUser() {
		// The map is static and shared with other tests, so it is emptied before counting on its
		// contents.
		InMemoryPasswordStorage._ApplicationUsers.clear();
		AbstractPasswordStorage storage = storage(InMemoryPasswordStorage.class, "", null);
		storage.savePassword("crm", "alice", null, new Credential("alice.w", "first"));
		// The second save overwrites the first, and the salt does not change the key: saved with
		// salt, read back with null.
		storage.savePassword("crm", "alice", "salt", new Credential("alice.w", "second"));
		assertEquals("second", storage.getPassword("crm", "alice", null).getPassword());
		assertNull(storage.getPassword("crm", "bob", null));
		assertNull(storage.getPassword("erp", "alice", null));

		storage.removeCredential("crm", "alice");
		// Removing a pair that was never saved must not throw.
		storage.removeCredential("erp", "alice");
		assertNull(storage.getPassword("crm", "alice", null));
	}

	@Test
	void inMemoryStorageKeepsEveryCredentialSavedConcurrently() throws Exception {
		InMemoryPasswordStorage._ApplicationUsers.clear();
		AbstractPasswordStorage storage = storage(InMemoryPasswordStorage.class, "", null);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// Eight threads each save for 20000 applications, and the barrier makes all eight save for
		// the same application at the same moment, so several threads add entries for a new
		// application at once; a lost update shows up below as a missing pair.
		CyclicBarrier start = new CyclicBarrier(8);
		List<Future<?>> saves = new ArrayList<>();
		for (int thread = 0; thread < 8; thread++) {
			String user = "user" + thread;
			saves.add(pool.submit(() -> {
				for (int app = 0; app < 20000; app++) {
					start.await();
					storage.savePassword("app" + app, user, null, new Credential(user, "pw"));
				}
				return null;
			}));
		}
		for (Future<?> save : saves) {
			// get rethrows any exception from a worker, including a broken barrier, so a failure
			// inside a thread fails the test.
			save.get();
		}
		pool.shutdown();
		// Checks all 8 × 20000 = 160000 pairs.
		for (int app = 0; app < 20000; app++) {
			for (int thread = 0; thread < 8; thread++) {
				assertNotNull(storage.getPassword("app" + app, "user" + thread, null), "app" + app + " user" + thread);
			}
		}
	}

	@Test
	void staticValueStorageGivesIdentityUserAndConcealedPassword() {
		// The username is the identity user itself, alice, and the password is the concealed
		// config.
		Credential credential = storage(StaticValuePasswordStorage.class, "shared-secret", null).getPassword("crm", "alice", null);
		assertEquals("alice", credential.getUsername());
		assertEquals("shared-secret", credential.getPassword());
	}

	@Test
	void passwordServiceCredentialIsFetchedByUserAndUnusableAnswersGiveNull() throws Exception {
		// Answers are keyed by raw path plus query, so the user "alice w" must arrive as
		// /alice%20w with encrypt-password=false; any other request gets {}.
		Map<String, String> answers = Map.of(
				"/alice%20w?encrypt-password=false", "{\"username\":\"alice.w\",\"password\":\"s3cret\"}",
				"/missing?encrypt-password=false", "{\"password\":\"s3cret\"}",
				"/nullvalue?encrypt-password=false", "{\"username\":\"bob\",\"password\":null}",
				"/empty?encrypt-password=false", "{\"username\":\"\",\"password\":\"s3cret\"}",
				"/nulltext?encrypt-password=false", "{\"username\":\"bob\",\"password\":\"null\"}",
				"/html?encrypt-password=false", "<html>no</html>");
		// Port 0 lets the system pick a free port, which is read back when the service URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String answer = answers.getOrDefault(exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery(), "{}");
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			AbstractPasswordStorage storage = storage(PasswordAPIExampleStrategy.class, "", new ThirdPartyServiceModel("http://localhost:" + server.getAddress().getPort()));
			Credential credential = storage.getPassword("crm", "alice w", null);
			assertEquals("alice.w", credential.getUsername());
			assertEquals("s3cret", credential.getPassword());
			// Each unusable answer must give null: username missing, password JSON null, empty
			// username, the text "null", and a body that is not JSON.
			assertAll(
					() -> assertNull(storage.getPassword("crm", "missing", null), "missing field"),
					() -> assertNull(storage.getPassword("crm", "nullvalue", null), "null field"),
					() -> assertNull(storage.getPassword("crm", "empty", null), "empty field"),
					() -> assertNull(storage.getPassword("crm", "nulltext", null), "\"null\" field"),
					() -> assertNull(storage.getPassword("crm", "html", null), "not JSON"));
		} finally {
			// Stopping in finally keeps the server from outliving a failed assertion.
			server.stop(0);
		}
	}

	@Test
	void unknownStorageClassGivesNull() {
		// An unknown storage class gives null instead of an exception.
		assertNull(Helper.getPasswordStorage("com.example.NoSuchStorage", "", "", null, null));
	}
}
