/*
 * Checks both body strategies in each direction, from a parameter map to a body string and from a
 * body to a map, and checks that Helper gives null for a strategy class that does not exist.
 */
package com.teltatec.apac.pa.passwordinjection.poststrategies;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teltatec.apac.pa.passwordinjection.utils.Helper;
import com.teltatec.pa.sdk.http.Body;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PostRetrievalStrategyTest {

	private static Map<String, String[]> parameters() {
		// LinkedHashMap keeps the order, so the expected strings can be compared exactly; the
		// first value holds &, =, quotes and a newline to test escaping, and none holds no value
		// at all.
		Map<String, String[]> parameters = new LinkedHashMap<>();
		parameters.put("user name", new String[] { "a&b=\"c\"\n" });
		parameters.put("role", new String[] { "admin", "user" });
		parameters.put("none", new String[0]);
		return parameters;
	}

	private static Body body(String content) {
		return new Body(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void formStringEncodesEachValueAndEndsEveryPairWithAmpersand() {
		// The space in the name becomes +, the value is percent-encoded, every pair ends with &,
		// role's two values give two pairs, and none adds nothing.
		assertEquals("user+name=a%26b%3D%22c%22%0A&role=admin&role=user&", new FormURLEncodedPostRetrievalStrategy().getString(parameters()));
	}

	@Test
	void jsonStringQuotesAndEscapesTheFirstValueAndDropsEmptyNames() {
		// Only role's first value, admin, is written; quotes and the newline are escaped but & and
		// = are not, and none is dropped.
		assertEquals("{\"user name\":\"a&b=\\\"c\\\"\\n\",\"role\":\"admin\"}", new JSONPostRetrievalStrategy().getString(parameters()));
	}

	@Test
	void jsonParametersFlattenNestedFieldsAndMalformedJsonGivesNull() {
		JSONPostRetrievalStrategy strategy = new JSONPostRetrievalStrategy();
		Map<String, String[]> parameters = strategy.getParameters(body("{\"login\":{\"username\":\"alice.w\",\"password\":\"s3cret\"},\"remember\":true,\"tries\":2}"));
		assertArrayEquals(new String[] { "alice.w" }, parameters.get("username"));
		assertArrayEquals(new String[] { "s3cret" }, parameters.get("password"));
		assertArrayEquals(new String[] { "true" }, parameters.get("remember"));
		assertArrayEquals(new String[] { "2" }, parameters.get("tries"));
		// The nested login object stays as a key with one null value while its fields are lifted
		// to the top level.
		assertArrayEquals(new String[] { null }, parameters.get("login"));

		// Truncated JSON gives null rather than an exception.
		assertNull(strategy.getParameters(body("{\"username\":")));
	}

	@Test
	void unknownStrategyClassGivesNull() {
		assertNull(Helper.getPostRetrievalStrategy("com.example.NoSuchStrategy"));
	}
}
