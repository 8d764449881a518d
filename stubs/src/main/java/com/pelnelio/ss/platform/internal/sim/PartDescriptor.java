/* Stand-in for the IDE platform: a part with its secure firmware directory asset. */
package com.pelnelio.ss.platform.internal.sim;

import com.pelnelio.ss.platform.api.content.part.core.IPartDescriptor;

import java.net.URI;

public record PartDescriptor(String id, URI secureFirmwareAsset) implements IPartDescriptor {

	@Override
	public String getId() {
		return id;
	}
}
