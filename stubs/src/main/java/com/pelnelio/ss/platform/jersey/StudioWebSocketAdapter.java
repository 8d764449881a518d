/* Stand-in for the IDE platform: the base of the websocket endpoints (Jetty 12 listener API). */
package com.pelnelio.ss.platform.jersey;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

public class StudioWebSocketAdapter extends Session.Listener.AbstractAutoDemanding {

	@Override
	public void onWebSocketOpen(Session session) {
		super.onWebSocketOpen(session);
		onWebSocketConnect(session);
	}

	/** Called once the socket is open; getSession() is set. */
	public void onWebSocketConnect(Session session) {
	}

	/** Sends a text message and waits until it is written. */
	public synchronized void sendString(String text) throws IOException {
		Session session = getSession();
		if (session == null) {
			throw new IOException("The websocket is not connected");
		}
		try {
			Callback.Completable.with(c -> session.sendText(text, c)).get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while sending");
		} catch (ExecutionException e) {
			throw e.getCause() instanceof IOException io ? io : new IOException(e.getCause());
		}
	}

	public boolean isConnected() {
		return isOpen();
	}
}
