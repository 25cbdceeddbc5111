/*
 * Turns a request body into a map of form field names to value lists, and turns such a map back
 * into an application/x-www-form-urlencoded string. Parsing goes through Helper; serialising
 * encodes each name and value as UTF-8.
 */
package com.teltatec.apac.pa.passwordinjection.poststrategies;

import com.teltatec.apac.pa.passwordinjection.IPostRetrievalStrategy;
import com.teltatec.apac.pa.passwordinjection.utils.Helper;
import com.teltatec.pa.sdk.http.Body;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class FormURLEncodedPostRetrievalStrategy implements IPostRetrievalStrategy {
	@Override
	public Map<String, String[]> getParameters(Body body) {
		return Helper.getPostParametersFromBody(body);
	}

	@Override
	public String getString(Map<String, String[]> postParameters) {
		// Writes one name=value pair per value, each followed by "&", so the output ends with a
		// trailing "&". For example {"a":["1","2"]} gives "a=1&a=2&". Pair order follows the map's
		// key order.
		StringBuffer updatePost = new StringBuffer();
		//Convert the postParameters into a string
		for (String postParamName : postParameters.keySet()) {
			for (String postParamValue : postParameters.get(postParamName)) {
				updatePost.append(formEncode(postParamName));
				updatePost.append("=");
				updatePost.append(formEncode(postParamValue));
				updatePost.append("&");
			}
		}
		return updatePost.toString();
	}

	/**
	 * String.valueOf turns a null value into the text "null" before encoding. URLEncoder writes a
	 * space as "+".
	 */
	private static String formEncode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}


}
