/* Stand-in for the IDE platform: detects the external target part of a kit in debug OUT mode. */
package com.pelnelio.ss.support.mcu.api.part.core;

import com.pelnelio.java.utils.api.IObjectConsumer;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.internal.sim.PartDescriptor;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class DebugOutDetectPartUtils {

	private DebugOutDetectPartUtils() {
	}

	/**
	 * Detects, in a job, the part attached to the kit's debug OUT connector through the given debug
	 * interface and makes it the device's target part. The callback gets the outcome once, on the
	 * job's thread.
	 */
	public static void detectPart(IDevice device, String debugInterface, IObjectConsumer<IStatus> callback) {
		Job job = Job.create("Detecting the part on " + device.label(), monitor -> {
			IStatus status;
			PartDescriptor part = SimulatedDevice.adapter(device).externalPart;
			if (!MCUUtils.isInDebutOutMode(device)) {
				status = Status.error(device.label() + " is not in debug OUT mode");
			} else if (part == null) {
				status = Status.error("No target found on " + device.label() + " through " + debugInterface);
			} else {
				device.settings().setTargetPart(part);
				device.settings().saveState();
				status = new Status(IStatus.OK, DebugOutDetectPartUtils.class, "Detected " + part.getId() + " through " + debugInterface);
			}
			callback.accept(status);
			// The outcome goes to the callback; the job itself did its work.
			return Status.OK_STATUS;
		});
		job.setSystem(true);
		job.schedule();
	}
}
