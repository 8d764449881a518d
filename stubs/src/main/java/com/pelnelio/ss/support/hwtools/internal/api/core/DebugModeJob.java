/* Stand-in for the IDE platform: reads, or sets, the debug mode of a simulated adapter. */
package com.pelnelio.ss.support.hwtools.internal.api.core;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.internal.sim.SimulatedAdapter;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DebugModeJob extends Job {

	private final IDevice device;
	private final DebugModeType newMode;
	private volatile DebugModeType currentMode;

	/** Reads the current mode. */
	public DebugModeJob(IDevice device) {
		this(device, null);
	}

	/** Sets the mode. */
	public DebugModeJob(IDevice device, DebugModeType newMode) {
		super(newMode == null ? "Reading the debug mode of " + device.label() : "Setting the debug mode of " + device.label() + " to " + newMode);
		this.device = device;
		this.newMode = newMode;
	}

	/** The mode read or set, null before the job ran or when the adapter does not report one. */
	public DebugModeType getCurrentMode() {
		return currentMode;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		SimulatedAdapter adapter = SimulatedDevice.adapter(device);
		if (newMode != null && !adapter.supportedModes.contains(newMode)) {
			currentMode = adapter.debugMode;
			return Status.error(device.label() + " does not support debug mode " + newMode);
		}
		if (newMode != null) {
			// The adapter takes a moment to switch.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return Status.CANCEL_STATUS;
			}
			adapter.debugMode = newMode;
		}
		currentMode = adapter.debugMode;
		return Status.OK_STATUS;
	}
}
