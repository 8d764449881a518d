/* Stand-in for the IDE platform: a target part (MCU). */
package com.pelnelio.ss.platform.api.content.part.core;

public interface IPartDescriptor {

	String getId();
}
