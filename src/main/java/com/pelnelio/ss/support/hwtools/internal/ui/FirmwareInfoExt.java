package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.java.utils.api.IObjectConsumer;
import com.pelnelio.ss.platform.api.content.ui.AssetUtils;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;
import com.pelnelio.ss.platform.api.rcp.ui.PlatformUtils;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.support.hwtools.api.core.SDKSEUtility;
import com.pelnelio.ss.support.hwtools.internal.ui.internationalization.Messages;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Version;

/**
 * Extended FirmwareInfo class that includes Eclipse UI features
 */
public abstract class FirmwareInfoExt extends FirmwareInfoBase {

	FirmwareInfoExt(IDevice device, DeviceStatusJson deviceStatusInfo,
			ILaunchContext context, IDeviceStatusRefresher refresher) {
		super(device, deviceStatusInfo, context, refresher);
	}

	/** Return the cached SE firmware version, if it has already been retrieved */
	protected String getCachedSEFirmwareVersion(IDevice device) {
		return FirmwareUtils.getCachedSEFirmwareVersion(device);
	}

	/** Check if the firmware should be retrieved in the background.  If false, we'll wait
	 *  until firmware is needed before retrieving it.
	 */
	protected abstract boolean allowBackgroundFwCommands(IDevice device);

	/** True if firmware can be retrieved as an asset */
	protected abstract boolean supportsAssetFirmware();

	/** Perform the firmware update operation */
	protected abstract void updateFirmware(IDevice device, IPath path);

	/** Get the index of the firmware entry in the device status */
	protected abstract int getDeviceStatusIndex();

	/** Get the label of the status line */
	protected abstract String getDeviceStatusLabel();

	/** Get the name of the package this parser knows how to update.
	 *  This is used to cull the update list to firmware updaters for this type of firmware
	 */
	protected abstract String getFwUpdaterPackageName();

	/** Return the firmware version of the given firmware file
	 *
	 * @param fwFile the firmware file to parse
	 * @return the firmware version
	 */
	public abstract Version getAdapterFirmwareFileVersion(File fwFile) throws CoreException;

	/** Get the path to the latest SE firmware local to the SDK , null if not available */
	public abstract File getLatestSdkSEFirmwarePackage(IDevice device, ISDKDescriptor sdk);

	protected abstract File getSDKFile();

	@Override
	public void loadFirmwareInfo() {
		loadFirmwareInfo(getDeviceStatusIndex(), getDevice(), getDeviceStatusJson());
	}

	/**
	 * Picks the row content: SDK firmware is checked first, then whether a matching updater exists
	 * for the device.
	 */
	private void loadFirmwareInfo(int statusIndex, IDevice device, DeviceStatusJson deviceStatusInfo) {
		boolean canUpdateSEFirmware = getLatestSdkSEFirmwarePackage(device, getContext().getPreferredSdk()) != null;
		if (!canUpdateSEFirmware) {
			canUpdateSEFirmware = canUpdateSEFirmware(device);
		}
		// Cleared before the early return, so a row for firmware that cannot be updated shows an
		// empty value instead of an earlier one.
		deviceStatusInfo.setFwVersionValue(statusIndex, "");
		if (!canUpdateSEFirmware) {
			return;
		}
		deviceStatusInfo.setFwVersionLabel(statusIndex, getDeviceStatusLabel());
		// With background commands disallowed and nothing cached, the device is not queried here;
		// the row is marked unknown until seVersionUnknown reads it.
		if (!allowBackgroundFwCommands(device) && (getCachedSEFirmwareVersion(device) == null)) {
			deviceStatusInfo.setFwVersionValue(statusIndex, Messages.getString("HWToolsDeviceStatusInfo_UnknownSEFirmwareVersion"));
			deviceStatusInfo.setFwUnknown(statusIndex, true);
		} 
		else {
			getSEFirmwareVersionAsync(statusIndex, device, deviceStatusInfo);
		}
	}
	
