/** Stand-in for the access gateway SDK (the host that loads this plug-in): only what the plug-in and the example use. */
package com.teltatec.pa.sdk.ui;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Lists the @UIElement fields of a configuration class, by their order. */
public class ConfigurationBuilder {
	private final Class<?> type;

	private ConfigurationBuilder(Class<?> type) {
		this.type = type;
	}

	public static ConfigurationBuilder from(Class<?> type) {
		return new ConfigurationBuilder(type);
	}

	public List<ConfigurationField> toConfigurationFields() {
		List<Field> annotated = new ArrayList<>();
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(UIElement.class)) {
				annotated.add(field);
			}
		}
		annotated.sort(Comparator.comparingInt(field -> field.getAnnotation(UIElement.class).order()));
		List<ConfigurationField> fields = new ArrayList<>();
		for (Field field : annotated) {
			UIElement element = field.getAnnotation(UIElement.class);
			fields.add(new ConfigurationField(field.getName(), element.label(), element.type(), element.defaultValue(), element.required()));
		}
		return fields;
	}
}
