/*
 * Stand-in for the IDE platform: the CTune adapter pack functions on the simulated adapters. Output
 * lines: "[DI: 118]", "[Board: 122]", "[Token: 120]" (decimal, "Not set" when absent); a failure
 * prints "[ERROR: <message>]" on stdout and "ERROR: <message>" on stderr and exits with -1.
 */
package com.pelnelio.ss.platform.internal.sim;

import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.api.device.core.IDevice;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public record SimulatedCTuneFunction(FunctionType type) implements IAdapterPackFunction {

	public static final List<String> IDS = List.of("get-ctune", "set-ctune", "autoset-ctune");

	@Override
	public int run(Map<String, Object> args, Consumer<String> stdout, Consumer<String> stderr) {
		try {
			SimulatedAdapter adapter = adapter(args);
			switch (type.id()) {
				case "get-ctune" -> {
					stdout.accept("[DI: " + text(adapter.ctuneDi) + "]");
					stdout.accept("[Board: " + text(adapter.ctuneBoard) + "]");
				}
				case "set-ctune" -> adapter.ctuneToken = value(args.get("value"));
				case "autoset-ctune" -> adapter.ctuneToken = autoValue(adapter);
				default -> throw new IllegalArgumentException("Unknown function " + type.id());
			}
			stdout.accept("[Token: " + text(adapter.ctuneToken) + "]");
			return 0;
		} catch (IllegalArgumentException e) {
			stdout.accept("[ERROR: " + e.getMessage() + "]");
			stderr.accept("ERROR: " + e.getMessage());
			return -1;
		}
	}

	private static SimulatedAdapter adapter(Map<String, Object> args) {
		Object sn = args.get("sn");
		Object addr = args.get("addr");
		for (IDevice device : DeviceManager.instance().getDevices()) {
			SimulatedAdapter adapter = SimulatedDevice.adapter(device);
			if (sn != null ? sn.toString().equals(adapter.serial) : addr != null && addr.toString().equals(adapter.ip)) {
				if (adapter.locked) {
					throw new IllegalArgumentException("The secure part is locked");
				}
				return adapter;
			}
		}
		throw new IllegalArgumentException(sn != null ? "No adapter with serial number " + sn
				: addr != null ? "No adapter with address " + addr : "No adapter given");
	}

	private static String text(Integer value) {
		return value == null ? "Not set" : value.toString();
	}

	private static int value(Object value) {
		try {
			long v = Long.parseLong(String.valueOf(value).trim());
			if (v >= 0 && v <= 0xFFFF) {
				return (int) v;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IllegalArgumentException("Invalid CTune value " + value + ", expected 0 to 65535");
	}

	/** The board value, else the DI value. */
	private static int autoValue(SimulatedAdapter adapter) {
		Integer value = adapter.ctuneBoard != null ? adapter.ctuneBoard : adapter.ctuneDi;
		if (value == null) {
			throw new IllegalArgumentException("No board or DI CTune value to set");
		}
		return value;
	}
}
