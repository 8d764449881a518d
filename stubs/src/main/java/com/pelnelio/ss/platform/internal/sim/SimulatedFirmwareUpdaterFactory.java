/* Stand-in for the IDE platform: adapts a simulated device to the updater of its secure element or Wi-Fi module. */
package com.pelnelio.ss.platform.internal.sim;

import com.pelnelio.ss.support.mcu.api.part.core.secure.IFirmwareUpdater;

import org.eclipse.core.runtime.IAdapterFactory;

public class SimulatedFirmwareUpdaterFactory implements IAdapterFactory {

	@Override
	public <T> T getAdapter(Object adaptable, Class<T> adapterType) {
		if (adapterType != IFirmwareUpdater.class || !(adaptable instanceof SimulatedDevice device)) {
			return null;
		}
		if (device.adapter.hasSecureElement) {
			return adapterType.cast(new SimulatedDciFirmwareUpdater());
		}
		return device.adapter.hasWifi ? adapterType.cast(new SimulatedWifiFirmwareUpdater()) : null;
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { IFirmwareUpdater.class };
	}
}
