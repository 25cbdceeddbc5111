/*
 * Reads a JSON request body into a map of field names to one-element value arrays, and writes such
 * a map back out as a flat JSON object whose values are all strings. Parsing walks the Jackson
 * token stream. Serialising builds the text by hand and escapes names and values with
 * JsonStringEncoder.
 */
package com.teltatec.apac.pa.passwordinjection.poststrategies;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.teltatec.apac.pa.passwordinjection.IPostRetrievalStrategy;
import com.teltatec.apac.pa.passwordinjection.utils.Helper;
import com.teltatec.pa.sdk.http.Body;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONPostRetrievalStrategy implements IPostRetrievalStrategy {
	static Logger log = LoggerFactory.getLogger(JSONPostRetrievalStrategy.class);

	@Override
	public Map<String, String[]> getParameters(Body body) {
		// Any field name at any depth becomes a key, so nested fields are flattened and a later
		// field with the same name replaces the earlier one. Any parse error is logged and gives
		// null rather than a partial map.
		Map<String, String[]> returnMap = new HashMap<String, String[]>();
		String bodyContent = Helper.getBodyContent(body);

		JsonFactory factory = new JsonFactory();
		try {
			JsonParser parser = factory.createParser(bodyContent);
			while (!parser.isClosed()) {
				JsonToken jsonToken = parser.nextToken();

				if (JsonToken.FIELD_NAME.equals(jsonToken)) {
					String fieldName = parser.getCurrentName();
					// Moves to the field's value. For scalars getValueAsString gives their text.
					// For an object or array it gives null, and the parser then goes on into that
					// value's own fields.
					jsonToken = parser.nextToken();
					String fieldValue = parser.getValueAsString();
					returnMap.put(fieldName, new String[] { fieldValue });
				}
			}

		} catch (Exception e) {
			log.error("Error processing JSON value", e);
			return null;
		}

		return returnMap;
	}

	@Override
	public String getString(Map<String, String[]> postParameters) {

		StringBuffer updatePost = new StringBuffer();
		updatePost.append("{");
		boolean isFirstLoop = true;
		// Only the first value of each key is written and keys with no values are skipped. The
		// flag stops a comma before the first pair that is actually written. For example
		// {"user":["bob"],"pw":["x\"y"]} gives {"user":"bob","pw":"x\"y"}.
		for (String postParamName : postParameters.keySet()) {
			String[] postParamValueArr = postParameters.get(postParamName);
			if (postParamValueArr.length == 0) {
				continue;
			}

			if (isFirstLoop) {
				isFirstLoop = false;
			} else {
				updatePost.append(",");
			}

			String postParamValue = postParamValueArr[0];

			updatePost.append("\"");
			updatePost.append(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(postParamName)));
			updatePost.append("\"");
			updatePost.append(":");
			updatePost.append("\"");
			updatePost.append(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(postParamValue)));
			updatePost.append("\"");
		}
		updatePost.append("}");
		return updatePost.toString();

	}

}
