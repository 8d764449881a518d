/* Stand-in for the IDE platform: the context an adapter pack function runs in. */
package com.pelnelio.ss.platform.api.apack.core.execution;

public interface IExecutionContext {

	String name();
}
