/*
 * Singleton that keeps the latest detect-part job state, a running flag and a result status, in
 * static fields. Every change made through jobStatusChanged is turned into a JSON object and
 * pushed at once to the websocket clients. A null status is reported as not running and not OK.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.descriptor.core.manager.SingletonAccessor;

import org.eclipse.core.runtime.IStatus;
import org.json.JSONObject;

public class DetectPartJobListener {
	private static final boolean DEBUG = false;
	
	private static final String NULL_STATUS_ERROR_MESSAGE = "ERROR: Detect part job status is unknown.";
	
	private static IStatus currentJobResultStatus = null;
	private static boolean isRunning;
	/**
	 * The holder class creates the instance the first time instance() is called, and its monitor
	 * guards the static fields.
	 */
	private static class SingletonHolder {
		private static final DetectPartJobListener INSTANCE = new DetectPartJobListener();
	}

	@SingletonAccessor
	public static DetectPartJobListener instance() {
		return SingletonHolder.INSTANCE;
	}

	DetectPartJobListener() {
	}

	public static IStatus getCurrentJobStatus() {
		synchronized(SingletonHolder.INSTANCE) {
			return currentJobResultStatus;
		}
	}
	
	public synchronized void jobStatusChanged(boolean isRunningUpdate, IStatus newJobResultStatus) {
		synchronized(SingletonHolder.INSTANCE) {
			isRunning = isRunningUpdate;
			currentJobResultStatus = newJobResultStatus;
		}
		// The notification is sent while the method still holds the instance lock, so the JSON
		// sent matches the state just stored.
		notifyJobStatus();
	}

	private void notifyJobStatus() {
		synchronized(SingletonHolder.INSTANCE) {
			String status = getCurrentJobStatusJsonStr();
			DetectPartWebSocketCreator.notifyClients(status);
		}
	}
	
	/**
	 * Takes the same lock as jobStatusChanged, so the running flag and the result match.
	 */
	public synchronized String getCurrentJobStatusJsonStr() {
		JSONObject json = buildStatusJson(isRunning, currentJobResultStatus);
		return json.toString();
	}
	
	private JSONObject buildStatusJson(boolean isCurrentlyRunning, IStatus jobResultStatus) {
		JSONObject statusJson = new JSONObject();
		// A null status overrides the running flag and reports failure with a fixed message.
		if (jobResultStatus != null) {
			statusJson.put("isRunning", isCurrentlyRunning);
			statusJson.put("resultIsOk", jobResultStatus.isOK());
			statusJson.put("message", jobResultStatus.getMessage());
		} else {
			statusJson.put("isRunning", false);
			statusJson.put("resultIsOk", false);
			statusJson.put("message", NULL_STATUS_ERROR_MESSAGE);
		}
		
		return statusJson;
	}
}
