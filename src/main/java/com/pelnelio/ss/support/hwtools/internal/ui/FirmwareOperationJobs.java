package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;

import java.io.File;

/**
 * Creates the jobs of an adapter firmware install: the failure-handling job first, the update as
 * its successor.
 */
enum FirmwareOperationJobs {
	INSTANCE;

	FirmwareOperationJob getHandleFailurePowerCycleJob(IDevice device, IFirmwareOperationListener listener) {
		return new FirmwareOperationJob(device, FirmwareOperation.POWER_CYCLE, null, listener);
	}

	FirmwareOperationJob getUpdateJob(IDevice device, File firmwareFile, IFirmwareOperationListener listener) {
		return new FirmwareOperationJob(device, FirmwareOperation.UPDATE, firmwareFile, listener);
	}
}
