/* Stand-in for the IDE platform: the asset properties of boards. */
package com.pelnelio.ss.platform.api.content.board.core;

import com.pelnelio.ss.platform.api.content.core.asset.AssetProperty;
import com.pelnelio.ss.platform.internal.sim.BoardDescriptor;

public final class BoardProperties {

	/** The board's adapter firmware directory. */
	public static final AssetProperty<IBoardDescriptor> ASSET_TYPE_FIRMWARE_DIRECTORY = new AssetProperty<>(
			board -> board instanceof BoardDescriptor b ? b.firmwareAsset() : null);

	private BoardProperties() {
	}
}
