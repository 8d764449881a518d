/*
 * Runs the adapter install path end to end: HWToolsDeviceStatus asks whether to update, the test
 * answers Yes, and the local 1.4.7.1400 package reaches a simulated adapter. The test checks the
 * single report and the adapter's new version.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import static org.junit.Assert.assertEquals;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class FirmwareOperationJobsTest {

	@Test
	public void installAsksThenUpdatesTheAdapterAndReportsTheOutcome() throws Exception {
		TestHost.reset();
		TestHost.files(TestHost.data, "assets/firmware/S1015B/S1015B_1v4p7b1400.emz");
		IDevice device = TestHost.device("{}");
		HWToolsDeviceStatus status = new HWToolsDeviceStatus(TestHost.context(device));
		status.initStatusInfo();
		status.installFirmware();
		// Queued after the question, so it runs in the question dialog's event loop: answers Yes.
		Display.getDefault().asyncExec(() -> Stream.of(Display.getDefault().getShells())
				.filter(shell -> "Update Board Controller Firmware".equals(shell.getText()))
				.flatMap(shell -> TestHost.find(shell, Button.class).stream()).filter(button -> "&Yes".equals(button.getText()))
				.findFirst().get().notifyListeners(SWT.Selection, null));
		// The update runs as a job, so the test waits for the first report and then expects
		// exactly one: the success message.
		TestHost.waitFor(() -> !TestHost.reports.isEmpty());
		assertEquals(List.of("Board controller update successful. Performing reset."), TestHost.reports);
		// The version read back from the adapter must be that of the uploaded package.
		assertEquals("1.4.7.1400", AdapterUtils.getFirmwareVersionString(device));
	}
}
