/*
 * Finds, checks and installs two kinds of device firmware: adapter firmware (".emz" files in the
 * firmware-directory asset of a detected board) and SE firmware (".hex" files in the
 * firmware-directory asset of the target part). Directory lookups go through the shared asset
 * service and may prompt the user to download the asset when it is not held locally. The newest
 * package is picked by parsing each file name into an OSGi Version and ordering the results with
 * compareFirmwareVersions. The update methods then run the upload in the workbench progress
 * service and reselect the device afterwards by its first persistent id. SE version reads and
 * updates go through the IFirmwareUpdater adapter loaded for the device.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.java.utils.ITypedFilter;
import com.pelnelio.java.utils.api.IObjectConsumer;
import com.pelnelio.ss.platform.api.content.board.core.BoardProperties;
import com.pelnelio.ss.platform.api.content.board.core.IBoardDescriptor;
import com.pelnelio.ss.platform.api.content.core.asset.IAsset;
import com.pelnelio.ss.platform.api.content.core.asset.IAssetService;
import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.content.part.core.PartHardwareProperties;
import com.pelnelio.ss.platform.api.content.ui.AssetUtils;
import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.device.ui.DeviceUiUtilities;
import com.pelnelio.ss.platform.api.launcher.ui.LaunchContextManager;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;
import com.pelnelio.ss.support.hwtools.internal.api.core.CoreFirmwareUtils;
import com.pelnelio.ss.support.mcu.api.part.core.secure.IFirmwareUpdater;
import com.pelnelio.ss.support.mcu.api.part.core.secure.SecurePartUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;

/**
 * Firmware utility methods
 */
public class FirmwareUtils {

	/**
	 * Every asset lookup in this class uses this service, which is obtained once when the class is
	 * initialized, so the activator context must already be available when the class is first
	 * loaded.
	 */
	private static IAssetService assetService = AssetUtils.getAssetService(Activator.getContext());

	/**
	 * Returns false for a null URI or when the lookup throws; such a failure is logged, not
	 * rethrown.
	 */
	public static boolean hasLocalURI(URI uri) {
		boolean b = false;
		if (uri != null) {
			try {
				IAsset a = assetService.getAsset(uri);
				b = assetService.existsLocally(a);
			}
			catch (Exception e) {
				Activator.reporter.logError("Failed to get IAsset for " + uri.toString(), e);
			}
		}
		return b;
	}

	/**
	 * Unlike hasLocalURI, failures from the asset service propagate to the caller; the
	 * NullProgressMonitor means no progress is reported.
	 */
	public static boolean assetUpdateAvailable(URI uri) throws Exception {
		if (uri == null) {
			return false;
		}
		IAsset fwAsset = assetService.getAsset(uri);
		if (fwAsset == null) {
			return false;
		}
		return assetService.isAssetUpdateNeeded(fwAsset, true,  new NullProgressMonitor());
	}

	/**
	 * The single asset is wrapped in a set because resolveAssets works on a collection.
	 */
	public static void downloadLatestAssets(URI uri) throws Exception {
		if (uri == null) {
			return;
		}
		Set<IAsset> assets = new HashSet<IAsset>();
		IAsset fwAsset = assetService.getAsset(uri);
		if (fwAsset == null) {
			return;
		}
		assets.add(fwAsset);
		assetService.resolveAssets(assets, new NullProgressMonitor());
	}


	public static boolean hasLocalAdapterFirmwareDirectory(IDevice device) {
		return hasLocalURI(getAdapterFirmwareAssetURI(device));
	}

	/**
	 * The null check must come before getAdapterFirmwareAssetURI, which dereferences the device.
	 */
	public static boolean assetUpdateAvailable(IDevice device) throws Exception {
		if (device == null) {
			return false;
		}
		return assetUpdateAvailable(getAdapterFirmwareAssetURI(device));
	}

	public static void downloadLatestAssets(IDevice device) throws Exception {
		if (device == null) {
			return;
		}
		downloadLatestAssets(getAdapterFirmwareAssetURI(device));
	}

