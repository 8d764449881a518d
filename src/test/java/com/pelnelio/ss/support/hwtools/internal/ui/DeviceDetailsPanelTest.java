/*
 * Checks the device details panel that the adapter manager supplies for a hardware-tools device,
 * and that DeviceStatusAdapterFactory gives HWToolsDeviceStatusInfo only for such a device asked
 * for IDeviceDetailsUI. The panel test reads every child's text in order, four controls per row,
 * right after init and again after the background reads have filled in.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.launcher.ui.IDeviceDetailsUI;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.Test;

public class DeviceDetailsPanelTest {

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	@Test
	public void showsTheDeviceWithItsFirmwareLinks() throws Exception {
		// The local package's build 1352 is newer than the device's 1.4.6.1300, which is what
		// brings up the Install link, with the changelog beside it.
		TestHost.files(TestHost.data, "assets/firmware/S1015B/S1015B_1v4p6b1352.emz", "assets/firmware/S1015B/changelog.txt");
		IDevice device = TestHost.device("{'secureElement':{'version':'1.2.9'}}");
		IDeviceDetailsUI ui = (IDeviceDetailsUI) Platform.getAdapterManager().loadAdapter(device, IDeviceDetailsUI.class.getName());
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite panel = ui.createComposite(shell);
			ui.init(device);
			// Twelve controls in three rows of four: label, value, action and a last column; debug
			// mode and secure version start as "Retrieving...".
			assertEquals(List.of("Debug Mode:", "Retrieving...", "<a>Change</a>", "",
					"Adapter Firmware Version:", "1.4.6.1300", "Updated adapter firmware available.  <a>Install</a>", "<a>(changelog)</a>",
					"Secure Firmware Version:", "Retrieving...", "", ""), texts(panel));
			// The debug mode and the secure firmware version arrive on other threads.
			TestHost.waitFor(() -> !texts(panel).contains("Retrieving..."));
			List<String> texts = texts(panel);
			// Index 1 is the debug mode value, 9 the secure version and 10 the secure firmware
			// row's note that no directory is set.
			assertEquals(List.of("MCU", "1.2.9", "No secure firmware directory specified."), List.of(texts.get(1), texts.get(9), texts.get(10)));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void givesThePanelOnlyForHardwareToolsDevices() {
		DeviceStatusAdapterFactory factory = new DeviceStatusAdapterFactory();
		IDevice device = TestHost.device("{}");
		assertTrue(factory.getAdapter(device, IDeviceDetailsUI.class) instanceof HWToolsDeviceStatusInfo);
		// A non-device adaptable, another adapter type and a device flagged as not hardware-tools
		// all get null.
		assertNull(factory.getAdapter("not a device", IDeviceDetailsUI.class));
		assertNull(factory.getAdapter(device, Object.class));
		assertNull(factory.getAdapter(TestHost.device("{'hwtools':false}"), IDeviceDetailsUI.class));
	}

	private static List<String> texts(Composite panel) {
		List<String> texts = new ArrayList<>();
		for (Control c : panel.getChildren()) {
			// Every child must be a Link or a Label; any other control fails the cast.
			texts.add(c instanceof Link link ? link.getText() : ((Label) c).getText());
		}
		return texts;
	}
}
