/* Stand-in for the IDE platform: MCU utilities. */
package com.pelnelio.ss.support.mcu.api.part.core;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;
import com.pelnelio.ss.support.hwtools.internal.api.core.DebugModeType;

public final class MCUUtils {

	private MCUUtils() {
	}

	/** Whether the kit debugs an external target (debug OUT mode). */
	public static boolean isInDebutOutMode(IDevice device) {
		return SimulatedDevice.adapter(device).debugMode == DebugModeType.OUT;
	}
}
