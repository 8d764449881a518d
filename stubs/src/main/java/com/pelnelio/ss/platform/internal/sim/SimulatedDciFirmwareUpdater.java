/* Stand-in for the IDE platform: updates the secure element firmware (.hex) of a simulated adapter. */
package com.pelnelio.ss.platform.internal.sim;

import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.support.hwtools.internal.api.core.CoreFirmwareUtils;
import com.pelnelio.ss.support.mcu.api.part.core.secure.IFirmwareUpdater;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SimulatedDciFirmwareUpdater implements IFirmwareUpdater {

	/** The firmware's version, null when the device has none. */
	protected String version(SimulatedAdapter adapter) {
		return adapter.seVersion;
	}

	/** Whether the version was read since the adapter was plugged in. */
	protected boolean isRead(SimulatedAdapter adapter) {
		return adapter.seVersionRead;
	}

	/** Records the version (null: keep it) as read from the device. */
	protected void read(SimulatedAdapter adapter, String version) {
		if (version != null) {
			adapter.seVersion = version;
		}
		adapter.seVersionRead = true;
	}

	protected String extension() {
		return "hex";
	}

	@Override
	public String getFirmwareVersion(IDevice device, int index, boolean cachedOnly) {
		SimulatedAdapter adapter = SimulatedDevice.adapter(device);
		return !cachedOnly || isRead(adapter) ? getFirmwareVersion(device, index) : null;
	}

	@Override
	public String getFirmwareVersion(IDevice device, int index) {
		SimulatedAdapter adapter = SimulatedDevice.adapter(device);
		read(adapter, null);
		return version(adapter);
	}

	@Override
	public IStatus updateFirmware(IDevice device, int index, IPath file, IProgressMonitor monitor) {
		String version;
		try {
			version = CoreFirmwareUtils.getAdapterFirmwareFileVersion(file.lastSegment()).toString();
		} catch (CoreException e) {
			return e.getStatus();
		}
		if (!extension().equalsIgnoreCase(file.getFileExtension()) || !file.toFile().isFile()) {
			return Status.error("Not a ." + extension() + " firmware file: " + file);
		}
		monitor.subTask("Flashing " + file.lastSegment());
		read(SimulatedDevice.adapter(device), version);
		DeviceManager.instance().reenumerate(device);
		return null;
	}
}
