package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.jetty.websocket.PlatformWebSocketServlet;

import org.eclipse.core.runtime.CoreException;

/**
 * Servlet for WebSocket connectivity. Will receive async messages about the state
 * of a detect part job in progress.
 *
 */
public class DetectPartWebSocketServlet extends PlatformWebSocketServlet {

	private static final long serialVersionUID = 4262899739385394910L;

	/**
	 * Default constructor
	 * 
	 * @throws CoreException if operation fails
	 */
	public DetectPartWebSocketServlet() throws CoreException {
		// Each servlet gets its own creator, but sockets go into one static list, so notifyClients
		// reaches all of them.
		super(new DetectPartWebSocketCreator());
	}
}
