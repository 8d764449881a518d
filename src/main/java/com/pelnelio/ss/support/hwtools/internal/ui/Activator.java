package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.rcp.ui.StatusReporterUI;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator that also keeps, per device, whether the firmware update and CTune prompts
 * have been shown or disabled.
 */
public class Activator extends AbstractUIPlugin
{

	//The plug-in ID
	public static final String PLUGIN_ID = "com.pelnelio.ss.support.hwtools.ui"; //$NON-NLS-1$

	//The shared instance
	private static Activator plugin;
	
	private static BundleContext context;
	public static StatusReporterUI reporter;

	static BundleContext getContext() {
		return context;
	}
	
	/**
	 * Both collections are keyed by getUniqueId and live only in static memory, so this prompt
	 * state is lost when the class is unloaded.
	 */
	private static List<String> devicesPromptedForFirmwareUpdate = new ArrayList<>();
	private static Map<String,Boolean> devicesPromptedForCTuneUpdate = new HashMap<>();
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		Activator.context = context;
		// The reporter stays set after stop, unlike plugin and context, which are cleared.
		reporter = new StatusReporterUI(context.getBundle());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		Activator.context = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
	
	
	/**
	 * Return a unique id for the device.  This is the adapter serial number if available, otherwise the adapter ip address.
	 * @param device the device to identify
	 * @return the unique id
	 */
	static String getUniqueId(IDevice device) {
		// The serial number wins whenever it is non-null, even if empty. The IP address is used
		// only when the serial is null, and may itself be null.
		return (device.hardware().adapterSerialNumber() != null) ?
				device.hardware().adapterSerialNumber() : device.hardware().adapterIPAddress();
	}
	
	public static boolean alreadyPrompted(IDevice device) {
		return devicesPromptedForFirmwareUpdate.contains(getUniqueId(device));
	}
	
	public static void prompted(IDevice device) {
		devicesPromptedForFirmwareUpdate.add(getUniqueId(device));
	}
	
	public static boolean isCTunePromptDisabled(IDevice device) {
		Boolean isDisabled = devicesPromptedForCTuneUpdate.get(getUniqueId(device));
		// A device that was never set reads as not disabled.
		return isDisabled == null ? false : isDisabled.booleanValue();
	}
	
	public static void setCTunePromptDisabled(IDevice device, boolean disabled) {
		devicesPromptedForCTuneUpdate.put(getUniqueId(device), disabled);
	}
	
	/**
	 * Returns the image at the given bundle path, registering it in the image registry on first use.
	 */
	public static Image getImage(String path) {
		// Needs the plug-in started, because getDefault() is null before start and after stop.
		// Images are cached under the path string itself.
		Image image = getDefault().getImageRegistry().get(path);
		if (image == null) {
			URL url = FileLocator.find(getDefault().getBundle(), new Path(path), null);
			ImageDescriptor desc = ImageDescriptor.createFromURL(url);
			getDefault().getImageRegistry().put(path, desc);
			image = getDefault().getImageRegistry().get(path);
		}
		return image;
	}
}
