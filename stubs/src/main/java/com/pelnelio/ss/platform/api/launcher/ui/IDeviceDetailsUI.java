/* Stand-in for the IDE platform: a device's details, shown below the device view's list. */
package com.pelnelio.ss.platform.api.launcher.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;

import org.eclipse.swt.widgets.Composite;

public interface IDeviceDetailsUI {

	/** Called once per instance, before the first init. */
	Composite createComposite(Composite parent);

	/** Shows the device; called again for each device shown. */
	void init(IDevice device);
}
