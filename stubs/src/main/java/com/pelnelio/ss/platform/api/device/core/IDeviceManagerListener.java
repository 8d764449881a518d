/* Stand-in for the IDE platform: device add/remove callbacks. */
package com.pelnelio.ss.platform.api.device.core;

public interface IDeviceManagerListener {

	void deviceAdded(IDevice device);

	void deviceRemoved(IDevice device);

	void deviceUpdate(IDevice device);

	void deviceSelected(IDevice device, String selectorID);

	void deviceDeselected(IDevice device, String selectorID);
}
