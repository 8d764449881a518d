/*
 * Stand-in for the IDE platform: a device's settings. They are saved as lines in
 * <data folder>/device-settings/<serial or address>.txt: "targetPart=<id>" and, for each setting
 * extension registered at com.pelnelio.ss.platform.standin.deviceSettingExtensions,
 * "<extension class>=<line>" for each line of its marshall().
 */
package com.pelnelio.ss.platform.internal.sim;

import com.pelnelio.ss.platform.api.content.board.core.IBoardDescriptor;
import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;
import com.pelnelio.ss.platform.api.device.core.IDeviceSettingExtension;
import com.pelnelio.ss.platform.api.device.core.IDeviceSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;

public class SimulatedSettings implements IDeviceSettings {

	public static final String EXTENSION_POINT = "com.pelnelio.ss.platform.standin.deviceSettingExtensions";

	private final SimulatedDevice device;
	private volatile IPartDescriptor targetPart;
	private volatile IBoardDescriptor[] boardOverrides = new IBoardDescriptor[0];
	private final Map<String, IDeviceSettingExtension> extensions = new LinkedHashMap<>();

	SimulatedSettings(SimulatedDevice device) {
		this.device = device;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry != null) {
			for (IConfigurationElement e : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
				try {
					IDeviceSettingExtension extension = (IDeviceSettingExtension) e.createExecutableExtension("class");
					extension.init(device);
					extensions.put(extension.getClass().getName(), extension);
				} catch (CoreException ex) {
					ILog.get().log(ex.getStatus());
				}
			}
		}
		load();
	}

	private File file() {
		return new File(HostSettings.dataFolder(), "device-settings/" + device.adapter.uniqueId() + ".txt");
	}

	private void load() {
		if (!file().isFile()) {
			return;
		}
		Map<String, List<String>> lines = new LinkedHashMap<>();
		try {
			for (String line : Files.readAllLines(file().toPath())) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					lines.computeIfAbsent(line.substring(0, eq), k -> new ArrayList<>()).add(line.substring(eq + 1));
				}
			}
			for (String id : lines.getOrDefault("targetPart", List.of())) {
				targetPart = partById(id);
			}
			for (Map.Entry<String, IDeviceSettingExtension> e : extensions.entrySet()) {
				e.getValue().unmarshall(lines.getOrDefault(e.getKey(), List.of()));
			}
		} catch (IOException e) {
			ILog.get().error("Failed to read " + file(), e);
		}
	}

	private IPartDescriptor partById(String id) {
		for (PartDescriptor part : new PartDescriptor[] { device.adapter.targetPart, device.adapter.externalPart }) {
			if (part != null && part.id().equals(id)) {
				return part;
			}
		}
		return new PartDescriptor(id, null);
	}

	@Override
	public IDeviceSettingExtension getExtension(Class<?> type) {
		return extensions.get(type.getName());
	}

	@Override
	public void saveState() {
		try {
			save();
		} catch (IOException e) {
			ILog.get().error("Failed to save " + file(), e);
		}
	}

	public synchronized void save() throws IOException {
		List<String> lines = new ArrayList<>();
		if (targetPart != null) {
			lines.add("targetPart=" + targetPart.getId());
		}
		extensions.forEach((name, extension) -> extension.marshall().forEach(line -> lines.add(name + "=" + line)));
		Files.createDirectories(file().getParentFile().toPath());
		Files.write(file().toPath(), lines);
	}

	@Override
	public void setTargetPart(IPartDescriptor part) {
		targetPart = part;
	}

	/** The target part override, or null. */
	IPartDescriptor targetPart() {
		return targetPart;
	}

	@Override
	public void setBoardOverrides(IBoardDescriptor[] boards) {
		boardOverrides = boards;
	}

	IBoardDescriptor[] boardOverrides() {
		return boardOverrides;
	}
}
