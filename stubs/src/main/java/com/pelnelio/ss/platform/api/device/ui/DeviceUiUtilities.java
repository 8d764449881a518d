/* Stand-in for the IDE platform: selecting devices in the host's device view. */
package com.pelnelio.ss.platform.api.device.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.internal.host.DeviceView;

import org.eclipse.swt.widgets.Display;

public final class DeviceUiUtilities {

	private DeviceUiUtilities() {
	}

	/** Selects the first device in the device view, which sets the launch context; from any thread. */
	public static void selectDevices(IDevice[] devices) {
		if (devices != null && devices.length > 0 && devices[0] != null) {
			Display.getDefault().asyncExec(() -> DeviceView.select(devices[0]));
		}
	}
}
