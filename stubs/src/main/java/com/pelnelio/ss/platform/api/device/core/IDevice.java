/* Stand-in for the IDE platform: a connected debug adapter. */
package com.pelnelio.ss.platform.api.device.core;

public interface IDevice {

	IDeviceHardware hardware();

	IDeviceSettings settings();

	String label();
}
