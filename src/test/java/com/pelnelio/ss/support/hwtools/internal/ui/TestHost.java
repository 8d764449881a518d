package com.pelnelio.ss.support.hwtools.internal.ui;

import static org.junit.Assert.assertTrue;

import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;
import com.pelnelio.ss.platform.api.rcp.ui.StatusReporterUI;
import com.pelnelio.ss.platform.api.sdk.core.ISDKDescriptor;
import com.pelnelio.ss.platform.internal.sim.SimulatedAdapter;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;

import com.pelnelio.ss.platform.internal.sim.SimulatedFirmwareUpdaterFactory;

import java.io.File;
import java.io.IOException;
import jakarta.servlet.http.HttpServlet;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import org.json.JSONObject;

/**
 * Test helper: points the stand-in host's settings at fresh temporary folders and makes simulated
 * devices and firmware files in them.
 */
final class TestHost {

	static File data;
	static File assets;
	static File sdk;
	/** What the plug-in reported to the user since the last reset (recorded, no dialog shown). */
	static final List<String> reports = new CopyOnWriteArrayList<>();

	private TestHost() {
	}

	/** Fresh data, asset and SDK folders, and a recording reporter for the plug-in. */
	static void reset() throws IOException {
		data = Files.createTempDirectory("hwtools-data").toFile();
		assets = Files.createTempDirectory("hwtools-assets").toFile();
		sdk = Files.createTempDirectory("hwtools-sdk").toFile();
		System.setProperty("pelnelio.data", data.getPath());
		System.setProperty("pelnelio.assets", assets.getPath());
		System.setProperty("pelnelio.sdk", sdk.getPath());
		// The device manager starts with no devices (a firmware upload re-enumerates through it).
		File devices = new File(data, "devices.json");
		Files.writeString(devices.toPath(), "{'devices':[]}");
		System.setProperty("pelnelio.devices", devices.getPath());
		reports.clear();
		if (Activator.reporter == null) {
			Activator.reporter = new StatusReporterUI(null) {
				@Override
				public void logAndShow(IStatus status) {
					reports.add(status.getMessage());
				}
			};
			startPlatform();
		}
	}

	/**
	 * Outside OSGi, Platform.getAdapterManager() refuses until the runtime is started; this marks it
	 * started and registers the adapter factories that plugin.xml files register in the host.
	 */
	private static void startPlatform() throws IOException {
		try {
			Field initialized = InternalPlatform.class.getDeclaredField("initialized");
			initialized.setAccessible(true);
			initialized.setBoolean(InternalPlatform.getDefault(), true);
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		Platform.getAdapterManager().registerAdapters(new SimulatedFirmwareUpdaterFactory(), IDevice.class);
		Platform.getAdapterManager().registerAdapters(new DeviceStatusAdapterFactory(), IDevice.class);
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

	/** A Jetty server on 127.0.0.1 with websocket support, serving each servlet at its path. */
	static Server serve(Map<String, HttpServlet> servlets) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler("/");
		JettyWebSocketServletContainerInitializer.configure(context, null);
		servlets.forEach((path, servlet) -> context.addServlet(new ServletHolder(servlet), path));
		server.setHandler(context);
		server.start();
		return server;
	}

	/** Writes files (with their parent folders) below root. */
	static void files(File root, String... paths) throws IOException {
		for (String path : paths) {
			File file = new File(root, path);
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), path + "\n");
		}
	}

	/** Makes the adapters (devices file entries, as JSON) the device manager's only devices. */
	static List<IDevice> plugIn(String... adapters) throws IOException {
		File file = new File(data, "devices.json");
		Files.writeString(file.toPath(), "{'devices':[" + String.join(",", adapters) + "]}");
		System.setProperty("pelnelio.devices", file.getPath());
		DeviceManager.instance().load(file);
		return DeviceManager.instance().getDevices();
	}

	/** A launch context of the device alone, with the test SDK folder as the preferred SDK. */
	static ILaunchContext context(IDevice device) {
		return new ILaunchContext() {
			public IDevice[] getDevices() {
				return new IDevice[] { device };
			}

			public IDevice getRootDevice() {
				return device;
			}

			public ISDKDescriptor getPreferredSdk() {
				return () -> sdk;
			}
		};
	}

	/** Runs the UI event loop until the condition holds; fails after 5 s. */
	static void waitFor(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {});
				display.sleep();
			}
		}
	}

	/** The controls of that type below parent, depth first. */
	static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite composite) {
				found.addAll(find(composite, type));
			}
		}
		return found;
	}
}
