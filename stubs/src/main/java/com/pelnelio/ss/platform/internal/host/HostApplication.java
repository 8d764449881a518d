/*
 * Stand-in for the IDE platform: the host application. Starts the Jetty server, then runs the
 * workbench with one window showing the device view; stops the server at exit.
 */
package com.pelnelio.ss.platform.internal.host;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class HostApplication implements IApplication {

	public static final String PERSPECTIVE_ID = "com.pelnelio.ss.platform.standin.perspective";

	/** The one perspective: the device view alone. */
	public static class Perspective implements IPerspectiveFactory {
		@Override
		public void createInitialLayout(IPageLayout layout) {
			layout.setEditorAreaVisible(false);
			layout.addView(DeviceView.ID, IPageLayout.LEFT, 0.95f, layout.getEditorArea());
		}
	}

	@Override
	public Object start(IApplicationContext appContext) throws Exception {
		// Every start opens the same layout: the saved window model is dropped.
		if (Platform.getInstanceLocation() != null && Platform.getInstanceLocation().getURL() != null) {
			new File(Platform.getInstanceLocation().getURL().getFile(), ".metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi").delete();
		}
		Display display = PlatformUI.createDisplay();
		JettyServer server = new JettyServer();
		try {
			server.start();
			int code = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				@Override
				public String getInitialWindowPerspectiveId() {
					return PERSPECTIVE_ID;
				}

				@Override
				public void postStartup() {
					logContributions();
				}

				@Override
				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
						@Override
						public void preWindowOpen() {
							configurer.setInitialSize(new Point(1100, 800));
							configurer.setTitle("IDE host (stand-in)");
						}
					};
				}
			});
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			server.stop();
			display.dispose();
		}
	}

	/** Logs the state of the hosted plug-ins and what they registered with the host. */
	private static void logContributions() {
		BundleContext context = HostActivator.getContext();
		StringBuilder log = new StringBuilder("Hosted plug-ins:");
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getSymbolicName().startsWith("com.pelnelio.ss.support")) {
				log.append("\n  bundle ").append(bundle.getSymbolicName()).append(bundle.getState() == Bundle.ACTIVE ? " ACTIVE" : " not active");
			}
		}
		for (String point : new String[] { "org.eclipse.core.runtime.adapters", "com.pelnelio.ss.platform.standin.deviceConfigurators",
				"com.pelnelio.ss.platform.standin.deviceSettingExtensions", "com.pelnelio.ss.platform.standin.servlets" }) {
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(point)) {
				if (e.getContributor().getName().startsWith("com.pelnelio")) log.append("\n  ").append(point).append(": ").append(e.getAttribute("class"));
			}
		}
		try {
			for (ServiceReference<EventHandler> ref : context.getServiceReferences(EventHandler.class, null)) {
				if (ref.getBundle().getSymbolicName().startsWith("com.pelnelio.ss.support")) {
					log.append("\n  event handler for ").append(Arrays.toString((String[]) ref.getProperty(EventConstants.EVENT_TOPIC)));
				}
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		ILog.get().info(log.toString());
	}

	@Override
	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			workbench.getDisplay().syncExec(() -> workbench.close());
		}
	}
}
