/*
 * Stand-in for the IDE platform: the asset store. The remote copy of "asset:/<path>" is the folder
 * HostSettings.assetsFolder()/<path>, the local copy <data folder>/assets/<path>; downloading
 * copies the remote folder's files into the local one.
 */
package com.pelnelio.ss.platform.internal.sim;

import com.pelnelio.ss.platform.api.content.core.asset.AssetUtilities;
import com.pelnelio.ss.platform.api.content.core.asset.IAsset;
import com.pelnelio.ss.platform.api.content.core.asset.IAssetService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class SimulatedAssetService implements IAssetService {

	private record Asset(URI uri, String path) implements IAsset {

		File remote() {
			return new File(HostSettings.assetsFolder(), path);
		}

		File local() {
			return new File(HostSettings.dataFolder(), "assets/" + path);
		}
	}

	@Override
	public IAsset getAsset(URI uri) {
		if (!AssetUtilities.isAssetURI(uri)) {
			return null;
		}
		Asset asset = new Asset(uri, uri.getPath().substring(1));
		return asset.remote().isDirectory() || asset.local().isDirectory() ? asset : null;
	}

	@Override
	public boolean existsLocally(IAsset asset) {
		return asset instanceof Asset a && a.local().isDirectory();
	}

	@Override
	public boolean isAssetUpdateNeeded(IAsset asset, boolean checkRemote, IProgressMonitor monitor) {
		if (!(asset instanceof Asset a) || !a.remote().isDirectory()) {
			return false;
		}
		String[] remote = checkRemote ? a.remote().list() : new String[0];
		return !existsLocally(a) || List.of(remote).stream().anyMatch(name -> !new File(a.local(), name).exists());
	}

	@Override
	public void resolveAssets(Collection<IAsset> assets, IProgressMonitor monitor) throws IOException {
		SubMonitor sub = SubMonitor.convert(monitor, "Downloading assets", assets.size());
		for (IAsset asset : assets) {
			Asset a = (Asset) asset;
			File[] files = a.remote().listFiles(File::isFile);
			if (files == null) {
				throw new IOException("Asset " + a.uri() + " is not available");
			}
			Files.createDirectories(a.local().toPath());
			for (File file : files) {
				Files.copy(file.toPath(), new File(a.local(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			sub.worked(1);
		}
	}

	@Override
	public File resolveAsset(URI uri, boolean download, IProgressMonitor monitor) throws IOException {
		Asset asset = (Asset) getAsset(uri);
		if (asset == null) {
			return null;
		}
		if (download && isAssetUpdateNeeded(asset, true, monitor)) {
			resolveAssets(List.of(asset), monitor);
		}
		return asset.local().isDirectory() ? asset.local() : null;
	}
}
