/* Stand-in for the IDE platform: asset URI helpers. */
package com.pelnelio.ss.platform.api.content.core.asset;

import java.net.URI;

public final class AssetUtilities {

	private AssetUtilities() {
	}

	/** True for a managed asset URI, "asset:/<path>". */
	public static boolean isAssetURI(URI uri) {
		return uri != null && "asset".equals(uri.getScheme()) && uri.getPath() != null && uri.getPath().length() > 1;
	}
}
