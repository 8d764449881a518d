/* Stand-in for the IDE platform: the adapter packs, here the CTune functions of hardware-tools adapters. */
package com.pelnelio.ss.platform.api.apack.core.model;

import com.pelnelio.ss.platform.api.device.core.DeviceFilter;
import com.pelnelio.ss.platform.internal.sim.SimulatedCTuneFunction;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;

import java.util.List;

public final class AdapterPackManager {

	private static final AdapterPackManager INSTANCE = new AdapterPackManager();

	private AdapterPackManager() {
	}

	public static AdapterPackManager instance() {
		return INSTANCE;
	}

	/** The functions of that type for the filter's device; empty, never null, when none applies. */
	public List<IAdapterPackFunction> findManagedFunctions(FunctionType type, DeviceFilter filter) {
		if (filter.device() == null || !SimulatedDevice.adapter(filter.device()).hwtools || !SimulatedCTuneFunction.IDS.contains(type.id())) {
			return List.of();
		}
		return List.of(new SimulatedCTuneFunction(type));
	}
}
