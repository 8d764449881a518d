/* Stand-in for the IDE platform: a filter over objects of one type. */
package com.pelnelio.java.utils;

@FunctionalInterface
public interface ITypedFilter<T> {

	boolean accept(T object);
}