	/**
	 * True only for a non-null 0.0.0 version; null gives false, and the qualifier is ignored, so
	 * 0.0.0.x also counts as empty.
	 */
	protected boolean isEmptyVersion(Version v)
	{
		if ((v != null) && (v.getMajor() == 0) && (v.getMinor() == 0) && (v.getMicro() == 0))
			return true;
		else
			return false;
	}

	protected void getSEFirmwareVersionAsync(int statusIndex,
			IDevice device, DeviceStatusJson deviceStatusInfo) 
	{
		// Placeholder shown until the completion listener runs.
		deviceStatusInfo.setFwVersionValue(statusIndex, "Retrieving...");
		// Every per-row field is reset before filling it, so a change log, asset path or update-to
		// version from an earlier read never survives.
		getSEFirmwareVersion(device, seFirmwareVer -> {
			deviceStatusInfo.setFwChangeLog(statusIndex, null);
			deviceStatusInfo.setLocalFirmwareDir(statusIndex, false);
			deviceStatusInfo.setFirmwareAssetUri(statusIndex, "");
			deviceStatusInfo.setFwUpdateToVersion(statusIndex, null);
			deviceStatusInfo.setFwUnknown(statusIndex, false);
			deviceStatusInfo.setFirmwareDirSpecified(statusIndex, true);

			String seFirmwareVersionText = seFirmwareVer == null ? null
					: versionToString (seFirmwareVer);
			if (seFirmwareVersionText == null) {
				deviceStatusInfo.setFwVersionValue(statusIndex, Messages.getString("HWToolsDeviceStatusInfo_UnknownSEFirmwareVersion"));
				deviceStatusInfo.setFwUnknown(statusIndex, true);
				deviceStatusInfo.setFwReadVersionFailed(statusIndex, true);
			}				
			else
			{
				deviceStatusInfo.setFwReadVersionFailed(statusIndex, false);
				// A 0.0.0 reply is a successful read but shown as unknown; it still goes on to the
				// upgrade check.
				deviceStatusInfo.setFwVersionValue(statusIndex, isEmptyVersion(seFirmwareVer) ? Messages.getString("HWToolsDeviceStatusInfo_UnknownSEFirmwareVersion") : seFirmwareVersionText);
				handleSEVersionUpgradeStatus(statusIndex, deviceStatusInfo, seFirmwareVer);
			}
			refreshUI(false);
		});
	}

	public String versionToString(Version v){
		return v.toString();
	}

