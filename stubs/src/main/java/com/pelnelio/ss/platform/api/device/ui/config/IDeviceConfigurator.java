/* Stand-in for the IDE platform: one tab of the device configuration dialog. */
package com.pelnelio.ss.platform.api.device.ui.config;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.rcp.ui.IImageContainer;

import org.eclipse.swt.widgets.Composite;

public interface IDeviceConfigurator {

	/** Whether the tab is shown for the device. */
	boolean isUsable(IDevice device);

	/** Called before fillUI. */
	void init(IDeviceConfiguratorListener listener, IDevice device);

	/** Fills the tab; the container is the tab's CTabItem control. */
	void fillUI(Composite container);

	/** The tab text. */
	String label();

	/** The tab image, or null. */
	IImageContainer imageContainer();

	void canceled();

	boolean isOkEnabled();

	void ok() throws Exception;
}
