/* Stand-in for the IDE platform: updates the firmware of a device's secure element or Wi-Fi module (an adapter of IDevice). */
package com.pelnelio.ss.support.mcu.api.part.core.secure;

import com.pelnelio.ss.platform.api.device.core.IDevice;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface IFirmwareUpdater {

	/** With cachedOnly, the version read before without asking the device, else null. */
	String getFirmwareVersion(IDevice device, int index, boolean cachedOnly);

	/** Asks the device (blocking); null when unknown. */
	String getFirmwareVersion(IDevice device, int index);

	/** Flashes the file; null on success. The device re-enumerates afterwards. */
	IStatus updateFirmware(IDevice device, int index, IPath file, IProgressMonitor monitor) throws InvocationTargetException, InterruptedException;
}