	public void handleSEVersionUpgradeStatus(int statusIndex,
			DeviceStatusJson deviceStatusInfo, Version deviceSEVersion) 
	{
		if (deviceSEVersion == null)
			return;
		String seFirmwareAssetPath = null;
		File seChangelog = null;
		// One-element array so firmwareSEUpdateAvailable can hand the latest version back as an
		// out parameter.
		final Version[] latestVersion = new Version[1];
		boolean isSdkVersion = false;
		// check SDK for firmware
		File sdkSEPath = getLatestSdkSEFirmwarePackage(getDevice(), getContext().getPreferredSdk());
		// SDK firmware takes precedence. If its version cannot be read, the error is logged and
		// latestVersion stays null, so the asset lookup below still runs, with the SDK path and
		// local-dir flag already set.
		if (sdkSEPath != null) {
			try {
				seFirmwareAssetPath = sdkSEPath.getAbsolutePath();
				latestVersion[0] = getAdapterFirmwareFileVersion(sdkSEPath);
				seChangelog = getSdkSEFirmwareChangeLog(getDevice(), getContext().getPreferredSdk());
				deviceStatusInfo.setLocalFirmwareDir(statusIndex, true);
				isSdkVersion = true;
			} 
			catch (CoreException e) {
				Activator.reporter.logException(e);
			}
		}
		// Asset lookup only when the SDK gave no version and the subclass supports asset firmware.
		if ((latestVersion[0] == null) && supportsAssetFirmware()) {
			URI seFirmwareAssetUri = getSEFirmwareAssetURI(getDevice());
			// else check assets for firmware
			boolean hasLocalFirmwareDir = hasLocalSEFirmwareDirectory(getDevice());
			deviceStatusInfo.setLocalFirmwareDir(statusIndex, hasLocalFirmwareDir);
			if (seFirmwareAssetUri == null) {
				seFirmwareAssetPath = null;
			} 
			else if (!hasLocalFirmwareDir) {
				seFirmwareAssetPath = seFirmwareAssetUri.toString();
				// Starts at most one download per row; once a download has failed, no new one is
				// started from here until the failed flag is cleared.
				if (!deviceStatusInfo.getFirmwareLoading(statusIndex) && !deviceStatusInfo.didFirmwareLoadFail(statusIndex)) {
					deviceStatusInfo.setFirmwareLoading(statusIndex, true);
					downloadAssetAndRefresh(seFirmwareAssetUri, success -> {
						deviceStatusInfo.setFirmwareLoading(statusIndex, false);
						deviceStatusInfo.setFirmwareLoadFailed(statusIndex, !success);
						deviceStatusInfo.setFirmwareDirSpecified(statusIndex, success);
					});
				}
			} 
			else if (firmwareSEUpdateAvailable(getDevice(), deviceSEVersion, latestVersion)) {
				File latestFwVersion = null;
				seFirmwareAssetPath = seFirmwareAssetUri.toString();
				try {
					latestFwVersion = getLatestAssetSEFirmwarePackage(getDevice());
					if (latestFwVersion != null) {
						seFirmwareAssetPath = latestFwVersion.getAbsolutePath();
					}
				} catch (IOException | CoreException e) {
					// ignored; the asset URI is used instead
				}
				// No version came back, so update-to is set to an empty string rather than left
				// null.
				if (latestVersion[0] == null) {
					deviceStatusInfo.setFwUpdateToVersion(statusIndex, "");
				}
				seChangelog = getAssetSEFirmwareChangeLog(seFirmwareAssetUri);
			}
		}
		if (seFirmwareAssetPath != null) {
			deviceStatusInfo.setFirmwareAssetUri(statusIndex, seFirmwareAssetPath);
		}
		if (seChangelog != null) {
			deviceStatusInfo.setFwChangeLog(statusIndex, seChangelog);
		}
		// Newer than the device: offer the update. Older: a mismatch only for SDK firmware. Equal,
		// or an older asset: reported as "Latest".
		if (latestVersion[0] != null) {

			if (compareVersions(latestVersion[0], deviceSEVersion) > 0)
				deviceStatusInfo.setFwUpdateToVersion(statusIndex, versionToString(latestVersion[0]));
			else if (isSdkVersion && compareVersions(latestVersion[0], deviceSEVersion) < 0) {
				deviceStatusInfo.setFwVersionMismatch(statusIndex, versionToString(latestVersion[0]));
			}
			else 
				deviceStatusInfo.setFwVersionMatch(statusIndex, "Latest");
		}
	}

	/**
	 * A null version sorts before any real one; two nulls are equal.
	 */
	public int compareVersions(Version v1, Version v2)
	{
		if ((v1 == null) && (v2 == null))
			return 0;
		else if (v1 == null)
			return -1;
		else if (v2 == null)
			return 1;
		else
			return FirmwareUtils.compareFirmwareVersions(v1, v2);
	}

	public boolean canUpdateSEFirmware(IDevice device) {
		// Matches when the lowercased class description contains the package name, for example
		// "dci" or "wifi". A name with upper case letters never matches.
		return FirmwareUtils.canUpdateSEFirmware(device, (fwAdapter)-> (fwAdapter.getClass().toString().toLowerCase().contains(this.getFwUpdaterPackageName())));
	}

