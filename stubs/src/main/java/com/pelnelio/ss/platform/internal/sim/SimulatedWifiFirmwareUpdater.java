/* Stand-in for the IDE platform: updates the Wi-Fi module firmware (.rps) of a simulated adapter. */
package com.pelnelio.ss.platform.internal.sim;

public class SimulatedWifiFirmwareUpdater extends SimulatedDciFirmwareUpdater {

	@Override
	protected String version(SimulatedAdapter adapter) {
		return adapter.wifiVersion;
	}

	@Override
	protected boolean isRead(SimulatedAdapter adapter) {
		return adapter.wifiVersionRead;
	}

	@Override
	protected void read(SimulatedAdapter adapter, String version) {
		if (version != null) {
			adapter.wifiVersion = version;
		}
		adapter.wifiVersionRead = true;
	}

	@Override
	protected String extension() {
		return "rps";
	}
}
