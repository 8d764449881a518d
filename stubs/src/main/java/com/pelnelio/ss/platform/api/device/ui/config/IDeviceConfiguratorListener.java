/* Stand-in for the IDE platform: how a configurator tells its dialog about changes. */
package com.pelnelio.ss.platform.api.device.ui.config;

public interface IDeviceConfiguratorListener {

	/** The dialog reads isOkEnabled() of its configurators again. */
	void notifyOkStateChange(IDeviceConfigurator configurator);
}
