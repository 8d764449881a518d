/* Stand-in for the IDE platform: marks the static accessor of a singleton. */
package com.pelnelio.ss.platform.api.descriptor.core.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface SingletonAccessor {
}
