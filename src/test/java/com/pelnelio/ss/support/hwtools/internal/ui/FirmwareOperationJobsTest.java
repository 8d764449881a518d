package com.pelnelio.ss.support.hwtools.internal.ui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class FirmwareOperationJobsTest {

	private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
	private final IFirmwareOperationListener listener = (operation, status) -> reports.add(operation + " " + status);

	/** Schedules the install chain as HWToolsDeviceStatus.installFirmware does, if it needs updating. */
	private boolean install(IDevice device, File file) {
		FirmwareOperationJob first = FirmwareOperationJobs.INSTANCE.getHandleFailurePowerCycleJob(device, listener);
		if (!first.needsUpdating()) {
			return false;
		}
		first.setNextJob(FirmwareOperationJobs.INSTANCE.getUpdateJob(device, file, listener));
		first.schedule();
		return true;
	}

	@Test
	public void theUpdateFollowsTheFailureHandlingJobAndReportsItsOutcome() throws Exception {
		TestHost.reset();
		TestHost.files(TestHost.data, "fw/S1015B_1v4p7b1400.emz", "fw/S1015B_1v4p8b1500.hex");
		IDevice device = TestHost.device("{}");

		assertTrue(install(device, new File(TestHost.data, "fw/S1015B_1v4p7b1400.emz")));
		assertEquals("UPDATE true", reports.poll(10, SECONDS));
		assertEquals("1.4.7.1400", AdapterUtils.getFirmwareVersionString(device));

		// A file that is not an adapter package fails the update; the adapter keeps its version.
		assertTrue(install(device, new File(TestHost.data, "fw/S1015B_1v4p8b1500.hex")));
		assertEquals("UPDATE false", reports.poll(10, SECONDS));
		assertEquals("1.4.7.1400", AdapterUtils.getFirmwareVersionString(device));

		// A probe that is not a hardware tools adapter needs no update: nothing runs.
		assertFalse(install(TestHost.device("{'hwtools':false}"), new File(TestHost.data, "fw/S1015B_1v4p7b1400.emz")));
		assertEquals(null, reports.poll(1, SECONDS));
	}
}
