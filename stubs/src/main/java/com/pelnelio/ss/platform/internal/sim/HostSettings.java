/*
 * Stand-in for the IDE platform: the host's settings, read from system properties (start.sh sets
 * them from HWTOOLS_* environment variables).
 */
package com.pelnelio.ss.platform.internal.sim;

import java.io.File;

public final class HostSettings {

	private HostSettings() {
	}

	private static File file(String key, String fallback) {
		return new File(System.getProperty(key, fallback)).getAbsoluteFile();
	}

	/** The devices file the simulated adapters are read from. */
	public static File devicesFile() {
		return file("pelnelio.devices", "stubs/devices.json");
	}

	/** Local copies of assets, device settings and the workspace. */
	public static File dataFolder() {
		return file("pelnelio.data", "target/host-data");
	}

	/** The "remote" side of the asset store: one folder per asset URI path. */
	public static File assetsFolder() {
		return file("pelnelio.assets", "stubs/assets");
	}

	/** The preferred SDK's folder, holding its secure element and Wi-Fi firmware. */
	public static File sdkFolder() {
		return file("pelnelio.sdk", "stubs/sdk");
	}

	public static int port() {
		return Integer.getInteger("pelnelio.port", 8787);
	}
}
