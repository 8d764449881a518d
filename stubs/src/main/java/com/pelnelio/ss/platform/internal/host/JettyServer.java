/*
 * Stand-in for the IDE platform: the embedded Jetty server on 127.0.0.1:HostSettings.port(),
 * serving the servlets contributed at com.pelnelio.ss.platform.standin.servlets.
 */
package com.pelnelio.ss.platform.internal.host;

import com.pelnelio.ss.platform.internal.sim.HostSettings;

import jakarta.servlet.Servlet;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

public class JettyServer {

	public static final String EXTENSION_POINT = "com.pelnelio.ss.platform.standin.servlets";

	private Server server;

	public void start() throws Exception {
		// Jetty finds its services (websocket extensions) through the context class loader.
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		ClassLoader loader = JettyServer.class.getClassLoader();
		thread.setContextClassLoader(loader);
		try {
			String base = "http://127.0.0.1:" + HostSettings.port();
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			connector.setPort(HostSettings.port());
			server.addConnector(connector);
			ServletContextHandler context = new ServletContextHandler("/");
			context.setClassLoader(loader);
			JettyWebSocketServletContainerInitializer.configure(context, null);
			server.setHandler(context);
			StringBuilder paths = new StringBuilder();
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
				String path = e.getAttribute("path");
				try {
					ServletHolder holder = new ServletHolder((Servlet) e.createExecutableExtension("class"));
					holder.setInitOrder(1);
					context.addServlet(holder, path);
					paths.append("\n  ").append(base).append(path).append("  ").append(e.getAttribute("class"));
				} catch (Exception ex) {
					ILog.get().error("Failed to create the servlet for " + path, ex);
				}
			}
			server.start();
			System.out.println("Jetty listening on " + base + paths);
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}
}
