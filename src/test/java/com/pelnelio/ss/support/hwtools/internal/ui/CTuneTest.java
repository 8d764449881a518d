/*
 * Checks the CTune pieces against simulated adapters: CTuneAPackJob reading values and reacting to
 * an interrupt, the argument maps CTuneArgs builds for each connection type, saving the don't-ask
 * preference, and when CTuneConfigurator is usable or shows its firmware warning. getCTune runs a
 * read job synchronously by scheduling it and then joining it, so every assertion sees a finished
 * job.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.api.device.core.IDevice;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.Test;

public class CTuneTest {

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	private static CTuneAPackJob getCTune(IDevice device) throws InterruptedException {
		CTuneAPackJob job = new CTuneAPackJob(CTuneArgs.GET_TYPE, device, CTuneArgs.makeArguments(device), true);
		job.schedule();
		job.join();
		return job;
	}

	@Test
	public void readsTheCTuneValuesOfTheAdapter() throws Exception {
		// Values are given as numbers and read back as decimal strings, for example board 122
		// reads as "122"; the second adapter sets board only.
		List<IDevice> devices = TestHost.plugIn("{'serial':'1','ctune':{'board':122,'di':118,'token':120}}", "{'serial':'2','ctune':{'board':121}}");
		CTuneAPackJob job = getCTune(devices.get(0));
		// errorStr is passed as the assertion message, so a failure shows the job's own error
		// text.
		assertFalse(job.errorStr(), job.hasError());
		assertEquals("120", job.getCTuneMfgToken());
		assertEquals("122", job.getCTuneBoardValue());
		assertEquals("118", job.getCTuneDIValue());
		// "Not set" leaves a value null.
		job = getCTune(devices.get(1));
		assertNull(job.getCTuneMfgToken());
		assertEquals("121", job.getCTuneBoardValue());
		assertNull(job.getCTuneDIValue());
	}

	@Test(timeout = 10000)
	public void anInterruptEndsTheWaitForTheAdapterPack() throws Exception {
		IDevice device = TestHost.plugIn("{'serial':'1','ctune':{'board':122}}").get(0);
		CTuneAPackJob job = new CTuneAPackJob(CTuneArgs.GET_TYPE, device, CTuneArgs.makeArguments(device), true);
		// The adapter pack looks the adapter up through the device manager, so it waits while this
		// thread holds it.
		synchronized (DeviceManager.class) {
			// The interrupt is raised before run, and run is called directly on this thread rather
			// than scheduled, so both the flag and the held lock apply to the job's wait; the
			// 10000 ms timeout fails the test if that wait ignores the interrupt.
			Thread.currentThread().interrupt();
			job.run(new NullProgressMonitor());
			// Thread.interrupted both reads and clears the flag, so the job must leave the
			// interrupt set and the thread leaves the test uninterrupted.
			assertTrue(Thread.interrupted());
		}
	}

	@Test
	public void passesTheSerialForUsbAndTheAddressForEthernet() {
		// A USB device gives its serial under "sn", plus "value" when one is passed; Ethernet
		// gives only "addr" from its ip; a serial connection is rejected with
		// IllegalArgumentException.
		assertEquals(Map.of("sn", "440000001", "value", 7L), CTuneArgs.makeArguments(TestHost.device("{}"), 7L));
		assertEquals(Map.of("addr", "127.0.0.1"), CTuneArgs.makeArguments(TestHost.device("{'connection':'ethernet','ip':'127.0.0.1'}")));
		assertThrows(IllegalArgumentException.class, () -> CTuneArgs.makeArguments(TestHost.device("{'connection':'serial'}")));
	}

	@Test
	public void savesAndRestoresDontAsk() throws Exception {
		CTuneDeviceSettingExtension ext = new CTuneDeviceSettingExtension();
		assertTrue(ext.containsDefaultValues());
		// Defaults marshall to an empty list, and the single entry written after setting don't-ask
		// is enough for unmarshall to restore the flag.
		assertTrue(ext.marshall().isEmpty());
		ext.setDontAskWriteCTune(true);
		assertEquals(List.of("dont-ask:true"), ext.marshall());
		CTuneDeviceSettingExtension restored = new CTuneDeviceSettingExtension();
		restored.unmarshall(ext.marshall());
		assertEquals(Boolean.TRUE, restored.getDontAskWriteCTune());
		assertFalse(restored.containsDefaultValues());
	}

	@Test
	public void isUsableOnKitFirmwareWithACompatiblePart() {
		CTuneConfigurator configurator = new CTuneConfigurator();
		String efr = "'targetPart':{'id':'mcu.arm.efr32.mg21.efr32mg21a010f1024im32'}";
		// Usable needs a compatible EFR32 target part; a non-EFR part, no part, a board whose
		// firmware asset is S1015C, or a null device all make it unusable.
		assertTrue(configurator.isUsable(TestHost.device("{" + efr + "}")));
		assertFalse(configurator.isUsable(TestHost.device("{'targetPart':{'id':'mcu.arm.stm32.f4'}}")));
		assertFalse(configurator.isUsable(TestHost.device("{}")));
		assertFalse(configurator.isUsable(TestHost.device("{" + efr + ",'board':{'id':'b','firmwareAsset':'asset:/firmware/S1015C'}}")));
		assertFalse(configurator.isUsable(null));
	}

	@Test
	public void showsTheFirmwareWarningOnlyBelowTheMinimum() {
		for (String version : new String[] { "1.4.9.1610", "1.3.2.700" }) {
			// As the device configuration dialog joins the tab: init, then fillUI into the tab's control.
			Shell shell = new Shell(Display.getDefault());
			CTuneConfigurator configurator = new CTuneConfigurator();
			configurator.init(c -> {}, TestHost.device("{'firmwareVersion':'" + version + "'}"));
			configurator.fillUI(shell);
			Button update = TestHost.find(shell, Button.class).stream().filter(b -> "Update Firmware".equals(b.getText())).findFirst().get();
			// Visibility needs both the button's and its parent's flag, since a hidden parent
			// hides the button; the version is the message so a failure names it.
			assertEquals(version, version.equals("1.3.2.700"), update.getVisible() && update.getParent().getVisible());
			shell.dispose();
		}
	}
}
