package com.pelnelio.ss.support.hwtools.internal.ui;

/**
 * The operations a {@link FirmwareOperationJob} runs and reports.
 */
enum FirmwareOperation {
	UPDATE, POWER_CYCLE
}
