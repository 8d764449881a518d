/*
 * Stand-in for the IDE platform: one enumeration of a simulated adapter. After a firmware upload
 * the adapter re-enumerates as a new SimulatedDevice over the same SimulatedAdapter.
 */
package com.pelnelio.ss.platform.internal.sim;

import com.pelnelio.java.utils.InfoBlock;
import com.pelnelio.ss.platform.api.content.board.core.IBoardDescriptor;
import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.device.core.IDeviceHardware;
import com.pelnelio.ss.platform.api.device.core.IDeviceSettings;

import java.util.List;

public class SimulatedDevice implements IDevice, IDeviceHardware {

	public final SimulatedAdapter adapter;
	private final SimulatedSettings settings;

	public SimulatedDevice(SimulatedAdapter adapter) {
		this.adapter = adapter;
		this.settings = new SimulatedSettings(this);
	}

	/** The simulated adapter behind a device of this stand-in. */
	public static SimulatedAdapter adapter(IDevice device) {
		return ((SimulatedDevice) device).adapter;
	}

	@Override
	public IDeviceHardware hardware() {
		return this;
	}

	@Override
	public SimulatedSettings settings() {
		return settings;
	}

	@Override
	public String label() {
		return adapter.label;
	}

	@Override
	public String adapterSerialNumber() {
		return adapter.serial;
	}

	@Override
	public String adapterIPAddress() {
		return adapter.ip;
	}

	@Override
	public List<IBoardDescriptor> detectedBoards() {
		if (settings.boardOverrides().length > 0) {
			return List.of(settings.boardOverrides());
		}
		return adapter.board == null ? List.of() : List.of(adapter.board);
	}

	@Override
	public IPartDescriptor targetPart() {
		IPartDescriptor part = settings.targetPart();
		return part != null ? part : adapter.targetPart;
	}

	@Override
	public List<String> persistentIds() {
		return adapter.persistentIds;
	}

	@Override
	public InfoBlock inspectionInfo() {
		if (!"usb".equals(adapter.connection)) {
			return null;
		}
		return new InfoBlock(key -> switch (key) {
			case "debugMode" -> adapter.debugMode == null ? null : adapter.debugMode.toString();
			case "adapterLabel" -> adapter.adapterLabel;
			default -> null;
		});
	}

	@Override
	public String toString() {
		return adapter.label;
	}
}
