/* Stand-in for the IDE platform: the board controller (debug adapter) of a simulated kit. */
package com.pelnelio.ss.support.hwtools.internal.api.core;

import com.pelnelio.java.utils.api.IObjectConsumer;
import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.internal.sim.SimulatedAdapter;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Version;

public final class AdapterUtils {

	/** Debug mode changes run one at a time. */
	private static final ISchedulingRule DEBUG_MODE_RULE = new ISchedulingRule() {
		@Override
		public boolean contains(ISchedulingRule rule) {
			return rule == this;
		}

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			return rule == this;
		}
	};

	public static class DebugModeInfo {
		public DebugModeType currentDebugMode;
		public Collection<DebugModeType> supportedDebugModes;
	}

	private AdapterUtils() {
	}

	/** Null when the version is unknown or not a version. */
	public static Version getFirmwareVersion(IDevice device) {
		String version = getFirmwareVersionString(device);
		try {
			return version == null ? null : Version.parseVersion(version);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String getFirmwareVersionString(IDevice device) {
		return SimulatedDevice.adapter(device).firmwareVersion;
	}

	public static boolean isHWToolsAdapter(IDevice device) {
		return SimulatedDevice.adapter(device).hwtools;
	}

	public static boolean isJlinkAdapter(IDevice device) {
		return SimulatedDevice.adapter(device).jlink;
	}

	/**
	 * Flashes an adapter firmware package (the caller began the monitor with 100 units): the adapter
	 * takes the version in the file name, then re-enumerates.
	 */
	public static IStatus upload(IDevice device, IPath file, IProgressMonitor monitor) throws InterruptedException {
		Version version;
		try {
			version = CoreFirmwareUtils.getAdapterFirmwareFileVersion(file.lastSegment());
		} catch (CoreException e) {
			return e.getStatus();
		}
		if (!"emz".equalsIgnoreCase(file.getFileExtension()) || !file.toFile().isFile()) {
			return Status.error("Not an adapter firmware package: " + file);
		}
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			monitor.worked(20);
		}
		SimulatedDevice.adapter(device).firmwareVersion = version.toString();
		DeviceManager.instance().reenumerate(device);
		return Status.OK_STATUS;
	}

	/** Always false: the info is read on another thread and handed to the consumer there. */
	public static boolean getDebugModeInfoAsync(IDevice device, IObjectConsumer<DebugModeInfo> consumer) {
		SimulatedAdapter adapter = SimulatedDevice.adapter(device);
		Thread reader = new Thread(() -> {
			DebugModeInfo info = new DebugModeInfo();
			info.currentDebugMode = adapter.debugMode;
			info.supportedDebugModes = List.copyOf(adapter.supportedModes);
			consumer.accept(info);
		}, "debug-mode-info");
		reader.setDaemon(true);
		reader.start();
		return false;
	}

	public static void scheduleDebugModeJob(Job job) {
		job.setRule(DEBUG_MODE_RULE);
		job.schedule();
	}
}
