/* Stand-in for the IDE platform: access to the asset service from the UI. */
package com.pelnelio.ss.platform.api.content.ui;

import com.pelnelio.ss.platform.api.content.core.asset.IAssetService;
import com.pelnelio.ss.platform.internal.sim.SimulatedAssetService;

import java.io.File;
import java.net.URI;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;

public final class AssetUtils {

	private static final IAssetService SERVICE = new SimulatedAssetService();

	private AssetUtils() {
	}

	/** The stand-in's shared asset service, whatever the context. */
	public static IAssetService getAssetService(BundleContext context) {
		return SERVICE;
	}

	/**
	 * Downloads the asset and returns its local folder, first asking the user (on the UI thread,
	 * from any thread) when allowConfirm is true. Null when the user declines or the asset is unknown.
	 */
	public static File resolveAssetSynchronously(URI uri, boolean allowConfirm, String confirmMessage) throws Exception {
		IAssetService service = getAssetService(null);
		if (service.getAsset(uri) == null) {
			return null;
		}
		if (allowConfirm) {
			boolean[] ok = new boolean[1];
			Display display = Display.getDefault();
			display.syncExec(() -> ok[0] = MessageDialog.openQuestion(display.getActiveShell(), "Download", confirmMessage));
			if (!ok[0]) {
				return null;
			}
		}
		return service.resolveAsset(uri, true, new NullProgressMonitor());
	}
}