	/**
	 * Get the directory containing firmware packages
	 * @param device
	 * @return
	 * @throws IOException
	 */
	public static IPath getAdapterFirmwareDirectory(IDevice device) throws IOException {
		// A missing local copy triggers a synchronous resolve with a yes/no prompt; declining or a
		// failed download gives null. Any exception from the asset service is logged and also ends
		// in null.
		URI uri = getAdapterFirmwareAssetURI(device);
		if (uri != null) {
			try {
				IAsset a = assetService.getAsset(uri);
				if (!assetService.existsLocally(a)) {
					File f = AssetUtils.resolveAssetSynchronously(uri, true, "No adapter firmware images have been downloaded.  Download now?");
					if (f != null && f.exists()) {
						return new Path(f.getAbsolutePath());
					}
					else {
						return null;
					}
				}
				else {
					File f = assetService.resolveAsset(uri, false, null);
					if (f != null && f.exists()) {
						return new Path(f.getAbsolutePath());
					}
					else {
						return null;
					}
				}
			}
			catch (Exception e) {
				Activator.reporter.logError("Failed to get IAsset for " + uri.toString(), e);
			}
		}
		return null;
	}

	public static URI getAdapterFirmwareAssetURI(IDevice device) {
		// Boards are tried in detection order, and the first board whose property lists exactly
		// one URI wins; boards listing zero or several URIs are skipped.
		for (IBoardDescriptor board : device.hardware().detectedBoards()) {
			URI[] uriArray = BoardProperties.ASSET_TYPE_FIRMWARE_DIRECTORY.getAssets(board);
			if (uriArray.length == 1) {
				return uriArray[0];
			}
		}
		return null;
	}


	/**
	 * Get the most recent adapter firmware file by filename
	 * @param device
	 * @return
	 * @throws IOException
	 * @throws CoreException
	 */
	public static IPath getLatestAdapterFirmwarePackage(IDevice device) throws IOException, CoreException {
		IPath dir = getAdapterFirmwareDirectory(device);
		if (dir == null) {
			return null;
		}

		// Lowercasing with Locale.ROOT makes the extension match case-insensitive (for example
		// "FW.EMZ") regardless of the default locale's casing rules.
		File[] files = dir.toFile().listFiles((File pathname) -> pathname.getName().toLowerCase(Locale.ROOT).endsWith(".emz"));
		File latest = null;
		if (files != null) {
			// Ordered by compareFirmwareVersions. One file name that cannot be parsed throws and
			// ends the whole search; an empty or unreadable directory gives null.
			for (File f : files) {
				if (latest == null) {
					latest = f;
				}
				else {
					// The current best name is parsed again on every iteration, so each file name
					// is parsed at least once, and any name that fails to parse throws out of this
					// method.
					Version vLatest = getAdapterFirmwareFileVersion(latest.getName());
					Version vCurrent = getAdapterFirmwareFileVersion(f.getName());
					if (compareFirmwareVersions(vLatest, vCurrent) < 0) {
						latest = f;
					}
				}
			}
		}
		if (latest != null) {
			return new Path(latest.getAbsolutePath());
		}
		else {
			return null;
		}
	}


	/**
	 * Any exception while resolving is swallowed, so null covers both "no changelog.txt in the
	 * directory" and "asset could not be resolved".
	 */
	public static File getFirmwareChangeLog(URI firmwareAssetUri) {
		try {
			File dir = assetService.resolveAsset(firmwareAssetUri, false, null);
			if (dir != null && dir.exists() && dir.isDirectory()) {
				IPath path = new Path(dir.getAbsolutePath());
				path = path.append("changelog.txt");
				File f = path.toFile();
				if (f.exists()) {
					return f;
				}
			}
		}
		catch (Exception e) {}
		return null;
	}

	/**
	 * @deprecated use {@link CoreFirmwareUtils#getAdapterFirmwareFileVersion(String)}
	 * @param filename
	 * @return
	 * @throws CoreException
	 */
	@Deprecated
	public static Version getAdapterFirmwareFileVersion(String filename) throws CoreException {
		return CoreFirmwareUtils.getAdapterFirmwareFileVersion(filename);
	}

	public static boolean firmwareUpdateAvailable(IDevice device) {
		try {
			// A null current version, meaning the device's version is not known, reports no update
			// instead of treating the device as outdated.
			Version currentVersion = AdapterUtils.getFirmwareVersion(device);
			if (currentVersion == null) {
				return false;
			}
			IPath latestFirmware = getLatestAdapterFirmwarePackage(device);
			if (latestFirmware == null) {
				return false;
			}
			Version latestVersion = getAdapterFirmwareFileVersion(latestFirmware.lastSegment());
			if ((currentVersion.getMajor() == latestVersion.getMajor()) &&
				(currentVersion.getMicro() == latestVersion.getMicro()) &&
				(currentVersion.getMinor() == latestVersion.getMinor())) {
				int currentBuild = Integer.parseInt(currentVersion.getQualifier());
				int latestBuild = Integer.parseInt(latestVersion.getQualifier());
				if (currentBuild < latestBuild) {
					return true;
				}
				else {
					return false;
				}
			}
			else if (currentVersion.compareTo(latestVersion) < 0) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			Activator.reporter.logException(e);
			return false;
		}
	}

