/* Stand-in for the IDE platform: extra settings a plug-in keeps with each device. */
package com.pelnelio.ss.platform.api.device.core;

import java.io.IOException;
import java.util.Collection;

public interface IDeviceSettingExtension {

	Collection<String> marshall();

	void unmarshall(Collection<String> lines) throws IOException;

	void init(IDevice device);

	boolean containsDefaultValues();
}
