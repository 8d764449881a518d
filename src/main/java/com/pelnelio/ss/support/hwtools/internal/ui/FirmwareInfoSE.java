/*
 * Supplies the secure element specifics that FirmwareInfoExt's shared status, update and change
 * log flow calls back into. It writes its results to row 0 of the device status. Whether
 * background reads are allowed is decided per device. Asset firmware is accepted as a fallback.
 * SDK firmware paths are turned into files, and getSDKFile falls back to the most recently
 * downloaded asset package when the SDK has none. That file is the one seUpdateFirmware offers to
 * flash once the user confirms.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.support.hwtools.api.core.SDKSEUtility;
import com.pelnelio.ss.support.hwtools.internal.api.core.CoreFirmwareUtils;
import com.pelnelio.ss.support.mcu.api.part.core.secure.SecurePartUtils;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

/**
 * Handles the SE firmware portion of the Hardware Tools
 */
public class FirmwareInfoSE extends FirmwareInfoExt {
	
	public FirmwareInfoSE(IDevice device, DeviceStatusJson deviceStatusInfo, 
			ILaunchContext context, IDeviceStatusRefresher refresher)
	{
		super(device, deviceStatusInfo, context, refresher);
	}

	@Override
	protected boolean allowBackgroundFwCommands(IDevice device) {
		// When this is false, loadFirmwareInfo shows the version as unknown unless a cached
		// version exists, and seVersionUnknown asks the user before reading it.
		return SecurePartUtils.allowBackgroundCommands(device);
	}
	
	@Override
	protected boolean supportsAssetFirmware() {
		// Returning true lets handleSEVersionUpgradeStatus use the asset URI, and start a
		// download, when no SDK package version was found.
		return true;
	}

	@Override
	protected int getDeviceStatusIndex() {
		// Row 0 keeps this data apart from the Wi-Fi handler, which writes row 1 of the same
		// DeviceStatusJson.
		return 0;
	}

	@Override
	protected String getDeviceStatusLabel() {
		return "Secure Firmware:";
	}

	@Override
	protected String getFwUpdaterPackageName() {
		// canUpdateSEFirmware looks for this text inside the lowercased class name of each updater
		// adapter.
		return "dci";
	}

	protected IPath doGetLatestSdkSEFirmwarePackage(IDevice device, ISDKDescriptor sdk) {
		return SDKSEUtility.getLatestSEFirmwarePackage(device, sdk);
	}
	
	/**
	 * @see com.pelnelio.ss.support.hwtools.api.core.SDKSEUtility#getLatestSEFirmwarePackage(IDevice, ISDKDescriptor)
	 */
	@Override
	public File getLatestSdkSEFirmwarePackage(IDevice device, ISDKDescriptor sdk) {
		IPath path = doGetLatestSdkSEFirmwarePackage(device, sdk);
		// A null path stays null, which loadFirmwareInfo and seNoFirmware take to mean that the
		// SDK has no firmware.
		return path == null ? null : path.toFile();
	}
	
	@Override
	public Version getAdapterFirmwareFileVersion(File fwFile) throws CoreException {
		// Only the file name is passed on, so the directory part of the path plays no role in the
		// version.
		return CoreFirmwareUtils.getAdapterFirmwareFileVersion(new Path(fwFile.getAbsolutePath()).lastSegment());
	}
	
	@Override
	protected File getSDKFile() {
		File sdkFile = getLatestSdkSEFirmwarePackage(getDevice(), getContext().getPreferredSdk());
		// If the asset lookup throws, the error is shown and null is returned, so seUpdateFirmware
		// logs a warning and stops.
		if (sdkFile == null) {
			try {
				sdkFile = getLatestAssetSEFirmwarePackage(getDevice());
			} catch (Exception e) {
				Activator.reporter.logAndShowError("Failed to locate local secure firmware image", e);
			}
		}
		return sdkFile;
	}
	
	@Override
	protected void updateFirmware(IDevice device, IPath file) {
		FirmwareUtils.updateSEFirmware(device, file);
	}
}
