/* Stand-in for the IDE platform: a running adapter pack function. */
package com.pelnelio.ss.platform.api.apack.core.model;

public interface IAdapterPackJob {

	boolean isFinished();

	/** Negative on failure; IllegalArgumentException while the function is still running. */
	int exitValue();
}
