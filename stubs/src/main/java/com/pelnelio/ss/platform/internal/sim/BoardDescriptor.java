/* Stand-in for the IDE platform: a board with its adapter firmware directory asset. */
package com.pelnelio.ss.platform.internal.sim;

import com.pelnelio.ss.platform.api.content.board.core.IBoardDescriptor;

import java.net.URI;

public record BoardDescriptor(String id, URI firmwareAsset) implements IBoardDescriptor {

	@Override
	public String getId() {
		return id;
	}
}
