package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.platform.jersey.StudioWebSocketAdapter;

import java.io.IOException;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;

/**
 * Utility methods for device servlet operations
 *
 */
public class DeviceServletUtils {

	// utility class
	private DeviceServletUtils() {}
	
	/**
	 * Notifies all clients in the list with the message provided.
	 * 
	 * @param connectedSockets	list of web sockets
	 * @param message			message to be sent via the web socket
	 */
	public static void notifyClients(List<StudioWebSocketAdapter> connectedSockets, String message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}
		// Callers passing a synchronized list must hold its lock across this loop.
		for (StudioWebSocketAdapter webSocket : connectedSockets) {
			// Disconnected sockets stay in the list and are skipped.
			if (webSocket.isConnected()) {
				Session sess = webSocket.getSession();
				if (sess != null) {
					try {
						webSocket.sendString(message);
					} catch (IOException e) {
						// A failed send is only logged; the remaining clients still get the
						// message.
						Activator.reporter.logError("Failed to send webSocket message", e);
					}
				}
			}
		}
	}
}
