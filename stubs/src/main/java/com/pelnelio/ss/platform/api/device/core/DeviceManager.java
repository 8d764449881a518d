/*
 * Stand-in for the IDE platform: the device manager. Its devices are the simulated adapters of
 * the devices file (HostSettings.devicesFile()), read when it is first used.
 */
package com.pelnelio.ss.platform.api.device.core;

import com.pelnelio.ss.platform.internal.sim.HostSettings;
import com.pelnelio.ss.platform.internal.sim.SimulatedAdapter;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;
import com.pelnelio.ss.platform.internal.sim.SimulatedSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.ILog;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceManager {

	private static DeviceManager instance;

	private final List<IDevice> devices = new CopyOnWriteArrayList<>();
	private final List<IDeviceManagerListener> listeners = new CopyOnWriteArrayList<>();

	public static synchronized DeviceManager instance() {
		if (instance == null) {
			instance = new DeviceManager();
			instance.load(HostSettings.devicesFile());
		}
		return instance;
	}

	/** Replaces the devices with those of a devices file. */
	public void load(File devicesFile) {
		devices.forEach(this::remove);
		try {
			JSONArray list = new JSONObject(Files.readString(devicesFile.toPath())).getJSONArray("devices");
			for (int i = 0; i < list.length(); i++) {
				add(new SimulatedDevice(new SimulatedAdapter(list.getJSONObject(i))));
			}
		} catch (IOException | RuntimeException e) {
			ILog.get().error("Failed to read the devices file " + devicesFile, e);
		}
	}

	public List<IDevice> getDevices() {
		return List.copyOf(devices);
	}

	public void addDeviceManagerListener(IDeviceManagerListener listener) {
		listeners.add(listener);
	}

	public void removeDeviceManagerListener(IDeviceManagerListener listener) {
		listeners.remove(listener);
	}

	/** Null when no device with that persistent id is present. */
	public IDevice findByPersistentId(String persistentId) {
		for (IDevice device : devices) {
			if (device.hardware().persistentIds().contains(persistentId)) {
				return device;
			}
		}
		return null;
	}

	/** Queries the device again and tells the listeners. */
	public void refresh(IDevice device) {
		listeners.forEach(l -> l.deviceUpdate(device));
	}

	public void saveDeviceSetting(IDeviceHardware hardware, IDeviceSettings settings) throws IOException {
		((SimulatedSettings) settings).save();
	}

	/**
	 * The adapter drops off the bus and comes back, as after a firmware upload: the old device is
	 * removed and a new one for the same adapter is added.
	 */
	public IDevice reenumerate(IDevice device) {
		remove(device);
		IDevice replugged = new SimulatedDevice(SimulatedDevice.adapter(device));
		add(replugged);
		return replugged;
	}

	private void add(IDevice device) {
		devices.add(device);
		listeners.forEach(l -> l.deviceAdded(device));
	}

	private void remove(IDevice device) {
		devices.remove(device);
		listeners.forEach(l -> l.deviceRemoved(device));
	}

	/** Tells the listeners that the device view selected a device. */
	public void select(IDevice device, String selectorID) {
		listeners.forEach(l -> l.deviceSelected(device, selectorID));
	}
}
