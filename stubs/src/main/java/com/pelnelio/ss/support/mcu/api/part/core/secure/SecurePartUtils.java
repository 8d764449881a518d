/* Stand-in for the IDE platform: secure (lockable) parts of the simulated adapters. */
package com.pelnelio.ss.support.mcu.api.part.core.secure;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.internal.sim.SimulatedAdapter;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;
import com.pelnelio.ss.support.mcu.api.cryptoprofile.core.CryptoProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

/**
 * Reads lock and background-command flags from the adapter's fields; unlock clears the lock only
 * once ensureCryptoProfile has stored that adapter's profile and no permanent lock is set.
 */
public final class SecurePartUtils {

	/** One profile per adapter; it outlives re-enumeration. */
	private static final Map<SimulatedAdapter, CryptoProfile> PROFILES = new ConcurrentHashMap<>();

	private SecurePartUtils() {
	}

	public static boolean allowBackgroundCommands(IDevice device) {
		return SimulatedDevice.adapter(device).allowBackgroundCommands;
	}

	public static boolean isLocked(IDevice device) throws CoreException {
		return SimulatedDevice.adapter(device).locked;
	}

	public static CryptoProfile ensureCryptoProfile(IDevice device) {
		return PROFILES.computeIfAbsent(SimulatedDevice.adapter(device), adapter -> new CryptoProfile());
	}

	/** Needs the device's crypto profile (ensureCryptoProfile); a part locked for good refuses. */
	public static void unlock(IDevice device) throws CoreException {
		SimulatedAdapter adapter = SimulatedDevice.adapter(device);
		if (!PROFILES.containsKey(adapter)) {
			throw new CoreException(Status.error("No crypto profile to unlock " + device.label()));
		}
		if (adapter.permanentLock) {
			throw new CoreException(Status.error("The secure part of " + device.label() + " is locked for good"));
		}
		adapter.locked = false;
	}
}