	/** Return the SDK change log */
	public File getSdkSEFirmwareChangeLog(IDevice device, ISDKDescriptor sdk) {
		return SDKSEUtility.getSEFirmwareChangeLog(device, sdk);
	}

	/**
	 * Get the firmware asset URI of secure element update firmware from the
	 * loaded assets.
	 *
	 * @param device
	 *            assets for this device will be checked for the firmware asset
	 * @return firmware asset URI or null if none found
	 */
	public URI getSEFirmwareAssetURI(IDevice device) {
		return FirmwareUtils.getSEFirmwareAssetURI(device);
	}

	/**
	 * Check if the local file system has an SE firmware directory set to take
	 * firmware from.
	 *
	 * @param device
	 *            device to check
	 * @return true if local directory is valid, false otherwise
	 */
	public boolean hasLocalSEFirmwareDirectory(IDevice device) {
		return FirmwareUtils.hasLocalSEFirmwareDirectory(device);
	}

	/**
	 * Check if an firmware update is available.
	 *
	 * @param device
	 *            device to check
	 * @param currentVersion
	 *            the device's current version that we want to check against
	 * @param outVersion
	 *            Version[1] passed by caller and set internally to latest avail
	 *            firmware version
	 * @return true if newer firmware was found than current version given
	 */
	public boolean firmwareSEUpdateAvailable(IDevice device, Version currentVersion,
			Version[] outVersion)
	{
		return FirmwareUtils.firmwareSEUpdateAvailable(device, currentVersion, outVersion);
	}

	/** Get the latest SE firmware package downloaded from a recent asset download */
	public File getLatestAssetSEFirmwarePackage(IDevice device) throws IOException, CoreException {
		return FirmwareUtils.getLatestSEFirmwarePackage(device);
	}

	/** Return the asset change log (as opposed to the local SDK change log) */
	public File getAssetSEFirmwareChangeLog(URI firmwareAssetUri) {
		return FirmwareUtils.getSEFirmwareChangeLog(firmwareAssetUri);
	}

	/**
	 * Asynchronously get secure element firmware version from the given device.
	 *
	 * @param device device to query (has secure element firmware version feature)
	 *
	 * @param completionListener will be called when done or failed, with the version
	 *        if successful.
	 */
	public void getSEFirmwareVersion(IDevice device,
			IObjectConsumer<Version> completionListener) {
			FirmwareUtils.getSEFirmwareVersion(device, completionListener);
	}

	/** Wrapper around AssetUtils.resolveAssetSynchronously */
	protected File resolveAssetSynchronously(URI uri, boolean allowConfirm, String confirmMessage)
		throws Exception
	{
		return AssetUtils.resolveAssetSynchronously(uri, allowConfirm, confirmMessage);
	}

	/**
	 * Ask the user a question.
	 */
	public boolean openQuestion(final String title, final String question) {
		return MessageDialog.openQuestion(Display.getDefault().getActiveShell(), title, question);
	}

	public void programLaunchAsync(String fileName){
		PlatformUtils.programLaunchAsync(fileName);
	}

	/** Call asyncExec */
	protected void asyncExec(Runnable r) {
		Display.getDefault().asyncExec(r);
	}

