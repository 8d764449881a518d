/* Stand-in for the IDE platform: the asset store (remote folders, downloaded into local ones). */
package com.pelnelio.ss.platform.api.content.core.asset;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IAssetService {

	/** Null when the URI names no asset. */
	IAsset getAsset(URI uri);

	/** Whether the asset has been downloaded; false for null. */
	boolean existsLocally(IAsset asset);

	/** Whether the remote copy holds a file the local copy lacks (with checkRemote false, only a missing local copy counts). */
	boolean isAssetUpdateNeeded(IAsset asset, boolean checkRemote, IProgressMonitor monitor);

	/** Downloads the assets, blocking until done. */
	void resolveAssets(Collection<IAsset> assets, IProgressMonitor monitor) throws IOException;

	/** The local folder of the asset, downloading it first when download is true; null when it is not local. */
	File resolveAsset(URI uri, boolean download, IProgressMonitor monitor) throws IOException;
}
