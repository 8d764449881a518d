package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.jersey.StudioWebSocketAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Web socket which sends messages and updates to the client browser.
 *
 */
public class DetectPartWebSocketCreator implements JettyWebSocketCreator {

	/**
	 * Static, so every creator and servlet shares this one client list.
	 */
	private static List<StudioWebSocketAdapter> connectedSockets = Collections.synchronizedList(new ArrayList<StudioWebSocketAdapter>());
	
	private static final String NAME_SPACE = "/device/detectpartwebsocket";

	public class HWToolsWebSocketAdapter extends StudioWebSocketAdapter {

		@Override
		public void onWebSocketError(Throwable cause) {
			Activator.reporter.logError("WebSocket error: ", cause);
			super.onWebSocketError(cause);
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			connectedSockets.remove(this);
		}

		/**
		 * Send initial status message to client as a JSON string.
		 */
		@Override
		public void onWebSocketConnect(Session sess) {
			// Super runs first so the session exists before the initial status is sent.
			super.onWebSocketConnect(sess);
			try {
				// A new client gets the current job state without waiting for the next update.
				String status = DetectPartJobListener.instance().getCurrentJobStatusJsonStr();
				sendString(status);
			} catch (IOException e) {
				Activator.reporter.logError("Failed to send webSocket message", e);
			}
		}
	}

	@Override
	public Object createWebSocket(JettyServerUpgradeRequest request, 
								  JettyServerUpgradeResponse response) {
		// The result is discarded; the call only obtains the listener before the first socket
		// exists.
		DetectPartJobListener.instance();
		StudioWebSocketAdapter ws = new HWToolsWebSocketAdapter();
		connectedSockets.add(ws);
		return ws;
	}
	
	/**
	 * Web socket context
	 * 
	 * @return the context path of this web socket
	 */
	public static String getContextPath() {
		// Resolves to /ws/device/detectpartwebsocket.
		return "/ws" + NAME_SPACE;
	}
	
	/**
	 * Notify all connected browser clients with the message. Message can be
	 * in any format.
	 * 
	 * @param message	message to be sent to the clients
	 */
	public static synchronized void  notifyClients(String message) {
		// make sure only one thread at a time
		synchronized (connectedSockets) {
			// Iterating a synchronized list requires holding its lock; otherwise a socket added by
			// createWebSocket mid-loop can throw ConcurrentModificationException.
			DeviceServletUtils.notifyClients(connectedSockets, message);
		}
	}

}
