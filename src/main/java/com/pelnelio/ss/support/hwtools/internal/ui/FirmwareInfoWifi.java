/*
 * Supplies the connectivity firmware specifics for FirmwareInfoExt and writes its results to row 1
 * of the device status. Background reads are always refused and there is no asset fallback, so
 * only firmware packaged in the preferred SDK is considered. Version formatting, file version
 * parsing and version ordering are delegated to SDKWifiUtility, replacing the base class's
 * Version.toString and null-aware comparison.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.support.hwtools.api.core.SDKWifiUtility;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

/**
 * Handles the connectivity (Wi-Fi) firmware portion of the Hardware Tools
 */
public class FirmwareInfoWifi extends FirmwareInfoExt {

	public FirmwareInfoWifi(IDevice device, DeviceStatusJson deviceStatusInfo, 
			ILaunchContext context, IDeviceStatusRefresher refresher)
	{
		super(device, deviceStatusInfo, context, refresher);
	}

	@Override
	protected boolean allowBackgroundFwCommands(IDevice device) {
		// A constant false means the version starts as unknown unless a cached version exists, and
		// reading it always needs the user's confirmation first.
		return false;
	}
	
	@Override
	protected boolean supportsAssetFirmware() {
		// Because this is false, handleSEVersionUpgradeStatus skips the asset branch, so an SDK
		// package whose version cannot be read leaves no update status.
		return false;
	}

	@Override
	protected int getDeviceStatusIndex() {
		return 1;
	}

	@Override
	protected String getDeviceStatusLabel() {
		return "Connectivity FW:";
	}

	@Override
	protected String getFwUpdaterPackageName() {
		return "wifi";
	}
	
	@Override
	protected String firmwareUpdateWarningTitle() {
		return "Connectivity Firmware Update Warning";
	}
	
	@Override
	public String versionToString(Version v){
		// Used both for the device's displayed version and for the update-to and mismatch values.
		return SDKWifiUtility.versionToWifiString(v);
	}
	
	@Override
	public File getLatestSdkSEFirmwarePackage(IDevice device, ISDKDescriptor sdk) {
		return SDKWifiUtility.getLatestWifiFirmwarePackage(device, sdk);
	}
		
	@Override
    public Version getAdapterFirmwareFileVersion(File file) throws CoreException {
		return SDKWifiUtility.getWifiAdapterFirmwareFileVersion(file);
	}
	
	@Override
	public int compareVersions(Version v1, Version v2) {
		// The sign decides the outcome in handleSEVersionUpgradeStatus: positive offers an update,
		// negative flags a mismatch with the SDK, and zero shows "Latest".
		return SDKWifiUtility.compareVersions(v1, v2);
	}
	
	@Override
	protected File getSDKFile() {
		// With no asset fallback, a missing SDK package makes seUpdateFirmware log a warning and
		// do nothing.
		return getLatestSdkSEFirmwarePackage(getDevice(), getContext().getPreferredSdk());
	}
	
	@Override
	protected void updateFirmware(IDevice device, IPath file) {
		FirmwareUtils.updateSEFirmware(device, file);
	}
}
