/* Stand-in for the IDE platform: a callback receiving one object, possibly off the UI thread. */
package com.pelnelio.java.utils.api;

@FunctionalInterface
public interface IObjectConsumer<T> {

	void accept(T object);
}
