/* Stand-in for the IDE platform: what the launcher works on. Its hashCode is its identity. */
package com.pelnelio.ss.platform.api.launcher.core;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;

public interface ILaunchContext {

	IDevice[] getDevices();

	IDevice getRootDevice();

	ISDKDescriptor getPreferredSdk();
}
