/* Stand-in for the IDE platform: versions in firmware file names like S1015B_1v4p6b1352.emz. */
package com.pelnelio.ss.support.hwtools.internal.api.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

public final class CoreFirmwareUtils {

	private static final Pattern VERSION = Pattern.compile("_(\\d+)v(\\d+)p(\\d+)(?:b(\\d+))?\\.\\w+$", Pattern.CASE_INSENSITIVE);

	private CoreFirmwareUtils() {
	}

	/** "..._1v4p6b1352.emz" gives 1.4.6.1352 (the build number is the qualifier). */
	public static Version getAdapterFirmwareFileVersion(String fileName) throws CoreException {
		Matcher m = VERSION.matcher(fileName == null ? "" : fileName);
		if (!m.find()) {
			throw new CoreException(Status.error("Unable to parse the firmware version from " + fileName));
		}
		return new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), m.group(4));
	}
}