	/**
	 * Orders versions like Version.compareTo, except that with equal major, minor and micro numeric
	 * qualifiers (build numbers) are compared as integers, so build 10 is newer than build 9.
	 */
	public static int compareFirmwareVersions(Version v1, Version v2) {
		if ((v1.getMajor() == v2.getMajor()) && (v1.getMinor() == v2.getMinor()) && (v1.getMicro() == v2.getMicro())
				&& v1.getQualifier().matches("\\d{1,9}") && v2.getQualifier().matches("\\d{1,9}")) {
			return Integer.compare(Integer.parseInt(v1.getQualifier()), Integer.parseInt(v2.getQualifier()));
		}
		return v1.compareTo(v2);
	}

	public static void updateFirmware(final IDevice device, final IPath file) {
		// Clearing the launch context is posted to the UI thread and does not wait, so it may run
		// before or after the upload starts.
		Display.getDefault().asyncExec(() -> LaunchContextManager.instance().setContext(new ArrayList<>(), null, null));
		List<String> persistentIds = device.hardware().persistentIds();
		// The persistent id is captured before the upload so the device can be found again through
		// DeviceManager once the upload finishes.
		final String persistentId = (persistentIds.isEmpty()) ? null : persistentIds.get(0);

		IRunnableWithProgress firmwareUpdateRunnable = pm -> {
			pm.beginTask("Copying " + file + " to " + device.label(), 100);
			// A failed status is shown to the user, but the device is still reselected afterwards.
			IStatus status = AdapterUtils.upload(device, file, pm);
			if (!status.isOK()) {
				Activator.reporter.logAndShow(status);
			}
			if (persistentId != null) {
				IDevice newDevice = DeviceManager.instance().findByPersistentId(persistentId);
				if (newDevice != null) {
					DeviceUiUtilities.selectDevices(new IDevice[] { newDevice });
				}
			}
		};
		try {
			// fork=true runs the upload off the UI thread and cancelable=false offers no cancel
			// button; exceptions thrown inside the runnable arrive wrapped in
			// InvocationTargetException.
			PlatformUI.getWorkbench().getProgressService().run(true, false, firmwareUpdateRunnable);
		}
		catch (InvocationTargetException e) {
			Activator.reporter.logError("Error updating firmware", e);
		}
		catch (InterruptedException e) {
			Activator.reporter.logError("Firmware update interrupted", e);
			// Restores the interrupt flag that catching InterruptedException cleared, so callers
			// can still see it.
			Thread.currentThread().interrupt();
		}
	}


	/**
	 * The file filter compares this value with a lowercased file name, so it only matches if it is
	 * itself lowercase.
	 */
	public static String SE_FIRMWARE_DEFAULT_EXTENSION = ".hex";

	/**
	 * Only the target part is consulted; a part that lists zero or several firmware-directory URIs
	 * gives null.
	 */
	public static URI getSEFirmwareAssetURI(IDevice device) {
		IPartDescriptor part = device.hardware().targetPart();
		if (part != null) {
			URI[] uriArray = PartHardwareProperties.ASSET_TYPE_FIRMWARE_DIRECTORY.getAssets(part);
			if (uriArray.length == 1) {
				return uriArray[0];
			}
		}
		return null;
	}

	/**
	 * Same outcome rules as hasLocalURI: a missing URI or a failed lookup both give false.
	 */
	public static boolean hasLocalSEFirmwareDirectory(IDevice device) {
		URI uri = getSEFirmwareAssetURI(device);
		if (uri != null) {
			try {
				IAsset a = assetService.getAsset(uri);
				return assetService.existsLocally(a);
			}
			catch (Exception e) {
				Activator.reporter.logError("Failed to get IAsset for " + uri.toString(), e);
			}
		}
		return false;
	}


	public static boolean canUpdateSEFirmware(IDevice device, ITypedFilter<IFirmwareUpdater> filter) {
		// The filter is only consulted when an adapter exists, so a device without one is rejected
		// before the filter is called.
		IFirmwareUpdater fwAdapter = (IFirmwareUpdater) Platform.getAdapterManager().loadAdapter(device, IFirmwareUpdater.class.getName());
		return fwAdapter != null && filter.accept(fwAdapter);
	}

