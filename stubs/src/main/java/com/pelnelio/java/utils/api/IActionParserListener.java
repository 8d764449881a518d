/* Stand-in for the IDE platform: receives the actions parsed from a tool's output. */
package com.pelnelio.java.utils.api;

public interface IActionParserListener<C> {

	/** One parsed action; token is the raw output line for line handlers. */
	void parseAction(C context, String token, Object... values);

	/** The output has ended. */
	void endOfInput(C context);
}
