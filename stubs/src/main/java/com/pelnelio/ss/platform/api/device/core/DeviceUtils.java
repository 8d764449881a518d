/* Stand-in for the IDE platform: device connection helpers. */
package com.pelnelio.ss.platform.api.device.core;

import com.pelnelio.ss.platform.internal.sim.SimulatedAdapter;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;

public final class DeviceUtils {

	private DeviceUtils() {
	}

	public static boolean isEthernetDevice(IDevice device) {
		return "ethernet".equals(SimulatedDevice.adapter(device).connection);
	}

	public static boolean isUsbDevice(IDevice device) {
		return "usb".equals(SimulatedDevice.adapter(device).connection);
	}

	/** The external target debugged in OUT mode: its part id, or "" when none is known. */
	public static String getDebugModeOutLabel(IDevice device) {
		SimulatedAdapter adapter = SimulatedDevice.adapter(device);
		return adapter.externalPart == null ? "" : adapter.externalPart.id();
	}
}