	/**
	 * Get the locally cached SE firmware on the device.  Returns null if no information is is cached.
	 * @param device The device to get SE firmware info for
	 * @return a non-normalized version string.
	 */
	public static String getCachedSEFirmwareVersion(IDevice device) {
		// Null when no IFirmwareUpdater adapter can be loaded for the device; otherwise whatever
		// string the adapter returns, unparsed.
		IFirmwareUpdater fwAdapter = (IFirmwareUpdater) Platform.getAdapterManager().loadAdapter(device, IFirmwareUpdater.class.getName());
		if (fwAdapter != null) {
			return fwAdapter.getFirmwareVersion(device, 0, true);
		}
		return null;
	}

	/**
	 * Get the current SE firmware version from the device
	 * @param device The device to get SE firmware info for
	 * @param completionListener transferring the Version.  Will return null if we can't get it.
	 */
	public static void getSEFirmwareVersion(final IDevice device, final IObjectConsumer<Version> completionListener) {
		// Each call starts a new thread, and the listener is invoked on that thread, not on the UI
		// thread. It receives null when there is no adapter, no version string, or a string that
		// is not a valid OSGi version.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Version version = null;
				IFirmwareUpdater fwAdapter = (IFirmwareUpdater) Platform.getAdapterManager().loadAdapter(device, IFirmwareUpdater.class.getName());
				if (fwAdapter != null) {
					String seFwString = fwAdapter.getFirmwareVersion(device, 0);
					if (seFwString != null) {
						try {
							version = new Version(seFwString);
						} catch (Exception e) {
							// don't log anything
						}
					}
				}
				completionListener.accept(version);
			}
		});
		t.start();
	}

	/**
	 * Check to see if there are firmware updates available.  If so, store the latest version in outVersion
	 * @param device
	 * @param outVersion reference to the latest version.  Only non-null if a non-empty array is passed in.
	 * @return true if updates are available.
	 */
	public static boolean firmwareSEUpdateAvailable(IDevice device,  Version currentVersion, Version[] outVersion) {
		try {
			// The current version is passed in by the caller, for example from
			// getSEFirmwareVersion or getCachedSEFirmwareVersion, rather than read here.
			if (currentVersion == null) {
				return false;
			}
			File latestFirmware = getLatestSEFirmwarePackage(device);
			if (latestFirmware == null) {
				return false;
			}
			// lastSegment of the absolute path is just the file name, which
			// getSEFirmwareFileVersion parses.
			Version latestVersion = getSEFirmwareFileVersion(new Path(latestFirmware.getAbsolutePath()).lastSegment());
			if (compareFirmwareVersions(currentVersion, latestVersion) < 0) {
				// outVersion is written only when an update is reported and the array has room;
				// otherwise it is left unchanged.
				if (outVersion != null && outVersion.length > 0) {
					outVersion[0] = latestVersion;
				}
				return true;
			}
			else {
				return false;
			}
		}
		catch (Exception e) {
			// Parse failures from any package name in the directory end up here, so a single
			// unreadable name hides available updates.
			Activator.reporter.logException(e);
			return false;
		}
	}


	/**
	 * Get the most recent SE firmware file by filename
	 * @param device
	 * @return
	 * @throws IOException
	 * @throws CoreException
	 */
	public static File getLatestSEFirmwarePackage(IDevice device) throws IOException, CoreException {
		IPath dir = getSEFirmwareDirectory(device);
		if (dir == null) {
			return null;
		}

		File[] files = dir.toFile().listFiles((File pathname) -> pathname.getName().toLowerCase(Locale.ROOT).endsWith(SE_FIRMWARE_DEFAULT_EXTENSION));
		File latest = null;
		if (files != null) {
			for (File f : files) {
				if (latest == null) {
					latest = f;
				}
				else {
					Version vLatest = getSEFirmwareFileVersion(latest.getName());
					Version vCurrent = getSEFirmwareFileVersion(f.getName());
					if (compareFirmwareVersions(vLatest, vCurrent) < 0) {
						latest = f;
					}
				}
			}
		}
		// Null when the directory holds no matching files or cannot be listed; unlike the adapter
		// variant this returns a File, not an IPath.
		return latest;
	}

	/**
	 *  Filenames look something like this:
	 *   SI7032_CPC_1v2p57b19.hex
	 *   SI7032_CPC_1v3p64b34.hex
	 *   SI7032_CPC_1v3p2b81.hex
	 * @param filename
	 * @return
	 * @throws CoreException
	 */
	public static Version getSEFirmwareFileVersion(String filename) throws CoreException {
		//create a case-insensitive pattern
		Pattern r = Pattern.compile("_(\\d+)v(\\d+)p(\\d+)b?(\\d+)?.", Pattern.CASE_INSENSITIVE);
		Matcher m = r.matcher(filename);
		if (m.find()) {
			String osgiVersion = m.group(1) + "." + m.group(2) + "." + m.group(3);
			// The build number becomes the OSGi qualifier, which Version compares as a string;
			// compareFirmwareVersions compares it as a number.
			if (m.group(4) != null && !m.group(4).isEmpty()) {
				osgiVersion += "." + m.group(4);
			}
			return new Version(osgiVersion);
		} else {
			// A name without the pattern throws, which aborts the whole search in
			// getLatestSEFirmwarePackage.
			throw Activator.reporter.newCoreException("Unable to parse secure firmware version from " + filename);
		}
	}

	public static File getSEFirmwareChangeLog(URI firmwareAssetUri) {
		try {
			// Same lookup as getFirmwareChangeLog: every failure gives null.
			File dir = assetService.resolveAsset(firmwareAssetUri, false, null);
			if (dir != null && dir.exists() && dir.isDirectory()) {
				IPath path = new Path(dir.getAbsolutePath());
				path = path.append("changelog.txt");
				File f = path.toFile();
				if (f.exists()) {
					return f;
				}
			}
		}
		catch (Exception e) {}
		return null;
	}

	public static void updateSEFirmware(final IDevice device, final IPath file) {
		final IFirmwareUpdater fwAdapter = (IFirmwareUpdater) Platform.getAdapterManager().loadAdapter(device, IFirmwareUpdater.class.getName());
		// Without an IFirmwareUpdater adapter the call returns silently, with no message to the
		// user.
		if (fwAdapter == null) {
			return;
		}
		// The crypto profile is set up before the launch context is cleared and before the upload
		// is queued.
		SecurePartUtils.ensureCryptoProfile(device);
		Display.getDefault().asyncExec(() -> LaunchContextManager.instance().setContext(new ArrayList<>(), null, null));
		List<String> persistentIds = device.hardware().persistentIds();
		final String persistentId = (persistentIds.isEmpty()) ? null : persistentIds.get(0);

		IRunnableWithProgress firmwareUpdateRunnable = pm -> {
			// The total is UNKNOWN because the work is done by the adapter. A null status from the
			// adapter is treated as success here, and the device is reselected as in
			// updateFirmware.
			pm.beginTask("Copying " + file + " to " + device.label(), IProgressMonitor.UNKNOWN);
			IStatus status = fwAdapter.updateFirmware(device, 0, file, pm);
			if (status != null && !status.isOK()) {
				Activator.reporter.logAndShow(status);
			}
			if (persistentId != null) {
				IDevice newDevice = DeviceManager.instance().findByPersistentId(persistentId);
				if (newDevice != null) {
					DeviceUiUtilities.selectDevices(new IDevice[] { newDevice });
				}
			}
		};
		try {
			PlatformUI.getWorkbench().getProgressService().run(true, false, firmwareUpdateRunnable);
		}
		catch (InvocationTargetException e) {
			Activator.reporter.logError("Error updating firmware", e);
		}
		catch (InterruptedException e) {
			Activator.reporter.logError("Firmware update interrupted", e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Get the directory containing firmware packages
	 * @param device
	 * @return
	 * @throws IOException
	 */
	public static IPath getSEFirmwareDirectory(IDevice device) throws IOException {
		// Mirrors getAdapterFirmwareDirectory but uses the target part's asset URI and an
		// SE-specific download prompt; every failure gives null.
		URI uri = getSEFirmwareAssetURI(device);
		if (uri != null) {
			try {
				IAsset a = assetService.getAsset(uri);
				if (!assetService.existsLocally(a)) {
					File f = AssetUtils.resolveAssetSynchronously(uri, true, "No secure firmware images have been downloaded.  Download now?");
					if (f != null && f.exists()) {
						return new Path(f.getAbsolutePath());
					}
					else {
						return null;
					}
				}
				else {
					File f = assetService.resolveAsset(uri, false, null);
					if (f != null && f.exists()) {
						return new Path(f.getAbsolutePath());
					}
					else {
						return null;
					}
				}
			}
			catch (Exception e) {
				Activator.reporter.logError("Failed to get IAsset for " + uri.toString(), e);
			}
		}
		return null;
	}

}
