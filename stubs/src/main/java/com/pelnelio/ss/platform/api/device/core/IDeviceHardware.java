/* Stand-in for the IDE platform: what the hardware of a device reports. */
package com.pelnelio.ss.platform.api.device.core;

import com.pelnelio.java.utils.InfoBlock;
import com.pelnelio.ss.platform.api.content.board.core.IBoardDescriptor;
import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;

import java.util.List;

public interface IDeviceHardware {

	/** Null for an Ethernet adapter. */
	String adapterSerialNumber();

	/** Null for a USB adapter. */
	String adapterIPAddress();

	List<IBoardDescriptor> detectedBoards();

	/** Null when no target part is known. */
	IPartDescriptor targetPart();

	List<String> persistentIds();

	/** Null for adapters that are not on USB. */
	InfoBlock inspectionInfo();
}
