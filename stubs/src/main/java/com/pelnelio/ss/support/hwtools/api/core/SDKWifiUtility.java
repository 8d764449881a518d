/* Stand-in for the IDE platform: the Wi-Fi firmware of an SDK (wifi-firmware/*.rps, named like wifi_2v1p5b12.rps). */
package com.pelnelio.ss.support.hwtools.api.core;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;
import com.pelnelio.ss.support.hwtools.internal.api.core.CoreFirmwareUtils;

import java.io.File;
import java.util.Locale;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.osgi.framework.Version;

public final class SDKWifiUtility {

	private SDKWifiUtility() {
	}

	/** "2.1.5 (build 12)", or "2.1.5" without a build number. */
	public static String versionToWifiString(Version v) {
		String build = v.getQualifier().isEmpty() ? "" : " (build " + v.getQualifier() + ")";
		return v.getMajor() + "." + v.getMinor() + "." + v.getMicro() + build;
	}

	/** The newest Wi-Fi firmware of the SDK, for a device with a Wi-Fi module; else null. */
	public static File getLatestWifiFirmwarePackage(IDevice device, ISDKDescriptor sdk) {
		return device != null && SimulatedDevice.adapter(device).hasWifi ? latest(sdk, "wifi-firmware", ".rps") : null;
	}

	public static Version getWifiAdapterFirmwareFileVersion(File file) throws CoreException {
		return CoreFirmwareUtils.getAdapterFirmwareFileVersion(file.getName());
	}

	/** Like Version.compareTo, but numeric build numbers (qualifiers) compare as numbers. */
	public static int compareVersions(Version v1, Version v2) {
		int c = new Version(v1.getMajor(), v1.getMinor(), v1.getMicro()).compareTo(new Version(v2.getMajor(), v2.getMinor(), v2.getMicro()));
		String q1 = v1.getQualifier();
		String q2 = v2.getQualifier();
		if (c == 0 && q1.matches("\\d{1,18}") && q2.matches("\\d{1,18}")) {
			return Long.compare(Long.parseLong(q1), Long.parseLong(q2));
		}
		return c != 0 ? c : q1.compareTo(q2);
	}

	/** The version in a name like "..._1v3p64b34.hex" (build number as qualifier), or null. */
	static Version fileVersion(String name) {
		try {
			return CoreFirmwareUtils.getAdapterFirmwareFileVersion(name);
		} catch (CoreException e) {
			return null;
		}
	}

	/** The newest file of the SDK's folder with that extension, or null. */
	static File latest(ISDKDescriptor sdk, String folder, String extension) {
		File[] files = sdk == null || sdk.location() == null ? null
				: new File(sdk.location(), folder).listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(extension));
		return files == null ? null : Stream.of(files).filter(f -> fileVersion(f.getName()) != null)
				.max((a, b) -> compareVersions(fileVersion(a.getName()), fileVersion(b.getName()))).orElse(null);
	}
}
