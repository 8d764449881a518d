/*
 * A servlet that serves device-status WebSocket connections by passing a new
 * DeviceStatusSocketCreator to the platform's WebSocket servlet base.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.jetty.websocket.PlatformWebSocketServlet;

import org.eclipse.core.runtime.CoreException;

public class DeviceStatusWebSocket extends PlatformWebSocketServlet {

	private static final long serialVersionUID = -3669773351255317558L;

	public DeviceStatusWebSocket() throws CoreException {
		super(new DeviceStatusSocketCreator());
	}

}
