/* Stand-in for the IDE platform: the type (id) of an adapter pack function. */
package com.pelnelio.ss.platform.api.apack.core.model;

public record FunctionType(String id) {

	public static FunctionType make(String id) {
		return new FunctionType(id);
	}

	@Override
	public String toString() {
		return id;
	}
}
