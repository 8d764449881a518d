/*
 * Checks how FirmwareUtils reads versions from firmware file names and decides whether a device's
 * firmware is older than the adapter firmware file under the board's asset folder. Each test
 * starts from fresh TestHost folders.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.pelnelio.ss.platform.api.device.core.IDevice;

import org.eclipse.core.runtime.CoreException;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Version;

public class FirmwareUtilsTest {

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	@Test
	public void parsesTheSecureFirmwareVersionFromItsFileName() throws Exception {
		// The "1v3p64b34" part maps to 1.3.64 with qualifier "34"; a name without it throws.
		assertEquals(new Version(1, 3, 64, "34"), FirmwareUtils.getSEFirmwareFileVersion("SI7032_CPC_1v3p64b34.hex"));
		assertThrows(CoreException.class, () -> FirmwareUtils.getSEFirmwareFileVersion("SI7032_CPC.hex"));
	}

	@Test
	public void comparesBuildNumbersAsNumbers() throws Exception {
		// As strings "999" sorts after "1000"; the update must still be found.
		TestHost.files(TestHost.data, "assets/firmware/S1015B/S1015B_1v4p6b1000.emz");
		// Overrides the default 1.4.6.1300, so build 999 is older than file build 1000.
		IDevice device = TestHost.device("{'firmwareVersion':'1.4.6.999'}");
		assertTrue(FirmwareUtils.firmwareUpdateAvailable(device));
		// An equal build, 1000 against 1000, offers no update.
		assertFalse(FirmwareUtils.firmwareUpdateAvailable(TestHost.device("{'firmwareVersion':'1.4.6.1000'}")));
	}

}
