/*
 * Handles device-status actions posted as JSON by a web page. It reads one line of the request
 * body and checks its contextHash against the hash of the current launch context. It then
 * dispatches the eventId to a method of the current HWToolsDeviceStatus. The context, the device
 * status and the shell come from static lookups behind protected getters. Every reply has a JSON
 * content type. A context mismatch, an empty eventId or an unknown eventId gets a 400 with a plain
 * message, and anything else gets a 200.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;
import com.pelnelio.ss.platform.api.rcp.ui.SWTUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;

public class DeviceStatusServlet extends HttpServlet {

	private static final long serialVersionUID = 3476976462021868693L;

	public DeviceStatusServlet() {
		// Called only for its side effect, with the result discarded, before any request reaches
		// the static getters that read from the listener.
		LaunchContextListener.instance();
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("application/json");

		// Only the first line of the body is parsed, so the whole JSON message must arrive on a
		// single line.
		String line = req.getReader().readLine();
		JSONObject deviceStatusMessage = new JSONObject(line);
		// org.json's getString and getInt throw JSONException when the key is missing or has the
		// wrong type, so both eventId and contextHash must be present.
		String eventId = deviceStatusMessage.getString("eventId");
		int contextHash = deviceStatusMessage.getInt("contextHash");
		ILaunchContext currentContext = getCurrentContext();
		// This check runs before the eventId check, so a page still holding the hash of an earlier
		// context is rejected even when its eventId is empty.
		if(currentContext == null || contextHash != currentContext.hashCode()) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.getWriter().println("request context not matching current context");
			return;
		}
		if(TextUtils.isEmpty(eventId)) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.getWriter().println("eventId required");
			return;
		}

		JSONObject deviceStatus = deviceStatusMessage.optJSONObject("deviceStatus");
		// The value is -1 when deviceStatus or its providerIndex is absent. The se-* cases then
		// skip the call, yet the request still ends with 200.
		int providerIndex = deviceStatus == null ? -1 : deviceStatus.optInt("providerIndex", -1);

		HWToolsDeviceStatus hwToolsDeviceStatus = getHwToolsDeviceStatus();
		// With no device status available, no action runs and even an unknown eventId gets 200.
		if(hwToolsDeviceStatus != null) {
			final String msg = "Invalid eventId: " + eventId;
			switch(eventId) {
			case "se-show-changelog" :
				if(providerIndex >= 0 ) {
					hwToolsDeviceStatus.extraShowChangeLog(providerIndex);
				}
				break;
			case "se-update-firmware" :
				if(providerIndex >= 0) {
					hwToolsDeviceStatus.extraUpdateFirmware(providerIndex);
				}
				break;
			case "se-default" :
				if(providerIndex >= 0) {
					hwToolsDeviceStatus.extraDefault(providerIndex);
				}
				break;
			case "se-no-firmware" :
				if(providerIndex >= 0) {
					hwToolsDeviceStatus.extraNoFirmware(providerIndex);
				}
				break;
			case "se-version-unknown" :
				if(providerIndex >= 0) {
					hwToolsDeviceStatus.extraVersionUnknown(providerIndex);
				}
				break;
			case "show-changelog" :
				hwToolsDeviceStatus.showChangeLog();
				break;
			case "download-firmware" :
				hwToolsDeviceStatus.downloadFirmware();
				break;
			case "install-firmware" :
				hwToolsDeviceStatus.installFirmware();
				break;
			case "launch-adapter-config" :
				// A missing tabLabel and an empty tabLabel both lead to an empty string being
				// passed.
				String tabLabel = deviceStatus == null ? null : deviceStatus.optString("tabLabel", null);
				if(TextUtils.isEmpty(tabLabel))
					hwToolsDeviceStatus.launchAdapterConfig(getActiveShell(), "");
				else
					hwToolsDeviceStatus.launchAdapterConfig(getActiveShell(), tabLabel);
				break;
			// An unknown eventId returns here, so the 200 below is never set for it.
			default :
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				resp.getWriter().println(msg);
				return;
			}
		}
		resp.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * These protected getters wrap static calls, so a subclass can override them to supply its own
	 * shell, device status or context.
	 */
	protected Shell getActiveShell() {
		return SWTUtils.getActiveShell();
	}

	protected HWToolsDeviceStatus getHwToolsDeviceStatus() {
		return LaunchContextListener.getHwToolsDeviceStatus();
	}

	protected ILaunchContext getCurrentContext() {
		return LaunchContextListener.getCurrentContext();
	}

}
