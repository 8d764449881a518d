package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.rcp.ui.StatusReporterUI;
import com.pelnelio.ss.platform.internal.sim.SimulatedAdapter;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Test helper: points the stand-in host's settings at fresh temporary folders and makes simulated
 * devices and firmware files in them.
 */
final class TestHost {

	static File data;
	static File assets;
	static File sdk;

	private TestHost() {
	}

	/** Fresh data, asset and SDK folders, and a reporter for the plug-in. */
	static void reset() throws IOException {
		data = Files.createTempDirectory("hwtools-data").toFile();
		assets = Files.createTempDirectory("hwtools-assets").toFile();
		sdk = Files.createTempDirectory("hwtools-sdk").toFile();
		System.setProperty("pelnelio.data", data.getPath());
		System.setProperty("pelnelio.assets", assets.getPath());
		System.setProperty("pelnelio.sdk", sdk.getPath());
		if (Activator.reporter == null) {
			Activator.reporter = new StatusReporterUI(null);
		}
	}

	/** A USB kit adapter with the adapter firmware asset asset:/firmware/S1015B, changed by extra. */
	static IDevice device(String extra) {
		JSONObject json = new JSONObject("{'label':'kit','serial':'440000001','connection':'usb','adapterLabel':'J-Link Kit',"
				+ "'debugMode':'MCU','supportedModes':['MCU','IN','OUT','OFF'],'firmwareVersion':'1.4.6.1300',"
				+ "'board':{'id':'brd4001a','firmwareAsset':'asset:/firmware/S1015B'},'persistentIds':['usb:440000001']}");
		JSONObject changes = new JSONObject(extra);
		changes.keySet().forEach(key -> json.put(key, changes.get(key)));
		return new SimulatedDevice(new SimulatedAdapter(json));
	}

	/** Writes files (with their parent folders) below root. */
	static void files(File root, String... paths) throws IOException {
		for (String path : paths) {
			File file = new File(root, path);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), path + "\n");
		}
	}
}
