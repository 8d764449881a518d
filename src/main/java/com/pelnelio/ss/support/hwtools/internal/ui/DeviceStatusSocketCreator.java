/*
 * Creates WebSocket endpoints for device-status clients and keeps every open one in a static list
 * shared by all instances. Sockets are added when created and removed when closed, so
 * notifyClients pushes a JSON string only to sockets still connected.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.jersey.StudioWebSocketAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;

public class DeviceStatusSocketCreator implements JettyWebSocketCreator {

	/**
	 * It is a synchronized list. Single adds and removes lock on their own, but any iteration must
	 * hold the list's lock, as notifyClients does.
	 */
	private static List<StudioWebSocketAdapter> connectedSockets = Collections.synchronizedList(new ArrayList<StudioWebSocketAdapter>());

	/**
	 * Public, as Jetty requires of an endpoint class.
	 */
	public static class DeviceStatusWebSocketAdapter extends StudioWebSocketAdapter {

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			// Runs on close so later notifications skip this socket.
			connectedSockets.remove(this);
		}
	}

	@Override
	public Object createWebSocket(JettyServerUpgradeRequest req, JettyServerUpgradeResponse resp) {
		LaunchContextListener.instance(); //just to ensure that this is started
		StudioWebSocketAdapter ws = new DeviceStatusWebSocketAdapter();
		connectedSockets.add(ws);
		return ws;
	}


	/**
	 * Holds the class lock and then the list lock while sending. The list lock stops sockets from
	 * being created or closed mid-send from changing the list.
	 */
	public synchronized static void  notifyClients(String jsonStr) {
		synchronized(connectedSockets) {
			DeviceServletUtils.notifyClients(connectedSockets, jsonStr);
		}
	}

}
