/* Stand-in for the IDE platform: the secure element firmware of an SDK (se-firmware/*.hex and changelog.txt). */
package com.pelnelio.ss.support.hwtools.api.core;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;

import java.io.File;

import org.eclipse.core.runtime.IPath;

public final class SDKSEUtility {

	private SDKSEUtility() {
	}

	/** The newest secure element firmware of the SDK, for a device with a secure element; else null. */
	public static IPath getLatestSEFirmwarePackage(IDevice device, ISDKDescriptor sdk) {
		File file = device != null && SimulatedDevice.adapter(device).hasSecureElement ? SDKWifiUtility.latest(sdk, "se-firmware", ".hex") : null;
		return file == null ? null : IPath.fromFile(file.getAbsoluteFile());
	}

	/** The SDK's secure element firmware change log, for a device with a secure element; else null. */
	public static File getSEFirmwareChangeLog(IDevice device, ISDKDescriptor sdk) {
		File log = sdk == null || sdk.location() == null || device == null || !SimulatedDevice.adapter(device).hasSecureElement ? null
				: new File(sdk.location(), "se-firmware/changelog.txt");
		return log != null && log.isFile() ? log : null;
	}
}
