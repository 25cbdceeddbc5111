/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** HTTP headers by name, ignoring letter case. */
public class Headers {
	private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public void add(String name, String value) {
		values.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
	}

	public boolean contains(String name) {
		return values.containsKey(name);
	}

	public String getFirstValue(String name) {
		List<String> list = values.get(name);
		return list == null ? null : list.get(0);
	}

	public String getLocation() {
		return getFirstValue("Location");
	}

	public void setLocation(String location) {
		values.put("Location", new ArrayList<>(List.of(location)));
	}

	public Map<String, List<String>> asMap() {
		return values;
	}
}
