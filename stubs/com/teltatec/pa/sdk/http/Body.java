/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.http;

import com.teltatec.pa.sdk.policy.AccessException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** A message body that streams until read() buffers it in memory. */
public class Body {
	private final InputStream stream;
	private byte[] content;

	public Body(InputStream stream) {
		this.stream = stream;
	}

	public boolean isInMemory() {
		return content != null;
	}

	public void read() throws IOException, AccessException {
		if (content == null) {
			content = stream.readAllBytes();
		}
	}

	public byte[] getContent() {
		if (content == null) {
			throw new IllegalStateException("Body has not been read");
		}
		return content;
	}

	public InputStream newInputStream() {
		return new ByteArrayInputStream(getContent());
	}

	/** Decodes an application/x-www-form-urlencoded body (UTF-8) into name to values, in order. */
	public Map<String, String[]> parseFormParams() {
		Map<String, String[]> params = new LinkedHashMap<>();
		for (String pair : new String(getContent(), StandardCharsets.UTF_8).split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			String[] old = params.getOrDefault(name, new String[0]);
			String[] values = Arrays.copyOf(old, old.length + 1);
			values[old.length] = value;
			params.put(name, values);
		}
		return params;
	}
}
