/* Stand-in for the IDE platform: a websocket servlet whose sockets come from one creator. */
package com.pelnelio.ss.platform.jetty.websocket;

import java.time.Duration;

import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;

public class PlatformWebSocketServlet extends JettyWebSocketServlet {

	private static final long serialVersionUID = 1L;

	private final transient JettyWebSocketCreator creator;

	public PlatformWebSocketServlet(JettyWebSocketCreator creator) {
		this.creator = creator;
	}

	@Override
	protected void configure(JettyWebSocketServletFactory factory) {
		factory.setCreator(creator);
		// The launcher page keeps its socket open while the IDE runs, often silent for long.
		factory.setIdleTimeout(Duration.ofDays(1));
	}
}
