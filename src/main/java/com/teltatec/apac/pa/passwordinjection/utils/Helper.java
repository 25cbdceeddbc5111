/*
 * Static helpers shared by the storage and post strategies. They create storage and post-strategy
 * classes by reflection from a class name. They read the user name and salt claims from the
 * exchange's identity attributes. They make sure a request body is loaded into memory before
 * parsing it as form parameters or decoding it as UTF-8 text. Each helper logs a failure and
 * returns null rather than throwing, except getApplicationName, so callers must check for null.
 */
package com.teltatec.apac.pa.passwordinjection.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.teltatec.apac.pa.passwordinjection.AbstractPasswordStorage;
import com.teltatec.apac.pa.passwordinjection.IPostRetrievalStrategy;
import com.teltatec.pa.sdk.accessor.tps.ThirdPartyServiceModel;
import com.teltatec.pa.sdk.http.Body;
import com.teltatec.pa.sdk.http.Exchange;
import com.teltatec.pa.sdk.http.client.HttpClient;
import com.teltatec.pa.sdk.identity.Identity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Helper {
	private static Logger log = LoggerFactory.getLogger(Helper.class);

	/**
	 * The class must have a public constructor taking (String, String, HttpClient,
	 * ThirdPartyServiceModel) and must be an AbstractPasswordStorage. Any failure, such as an
	 * unknown class or a constructor that throws, is logged and gives null.
	 */
	public static AbstractPasswordStorage getPasswordStorage(String className, String exposedConfig, String consealedConfig, HttpClient httpClient, ThirdPartyServiceModel thirdPartyServiceModel) {
		try {
			Class<?> cl = Class.forName(className);
			Constructor<?> cons = cl.getConstructor(String.class, String.class, HttpClient.class, ThirdPartyServiceModel.class);
			return (AbstractPasswordStorage) cons.newInstance(exposedConfig, consealedConfig, httpClient, thirdPartyServiceModel);
		} catch (Exception e) {
			log.error("Could not instantiate class type: " + className, e);
			return null;
		}
	}

	public static String getLoggedInUsername(Exchange exchange, String usernameClaim) {
		Identity identity = exchange.getIdentity();
		JsonNode identityAttributes = null;
		if (identity != null) {
			identityAttributes = identity.getAttributes();
		}

		if (identityAttributes != null) {
			JsonNode subObj = identityAttributes.get(usernameClaim);
			if (subObj != null) {
				// textValue returns null when the claim is not a JSON string, so a numeric claim
				// gives null here.
				return subObj.textValue();
			}
		}
		return null;
	}

	/**
	 * An empty or null claim name means no salt is configured and gives null without logging.
	 */
	public static String getUserSalt(Exchange exchange, String claimName) {
		if (StringUtils.isEmpty(claimName)) {
			return null;
		}

		if (exchange.getIdentity() == null) {
			log.error("Identity object is null");
			return null;
		}

		Identity identity = exchange.getIdentity();

		JsonNode attributes = identity.getAttributes();
		JsonNode userSaltClaimObj = attributes == null ? null : attributes.get(claimName);
		if (userSaltClaimObj == null) {
			log.error("userSaltClaimObj is null");
			return null;
		}
		// asText also turns non-text claims into strings, so a numeric claim 42 gives "42".
		String userSalt = userSaltClaimObj.asText();
		if (log.isTraceEnabled()) {
			log.trace("User salt claim is: " + userSalt);
		}
		return userSalt;
	}

	public static String getApplicationName(Exchange exchange) throws MalformedURLException {
		return exchange.getPolicyConfiguration().getApplication().getName();
	}

	public static String getPostParameterValue(Map<String, String[]> postParams, String formName) {
		if (postParams == null) {
			return null;
		}
		String[] formValues = postParams.get(formName);
		// A field sent more than once is treated as absent. For example ["a","b"] gives null, and
		// only ["a"] gives "a".
		if (formValues == null || formValues.length != 1) {
			return null;
		}
		return formValues[0];
	}

	public static Map<String, String[]> getPostParametersFromBody(Body body) {
		if (body == null) {
			log.error("Expected body object but it was null");
			return null;
		}
		// A body that is not yet in memory is read in fully first, so the parse below works on its
		// content.
		if (!body.isInMemory()) {
			try {
				body.read();
			} catch (Exception e) {
				log.error("Issue reading body content when requesting post params");
				return null;
			}
		}

		try {
			return body.parseFormParams();
		} catch (Exception e) {
			log.error("Error loading post params", e);
			if (log.isTraceEnabled()) {
				// The raw body is written only when trace logging is on, so it is read a second
				// time only in that case.
				log.trace("Loading the body directly: " + getBodyContentFromIS(body));
			}
			return null;
		}

	}

	public static String getBodyContent(Body body) {
		if (body == null) {
			return null;
		}
		if (!body.isInMemory()) {
			try {
				body.read();
			} catch (Exception e) {
				log.error("Issue reading body content", e);
				return null;
			}
		}
		// Decodes the buffered bytes as UTF-8 whatever charset the request declared.
		return new String(body.getContent(), StandardCharsets.UTF_8);

	}

	/**
	 * Reads the body and copies its input stream 1024 bytes at a time, then decodes the result as
	 * UTF-8. A failed read gives null.
	 */
	private static String getBodyContentFromIS(Body body) {
		try {
			body.read();
		} catch (Exception e1) {
			return null;
		}

		InputStream is = body.newInputStream();

		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		try {
			while ((length = is.read(buffer)) != -1) {
				result.write(buffer, 0, length);
			}
			return result.toString("UTF-8");
		} catch (IOException e) {
			log.error("Could not convert stream to string", e);
			return null;
		}

	}

	/**
	 * The class must be an IPostRetrievalStrategy with a public no-argument constructor. Otherwise
	 * the failure is logged and null is returned.
	 */
	public static IPostRetrievalStrategy getPostRetrievalStrategy(String postRetrievalStrategy) {
		try {
			Class<?> cl = Class.forName(postRetrievalStrategy);
			Constructor<?> cons = cl.getConstructor();
			return (IPostRetrievalStrategy) cons.newInstance();
		} catch (Exception e) {
			log.error("Could not instantiate class type: " + postRetrievalStrategy, e);
			return null;
		}

	}
}