	protected ChangeFirmwareDialog createChangeFirmwareDialog()
	{
		return new ChangeFirmwareDialog( Display.getDefault().getActiveShell(), getDevice());
	}
	/**
	 * Reload the firmware info, first downloading the firmware asset if no
	 * SDK firmware is available. Logs an error if asset failed to download.
	 */
	public void seNoFirmware() {
		File sdkSEPath = getLatestSdkSEFirmwarePackage(getDevice(), getContext().getPreferredSdk());
		if (sdkSEPath != null) {
			// SDK firmware is present, so nothing needs downloading; only the info is reloaded on
			// the UI thread.
			asyncExec(this::loadFirmwareInfo);
		} else {
			URI uri = getSEFirmwareAssetURI(getDevice());
			if (uri != null) {
				// The download runs synchronously inside the UI runnable, with no confirmation.
				// The info reloads only if it succeeds.
				asyncExec(() -> {
					try {
						resolveAssetSynchronously(uri, false, null);
						loadFirmwareInfo();
					} catch (Exception e) {
						Activator.reporter.logAndShowError("Failed to download firmware " + uri.toString(), e);
					}
				});
			}
		}
	}
	/**
	 * Update firmware on device after the user confirms.
	 *
	 * Logs a warning if no firmware package is known
	 */
	public void seUpdateFirmware() {
		final File sdkFile = getSDKFile();
		if (sdkFile == null) {
			Activator.reporter.logWarning("Failed to locate local secure firmware image");
			return;
		}
		// The question dialog needs the UI thread; the file is resolved beforehand so a missing
		// image never prompts the user.
		asyncExec(() -> {

			if (openQuestion(firmwareUpdateWarningTitle(), firmwareUpdateWarning())) {
				updateFirmware(getDevice(), new Path(sdkFile.getAbsolutePath()));
			}


		});
	}

	protected String firmwareUpdateWarning() {
		String newline = System.getProperty("line.separator");
		StringBuilder message = new StringBuilder();
		// The version sentence appears only when an update-to version is known.
		if (!TextUtils.isEmpty(getDeviceStatusJson().getFwUpdateToVersion(getDeviceStatusIndex()))) {
			message.append("This will update to version ");
			message.append(getDeviceStatusJson().getFwUpdateToVersion(getDeviceStatusIndex()));
			message.append(".");
		}
		message.append(newline);
		message.append("The updated firmware version may not be compatible with previous SDK versions.");
		message.append(newline);
		message.append("All user code will be erased from your device. Continue?");
		return message.toString();
	}

	protected String firmwareUpdateWarningTitle() {
		return "Secure Element Firmware Update Warning";
	}

	/**
	 * Open the change log if it exists. Assumes there is a change log. If no
	 * change log, this will have no effect.
	 */
	public void seShowChangeLog() {
		File changelog = null;
		// The SDK change log wins over the asset one; with neither, nothing is opened.
		File sdkSEChangeLog = getSdkSEFirmwareChangeLog(getDevice(), getContext().getPreferredSdk());
		if ( sdkSEChangeLog != null) {
			changelog = sdkSEChangeLog;
		} else {
			URI firmwareAssetUri = getSEFirmwareAssetURI(getDevice());
			if (firmwareAssetUri != null) {
				changelog = getAssetSEFirmwareChangeLog(firmwareAssetUri);
			}
		}
		if ( changelog != null ) {
			programLaunchAsync(changelog.getAbsolutePath());
		}
	}

	/** Let the user pick a firmware file and update the device with it */
	public void seDefault() {
		asyncExec(() -> {
			ChangeFirmwareDialog cfd = createChangeFirmwareDialog();
			int buttonId = cfd.open();
			switch (buttonId) {
			// Any id other than OK, such as closing the dialog, falls through to cancel and does
			// nothing.
			default:
			case IDialogConstants.CANCEL_ID:
				/* ignore */
				break;
			case IDialogConstants.OK_ID:
				updateFirmware(getDevice(), new Path(cfd.getFilePath()));
				break;
			}
		});
	}

	/** Check for firmware version, which resets the device, so warn the user first */
	public void seVersionUnknown() {
		asyncExec(() -> {
			boolean canReadVersion = true;
			// When background commands are allowed, the read runs without asking.
			if (!allowBackgroundFwCommands(getDevice())) {
				canReadVersion = openQuestion("Warning", "Reading the firmware version will reset your device. Continue?");
			}
			if (canReadVersion) {
				getSEFirmwareVersionAsync(getDeviceStatusIndex(), getDevice(), getDeviceStatusJson());
			}
		});
	}


}
