/*
 * Fills a DeviceStatusJson with firmware details for one device. Without a local firmware
 * directory, it starts an asset download whose callback records the outcome and refreshes the UI.
 * With a local directory and an available update, it records the version to update to and the
 * change log. The protected one-line wrappers around the static utility calls let a subclass
 * replace them.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;
import com.pelnelio.ss.support.hwtools.internal.api.core.CoreFirmwareUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

public class FirmwareInfoBCFW extends FirmwareInfoBase {

	protected FirmwareInfoBCFW(IDevice device, DeviceStatusJson deviceStatusInfo, ILaunchContext context, IDeviceStatusRefresher refresher) {
		super(device, deviceStatusInfo, context, refresher);
	}

	@Override
	public void loadFirmwareInfo() {
		DeviceStatusJson deviceStatusInfo = getDeviceStatusJson();
		// Set to true first. It is cleared only when there is no asset URI or the download fails.
		deviceStatusInfo.setFirmwareDirSpecified(true); // default to true for BCFW
		// Fetched before branching because the download path and the change-log path both use it.
		URI firmwareAssetURI = getAdapterFirmwareAssetURI(getDevice());
		String versionLabel = getFirmwareVersionString(getDevice());
		if(versionLabel != null){
			deviceStatusInfo.setVersionLabel(versionLabel);
		}
		final boolean isLocalFirmwareDir = hasLocalAdapterFirmwareDirectory(getDevice());
		deviceStatusInfo.setLocalFirmwareDir(isLocalFirmwareDir);
		if(!isLocalFirmwareDir) {
			// No new download starts while one is running, or once a failure has been recorded for
			// this status object.
			if(!deviceStatusInfo.getFirmwareLoading() && !deviceStatusInfo.didFirmwareLoadFail()) {
				if(firmwareAssetURI != null) {
					// Set before the download starts so that a reload arriving meanwhile does not
					// start a second download.
					deviceStatusInfo.setFirmwareLoading(true);
					// The callback runs on a pool thread, or at once on this thread when the asset
					// is already local and current. It resets loading, records the result and
					// refreshes without reload; the base class also reloads once its last download
					// ends.
					downloadAssetAndRefresh(firmwareAssetURI, success -> {
							deviceStatusInfo.setFirmwareLoading(false);
							deviceStatusInfo.setFirmwareLoadFailed(!success);
							deviceStatusInfo.setFirmwareDirSpecified(success);
							refreshUI(false);
					});
				} else {
					// With no asset to fetch, the status reports that no firmware directory is
					// specified.
					deviceStatusInfo.setFirmwareDirSpecified(false);
				}
			}
		}
		else {
			if(firmwareUpdateAvailable(getDevice())) {
				Version currentVersion = getFirmwareVersion(getDevice());
				// A null currentVersion makes this return null, so no update version is shown.
				String updateToVersion = getUpdateToLatestVersionString(getDevice(), currentVersion);
				deviceStatusInfo.setUpdateToVersion(updateToVersion);
				File changeLog = getFirmwareChangeLog(firmwareAssetURI);
				deviceStatusInfo.setChangeLog(changeLog);
			}
		}
	}

	/**
	 * Returns the latest package's version only when it is strictly newer than currentVersion. For
	 * example, current 1.2.0 against latest 1.3.0 gives a comparison below 0 and returns "1.3.0",
	 * while equal versions give null.
	 */
	private String getUpdateToLatestVersionString(IDevice device, Version currentVersion) {
		String updateToVersion = null;
		try {
			IPath latestFirmware = getLatestAdapterFirmwarePackage(device);
			if(latestFirmware != null) {
				// The version is read from the package's file name, which is its path's last
				// segment.
				Version latestVersion = getAdapterFirmwareFileVersion(latestFirmware.lastSegment());
				if(currentVersion != null && latestVersion != null && FirmwareUtils.compareFirmwareVersions(currentVersion, latestVersion) < 0) {
					updateToVersion = latestVersion.toString();
				}
			}
		}catch(CoreException ce) {
			Activator.reporter.logException(ce);
		}catch(Exception e) {
			Activator.reporter.logException(e);
		}
		return updateToVersion;
	}
	protected URI getAdapterFirmwareAssetURI(IDevice device) {
		return FirmwareUtils.getAdapterFirmwareAssetURI(device);
	}

	protected String getFirmwareVersionString(IDevice device) {
		return AdapterUtils.getFirmwareVersionString(device);
	}

	protected boolean hasLocalAdapterFirmwareDirectory(IDevice device) {
		return FirmwareUtils.hasLocalAdapterFirmwareDirectory(device);
	}

	protected boolean firmwareUpdateAvailable(IDevice device) {
		return FirmwareUtils.firmwareUpdateAvailable(device);
	}

	protected Version getFirmwareVersion(IDevice device) {
		return AdapterUtils.getFirmwareVersion(device);
	}

	protected File getFirmwareChangeLog(URI firmwareAssetUri) {
		return FirmwareUtils.getFirmwareChangeLog(firmwareAssetUri);
	}

	protected IPath getLatestAdapterFirmwarePackage(IDevice device) throws IOException, CoreException {
		return FirmwareUtils.getLatestAdapterFirmwarePackage(device);
	}

	protected Version getAdapterFirmwareFileVersion(String filename) throws CoreException {
		return CoreFirmwareUtils.getAdapterFirmwareFileVersion(filename);
	}

}
