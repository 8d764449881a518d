/* Stand-in for the IDE platform: selects the adapter pack functions that apply to a device. */
package com.pelnelio.ss.platform.api.device.core;

public class DeviceFilter {

	private final IDevice device;

	public DeviceFilter(IDevice device) {
		this.device = device;
	}

	public IDevice device() {
		return device;
	}
}
