/* Stand-in for the IDE platform: an adapter pack function. */
package com.pelnelio.ss.platform.api.apack.core.model;

import java.util.Map;
import java.util.function.Consumer;

public interface IAdapterPackFunction {

	/** Runs the function, printing its output lines to stdout and stderr; returns the exit value (negative on failure). */
	int run(Map<String, Object> args, Consumer<String> stdout, Consumer<String> stderr);
}
