/* Stand-in for the IDE platform: tells whether a descriptor id is compatible. */
package com.pelnelio.ss.platform.api.descriptor.core.compatibility;

@FunctionalInterface
public interface ICompatibilityQuery<T> {

	boolean isCompatibleWith(String id);
}
