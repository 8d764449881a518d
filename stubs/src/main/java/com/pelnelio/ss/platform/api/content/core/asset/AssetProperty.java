/* Stand-in for the IDE platform: a descriptor property holding asset URIs of one type. */
package com.pelnelio.ss.platform.api.content.core.asset;

import java.net.URI;
import java.util.function.Function;

public class AssetProperty<D> {

	private final Function<D, URI> reader;

	public AssetProperty(Function<D, URI> reader) {
		this.reader = reader;
	}

	/** The descriptor's assets of this type: empty, never null, when it declares none. */
	public URI[] getAssets(D descriptor) {
		URI uri = descriptor == null ? null : reader.apply(descriptor);
		return uri == null ? new URI[0] : new URI[] { uri };
	}
}
