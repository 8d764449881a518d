/* Stand-in for the IDE platform: handles the output lines of an adapter pack function, collecting its "ERROR:" lines. */
package com.pelnelio.ss.platform.api.apack.core.function;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;

public class SimpleLineHandler {

	private static final String ERROR = "ERROR:";

	private final String name;
	private final StringBuilder error = new StringBuilder();

	public SimpleLineHandler(String name) {
		this.name = name;
	}

	public void handle(IExecutionContext context, String line, IActionParserListener<IExecutionContext> listener) {
		if (line != null && line.startsWith(ERROR)) {
			synchronized (error) {
				error.append(error.length() > 0 ? "\n" : "").append(line.substring(ERROR.length()).trim());
			}
		}
	}

	public boolean hasError() {
		synchronized (error) {
			return error.length() > 0;
		}
	}

	/** The collected error messages, one a line. */
	public String getError() {
		synchronized (error) {
			return error.toString();
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
