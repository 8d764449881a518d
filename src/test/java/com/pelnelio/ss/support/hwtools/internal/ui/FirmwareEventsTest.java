/*
 * Sends events straight to UpdateFirmwareHandler and uses the local firmware folder to tell
 * whether it downloaded. The S1015B asset is fetched only for the UpdateFirmware topic, with a
 * device and download set to true.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.Event;

public class FirmwareEventsTest {

	private File local;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		local = new File(TestHost.data, "assets/firmware/S1015B");
		// Build 1400 is only in the asset store, so the local folder appearing shows that a
		// download happened.
		TestHost.files(TestHost.assets, "firmware/S1015B/S1015B_1v4p7b1400.emz");
	}

	private static void post(String topic, Map<String, ?> properties) {
		new UpdateFirmwareHandler().handleEvent(new Event(topic, properties));
	}

	@Test
	public void updateFirmwareDownloadsTheMissingAsset() throws Exception {
		post("UpdateFirmware", Map.of("device", TestHost.device("{}"), "download", true));
		// The file is checked right after handleEvent with no wait, so the download must finish
		// inside the call.
		assertTrue(new File(local, "S1015B_1v4p7b1400.emz").isFile());
		// The queued UI step needs the workbench: run it here, its error recorded by the test reporter.
		while (Display.getDefault().readAndDispatch()) {
		}
	}

	@Test
	public void doesNothingWithoutDownloadOrDeviceOrOnOtherTopics() throws Exception {
		// Download false, a string in place of a device and a subtopic must each leave the folder
		// uncreated.
		post("UpdateFirmware", Map.of("device", TestHost.device("{}"), "download", false));
		post("UpdateFirmware", Map.of("device", "kit", "download", true));
		post("UpdateFirmware/Other", Map.of("device", TestHost.device("{}"), "download", true));
		assertFalse(local.exists());
	}
}
