package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs one firmware operation on an adapter. On success the next job, if set, is scheduled.
 */
class FirmwareOperationJob extends Job {

	private final IDevice device;
	private final FirmwareOperation operation;
	private final File firmwareFile;
	private final IFirmwareOperationListener listener;
	private FirmwareOperationJob nextJob;

	FirmwareOperationJob(IDevice device, FirmwareOperation operation, File firmwareFile, IFirmwareOperationListener listener) {
		super("Firmware operation (" + operation.name() + ")");
		this.device = device;
		this.operation = operation;
		this.firmwareFile = firmwareFile;
		this.listener = listener;
	}

	/**
	 * True when the device is an adapter this plug-in can flash.
	 */
	boolean needsUpdating() {
		return AdapterUtils.isHWToolsAdapter(device);
	}

	void setNextJob(FirmwareOperationJob nextJob) {
		this.nextJob = nextJob;
	}

	/**
	 * UPDATE uploads the package and reports the result. POWER_CYCLE runs nothing and reports
	 * nothing: the platform has no call that power-cycles or recovers an adapter.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		IStatus status = Status.OK_STATUS;
		if (operation == FirmwareOperation.UPDATE) {
			monitor.beginTask("Copying " + firmwareFile + " to " + device.label(), 100);
			try {
				status = AdapterUtils.upload(device, new Path(firmwareFile.getAbsolutePath()), monitor);
			} catch (Exception e) {
				status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Firmware upload failed", e);
			}
			monitor.done();
			listener.finished(operation, status.isOK());
		}
		if (status.isOK() && nextJob != null) {
			nextJob.schedule();
		}
		return status;
	}
}
