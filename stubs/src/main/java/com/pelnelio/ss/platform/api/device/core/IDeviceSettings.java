/* Stand-in for the IDE platform: the user's settings of one device, kept in the host's data folder. */
package com.pelnelio.ss.platform.api.device.core;

import com.pelnelio.ss.platform.api.content.board.core.IBoardDescriptor;
import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;

public interface IDeviceSettings {

	/** The device's instance of a registered setting extension, or null. */
	IDeviceSettingExtension getExtension(Class<?> type);

	void saveState();

	/** Null resets the target part override. */
	void setTargetPart(IPartDescriptor part);

	void setBoardOverrides(IBoardDescriptor[] boards);
}
