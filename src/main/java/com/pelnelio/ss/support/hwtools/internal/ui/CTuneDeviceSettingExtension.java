package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.device.core.IDeviceSettingExtension;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Extension that adds CTUNE settings to the DeviceSettings object 
 * so CTune status can be persisted.
 */
public class CTuneDeviceSettingExtension implements IDeviceSettingExtension {

	private static final String CTUNE_DONT_ASK = "dont-ask";
	private static final String SEPARATOR = ":";
	
	/**
	 * null means never set, which is distinct from false. marshall then writes nothing and
	 * containsDefaultValues returns true.
	 */
	private Boolean cTuneDontAsk = null;

	/**
	 * Sets whether user is asked to save CTune value to device when a value update occurs on the
	 * CTune adjust dialog box
	 * @param dontAsk 
	 */
	public void setDontAskWriteCTune(boolean dontAsk) {
		this.cTuneDontAsk = dontAsk;
	}

	public Boolean getDontAskWriteCTune() {
		return this.cTuneDontAsk;
	}

	/**
	 * Return a collection of lines representing the CTune settings to persist.
	 * 
	 * @return Collection<String> of lines or empty collection if no CTune data is set.
	 */
	public Collection<String> marshall() {
		List<String> values = new ArrayList<>();

		if (cTuneDontAsk != null) {
			// The stored line has the form "dont-ask:true".
			values.add(CTUNE_DONT_ASK + SEPARATOR + cTuneDontAsk.toString());
		}
		return values;
	}

	/**
	 * Populate this object from output stored in the device settings file
	 * 
	 * @param input Collection of String lines
	 */
	public void unmarshall(Collection<String> input) throws IOException {
		
		for (String line:input) {
			if (line.startsWith(CTUNE_DONT_ASK)) {
				// Takes the text after the first ':', e.g. "dont-ask:true" gives "true".
				// parseBoolean turns anything but a case-insensitive "true" into false, and the
				// last matching line wins.
				String val = line.split(SEPARATOR)[1];
				cTuneDontAsk = Boolean.parseBoolean(val);
			}
		}
	}

	public void init(IDevice device) {
	}

	public boolean containsDefaultValues() {
		// Only default values while no CTune setting has been stored
		if (cTuneDontAsk  == null) 
			return true;
		return false;
	}
	
}
