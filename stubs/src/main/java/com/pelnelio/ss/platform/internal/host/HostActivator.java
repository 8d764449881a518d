/* Stand-in for the IDE platform: the stand-in bundle's activator; keeps the bundle context. */
package com.pelnelio.ss.platform.internal.host;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class HostActivator implements BundleActivator {

	private static volatile BundleContext context;

	/** Null outside OSGi or when the bundle is stopped. */
	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext bundleContext) {
		context = bundleContext;
	}

	@Override
	public void stop(BundleContext bundleContext) {
		context = null;
	}
}
