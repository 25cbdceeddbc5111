package com.teltatec.apac.pa.passwordinjection;

import com.teltatec.pa.sdk.http.Body;

import java.util.Map;

/**
 * Reads the parameters of a login POST body and writes parameters back as a body. Implementations
 * need a public no-argument constructor for Helper.getPostRetrievalStrategy.
 */
public interface IPostRetrievalStrategy {
	Map<String, String[]> getParameters(Body body);

	String getString(Map<String, String[]> postParameters);
}
