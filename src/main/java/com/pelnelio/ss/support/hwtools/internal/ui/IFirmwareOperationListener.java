package com.pelnelio.ss.support.hwtools.internal.ui;

/**
 * Told on the job's thread when a firmware operation has ended; status is true on success.
 */
interface IFirmwareOperationListener {
	void finished(FirmwareOperation operation, boolean status);
}
