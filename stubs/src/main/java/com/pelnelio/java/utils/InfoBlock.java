/* Stand-in for the IDE platform: key/value inspection data read from a device. */
package com.pelnelio.java.utils;

import java.io.IOException;
import java.util.function.Function;

public class InfoBlock {

	private final Function<String, String> reader;

	public InfoBlock(Function<String, String> reader) {
		this.reader = reader;
	}

	public String value(String key) throws IOException {
		String value = reader.apply(key);
		if (value == null) {
			throw new IOException("No inspection value for " + key);
		}
		return value;
	}
}
