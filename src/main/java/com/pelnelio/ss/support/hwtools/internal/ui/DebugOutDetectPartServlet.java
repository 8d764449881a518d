package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.support.mcu.api.part.core.DebugOutDetectPartUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A REST servlet that kicks off the detect part job in debug OUT mode for the
 * currently selected device, using the requested debug interface.
 * The job status is reported through DetectPartJobListener, which informs attached
 * websocket clients when the job starts and when it finishes.
 */
public class DebugOutDetectPartServlet extends HttpServlet {

	private static final long serialVersionUID = -2981710155337476212L;
	private static final boolean DEBUG = false;
	
	public static String getContextPath() {
		return "/rest/device/debugoutdetectpart";
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			StringBuilder sb = new StringBuilder();
			String currentLine;
			// Lines are joined without separators, which JSON tolerates since raw newlines only
			// occur as whitespace between tokens.
			while ((currentLine = req.getReader().readLine()) != null) {
				sb.append(currentLine);
			}
			String requestStr = sb.toString();
			Activator.reporter.logInfo("Detect Part Servlet Request: " + requestStr);
			
			JSONObject requestJson = new JSONObject(requestStr);
			// getString throws JSONException when the key is missing, and the catch below turns
			// that into a 400. An empty value is rejected separately.
			String currentDebugInterface = requestJson.getString("currentDebugInterface");
			Activator.reporter.logInfo("currentDebugInterface: " + currentDebugInterface);
			
			if (TextUtils.isEmpty(currentDebugInterface)) {
				resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				resp.getWriter().println("currentDebugInterface id required");
				return;
			}
			// Reset the job status for displaying the job is running	
			DetectPartJobListener.instance().jobStatusChanged(true, Status.OK_STATUS);
			
			// The target is the root device of the current launch context, not a device named in
			// the request.
			IDevice currentSelectedDevice = LaunchContextListener.getCurrentContext().getRootDevice();
			// The HTTP response carries no job result. The outcome reaches websocket clients only
			// through DetectPartJobListener.
			DebugOutDetectPartUtils.detectPart(
				currentSelectedDevice,
				currentDebugInterface,
				// Pass a call-back listener that notifies any web socket clients with the detect part job results
				(IStatus jobStatus) -> {
					DetectPartJobListener.instance().jobStatusChanged(false, jobStatus);
				}
			);
			
			resp.setStatus(HttpServletResponse.SC_OK);
			return;
		} catch(JSONException e) {
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.getWriter().println("Failed to detect the part in debug OUT mode. Bad Request.");
		}
	}
}
