/* Stand-in for the IDE platform: the debug modes of a kit's on-board debug adapter. */
package com.pelnelio.ss.support.hwtools.internal.api.core;

public enum DebugModeType {
	MCU, IN, OUT, OFF
}
