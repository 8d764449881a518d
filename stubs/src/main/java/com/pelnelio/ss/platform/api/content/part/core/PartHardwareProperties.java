/* Stand-in for the IDE platform: the asset properties of parts. */
package com.pelnelio.ss.platform.api.content.part.core;

import com.pelnelio.ss.platform.api.content.core.asset.AssetProperty;
import com.pelnelio.ss.platform.internal.sim.PartDescriptor;

public final class PartHardwareProperties {

	/** The part's secure firmware directory. */
	public static final AssetProperty<IPartDescriptor> ASSET_TYPE_FIRMWARE_DIRECTORY = new AssetProperty<>(
			part -> part instanceof PartDescriptor p ? p.secureFirmwareAsset() : null);

	private PartHardwareProperties() {
	}
}
