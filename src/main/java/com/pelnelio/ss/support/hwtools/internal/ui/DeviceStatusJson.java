package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.java.utils.TextUtils;
import com.pelnelio.ss.platform.api.device.core.DeviceUtils;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.support.hwtools.internal.ui.internationalization.Messages;
import com.pelnelio.ss.support.mcu.api.part.core.MCUUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON representation of the Device Statuses supported by the Device Manager UI
 *
 */
public class DeviceStatusJson {
	public static final String TOPIC_DEVICE_STATUS = "topic_device_status_refresh"; //$NON-NLS-1$
	
	/*------------------------------------------------------------
	 * JSON key and value definitions that is used by the UI
	 *------------------------------------------------------------*/
	public static final String REFRESH = "device_status_refresh"; //$NON-NLS-1$
	public static final String EVENT_ID = "eventId"; //$NON-NLS-1$
	public static final String EVENT_LABEL = "eventLabel"; //$NON-NLS-1$
	public static final String EVENT_CONTEXT = "context"; //$NON-NLS-1$
	public static final String VERSION_LABEL = "label"; //$NON-NLS-1$
	
	public static final String DOWNLOAD_FIRMWARE = "download-firmware"; //$NON-NLS-1$
	public static final String INSTALL_FIRMWARE = "install-firmware"; //$NON-NLS-1$
	public static final String SHOW_CHANGELOG = "show-changelog"; //$NON-NLS-1$
	public static final String LAUNCH_ADAPTER_CONFIG = "launch-adapter-config"; //$NON-NLS-1$
	public static final String SE_DEFAULT = "se-default"; //$NON-NLS-1$
	public static final String SE_NO_FIRMWARE = "se-no-firmware"; //$NON-NLS-1$
	public static final String SE_UPDATE_FIRMWARE = "se-update-firmware"; //$NON-NLS-1$
	public static final String SE_SHOW_CHANGELOG = "se-show-changelog"; //$NON-NLS-1$
	public static final String SE_VERSION_UNKNOWN = "se-version-unknown"; //$NON-NLS-1$

	public static final String DEBUG_MODE_OFF = "OFF"; 		 //$NON-NLS-1$
	public static final String DEBUG_MODE_MCU = "MCU";		 //$NON-NLS-1$
	public static final String DEBUG_MODE_IN =  "IN";  		 //$NON-NLS-1$
	public static final String DEBUG_MODE_OUT = "OUT"; 		 //$NON-NLS-1$
	public static final String DEBUG_MODE_UNKNOWN = "Unknown"; //$NON-NLS-1$
	
	public static final String MESSAGE_TYPE_NORMAL = "normal"; //$NON-NLS-1$
	public static final String MESSAGE_TYPE_ERROR = "error";   //$NON-NLS-1$
	public static final String MESSAGE_TYPE_SUCCESS = "success"; //$NON-NLS-1$

	public static final String EVENT_LATEST = "Latest"; //$NON-NLS-1$
	public static final String EVENT_DOWNLOAD = "Download"; //$NON-NLS-1$
	public static final String EVENT_LOADING = "Loading..."; //$NON-NLS-1$
	public static final String EVENT_UPDATE = "Update"; //$NON-NLS-1$
	public static final String EVENT_UPDATE_TO = "Update to "; //$NON-NLS-1$
	public static final String EVENT_NOT_SPECIFIED = "No FW dir specified"; //$NON-NLS-1$
	public static final String EVENT_NOT_AVAILABLE = "Not available"; //$NON-NLS-1$
	public static final String EVENT_READ_FIRMWARE = "Read FW Version"; //$NON-NLS-1$
	public static final String EVENT_READ_FIRMWARE_AGAIN = "Reading FW version failed. Click to try again."; //$NON-NLS-1$
	/**
	 * Ordered by firmware index: element 0 for SE_FIRMWARE_INDEX and element 1 for
	 * WIFI_FIRMWARE_INDEX. getNoFirmwareLabel maps larger indexes to the last element.
	 */
	protected static final String[] EVENT_FW_NOT_AVAILABLE = new String[] {"No SE FW updates available, SE FW updates come from the preferred SDK", //$NON-NLS-1$
				"No FW updates available, FW updates come from the preferred SDK"}; //$NON-NLS-1$
	
	/*------------------------------------------------------------
	 * Private data members 
	 *------------------------------------------------------------*/
	private IDevice  device;
	/**
	 * debugMode and versionLabel both start as "Unknown". getStatusRowsJson leaves out the mode and
	 * adapter firmware rows while the mode keeps this value.
	 */
	private String   debugMode = DEBUG_MODE_UNKNOWN;
	private String   adapterLabel = "J-Link"; //$NON-NLS-1$

	private String   versionLabel = DEBUG_MODE_UNKNOWN;
	private String   updateToVersion;
	private boolean  isLocalFirmwareDir;
	private File     changeLog;

	/**
	 * These flags describe the adapter firmware. Each firmware index keeps its own copies in
	 * FirmwareVersionInfo.
	 */
	private AtomicBoolean firmwareLoading = new AtomicBoolean(false);
	private AtomicBoolean firmwareLoadFailed = new AtomicBoolean(false);
	/**
	 * Starts true, so a dir counts as specified until it is set otherwise.
	 */
	private AtomicBoolean isFirmwareDirSpecified = new AtomicBoolean(true);
	private List<FirmwareVersionInfo> fwVersionInfo = new ArrayList<FirmwareVersionInfo>();

	/**
	 * These values are the keys into fwVersionInfo. They also choose between the SE and Wi-Fi
	 * texts in EVENT_FW_NOT_AVAILABLE and in the Messages hints.
	 */
	public static final int SE_FIRMWARE_INDEX = 0;
	public static final int WIFI_FIRMWARE_INDEX = 1;


	/*------------------------------------------------------------
	 * Wrapper class to hold firmware version specific information 
	 *------------------------------------------------------------*/
	private static class FirmwareVersionInfo {
		/**
		 * Per-firmware state held at one list position. index is fixed at creation and is used for
		 * the row id and to choose SE or Wi-Fi texts.
		 */
		private int index;
		private String versionLabel;
		private String versionValue;
		private boolean isLocalFirmwareDir;
		private File changeLog;

		FirmwareVersionInfo(int index){
			this.index = index;
		}

		private AtomicBoolean fwUnknown = new AtomicBoolean(false);
		private String firmwareAssetUri;
		private String updateToVersion;
		private String versionMismatch;
		private String versionMatch;
		private AtomicBoolean firmwareLoading = new AtomicBoolean(false);
		private AtomicBoolean firmwareLoadFailed = new AtomicBoolean(false);
		private AtomicBoolean isFirmwareDirSpecified = new AtomicBoolean(true);
		private AtomicBoolean readVersionFailed = new AtomicBoolean(false);

	}

	public IDevice getDevice() {return device;}
	public void setDevice(IDevice device) {this.device = device;}

	public String getDebugMode() {return debugMode;}

	/**
	 * set the current debug mode of the device 
	 * 
	 * @param debugMode the debug mode; a blank value or "null" resets it to DEBUG_MODE_UNKNOWN
	 */
	public void setDebugMode(String debugMode) {
		// Whitespace is stripped, and the literal text "null" in any case counts as no value. For
		// example, " NULL " resets the mode to DEBUG_MODE_UNKNOWN.
		if (TextUtils.hasContent(debugMode) && !debugMode.strip().equalsIgnoreCase("null")) { //$NON-NLS-1$
			this.debugMode = debugMode.strip(); 
		}
		else {
			this.debugMode = DEBUG_MODE_UNKNOWN;
		}
	}

	public String getAdapterLabel() {return adapterLabel;}
	public void setAdapterLabel(String adapterLabel) {
		// Unlike setDebugMode, a blank or "null" label is ignored and the previous label is kept,
		// which is "J-Link" by default.
		if (TextUtils.hasContent(adapterLabel) && !adapterLabel.strip().equalsIgnoreCase("null")) { //$NON-NLS-1$
			this.adapterLabel = adapterLabel.strip();
		}
	}

	public String getVersionLabel() {return versionLabel;}
	public void setVersionLabel(String versionLabel) {this.versionLabel = versionLabel;}

	public String getUpdateToVersion() {return updateToVersion;}
	public void setUpdateToVersion(String updateToVersion) {this.updateToVersion = updateToVersion;}

	public boolean isLocalFirmwareDir() {return isLocalFirmwareDir;}

	//Helper method to get the FW version information for a specific device index.
	private FirmwareVersionInfo getFirmwareVersionInfo(int index, boolean create) {
		// Returns the entry at position index, or null when index is at or past the end of the
		// list and create is false. A negative index makes the list throw
		// IndexOutOfBoundsException.
		FirmwareVersionInfo fi = null;
		if (index < fwVersionInfo.size()) {
			fi = fwVersionInfo.get(index);
		}
		// Missing entries up to index are appended, so a created entry's index is the requested
		// one. An entry created on the way has no version value and gets no row.
		while (create && index >= fwVersionInfo.size()) {
			fi = new FirmwareVersionInfo(fwVersionInfo.size());
			fwVersionInfo.add(fi);
		}
		return fi;
	}
	
	//Use this method to set a flag to indicate if the firmware dir is a local firmware dir.
	public void setLocalFirmwareDir(boolean isLocalFirmwareDir) {this.isLocalFirmwareDir = isLocalFirmwareDir;}
	public File getChangeLog() {return changeLog;}
	public void setChangeLog(File changeLog) {this.changeLog = changeLog;}

	/* Methods to set version information for a given firmware index (SE or Wi-Fi) */
	private String getFwVersionLabel(FirmwareVersionInfo fi, String dflt) {
		if (fi == null || fi.versionLabel == null) return dflt;
		return fi.versionLabel;
	}
	public String getFwVersionLabel(int index) {
		return getFwVersionLabel(getFirmwareVersionInfo(index, false), ""); //$NON-NLS-1$
	}
	private void setFwVersionLabel(FirmwareVersionInfo fi, String versionLabel){
		fi.versionLabel = versionLabel;
	}
	public void setFwVersionLabel(int index, String versionLabel) {
		setFwVersionLabel(getFirmwareVersionInfo(index, true), versionLabel);
	}

	private String getFwVersionValue(FirmwareVersionInfo fi, String dflt) {
		if (fi == null || fi.versionValue == null) return dflt;
		return fi.versionValue;
	}
	public String getFwVersionValue(int index) {
		return getFwVersionValue(getFirmwareVersionInfo(index,  false), ""); //$NON-NLS-1$
	}
	private void setFwVersionValue(FirmwareVersionInfo fi, String versionValue) {
		fi.versionValue = versionValue;
	}
	public void setFwVersionValue(int index, String versionValue) {
		setFwVersionValue(getFirmwareVersionInfo(index, true), versionValue);
	}

	private String getFwUpdateToVersion(FirmwareVersionInfo fi, String dflt) {
		if (fi == null || fi.updateToVersion == null) return dflt;
		return fi.updateToVersion;
	}
	public String getFwUpdateToVersion(int index) {
		// Defaults to null here, unlike the label and value getters, which default to an empty
		// string. Null means no update is known.
		return getFwUpdateToVersion(getFirmwareVersionInfo(index,  false), null);
	}
	private void setFwUpdateToVersion(FirmwareVersionInfo fi, String updateToVersion) {
		fi.updateToVersion = updateToVersion;
	}
	public void setFwUpdateToVersion(int index, String updateToVersion) {
		setFwUpdateToVersion(getFirmwareVersionInfo(index, true), updateToVersion);
	}
	private String getFirmwareAssetUri(FirmwareVersionInfo fi, String dflt) {
		if (fi == null || fi.firmwareAssetUri == null) return dflt;
		return fi.firmwareAssetUri;
	}
	public String getFirmwareAssetUri(int index) {
		return getFirmwareAssetUri(getFirmwareVersionInfo(index, false), null);
	}

	private void setFwUnknown(FirmwareVersionInfo fi, boolean fwUnknown) {
		fi.fwUnknown.getAndSet(fwUnknown);
	}
	public void setFwUnknown(int index, boolean fwUnknown) {
		setFwUnknown(getFirmwareVersionInfo(index, true), fwUnknown);
	}
	private boolean getFwUnknown(FirmwareVersionInfo fi, boolean dflt) {
		if (fi == null) return dflt;
		return fi.fwUnknown.get();
	}
	public boolean getFwUnknown(int index) {
		// With no entry for the index, the public getter reports the firmware as unknown (true).
		// getFwFirmwareInfoJSON asks with a default of false instead.
		return getFwUnknown(getFirmwareVersionInfo(index, false), true);
	}
	
	private void setFirmwareAssetUri(FirmwareVersionInfo fi, String firmwareAssetUri) {
		fi.firmwareAssetUri = firmwareAssetUri;
	}
	public void setFirmwareAssetUri(int index, String firmwareAssetUri) {
		setFirmwareAssetUri(getFirmwareVersionInfo(index, true), firmwareAssetUri);
	}

	private boolean isLocalFirmwareDir(FirmwareVersionInfo fi, boolean dflt) {
		if (fi == null) return dflt;
		return fi.isLocalFirmwareDir;
	}
	public boolean isLocalFirmwareDir(int index) {
		return isLocalFirmwareDir(getFirmwareVersionInfo(index, false), false);
	}
	private void setLocalFirmwareDir(FirmwareVersionInfo fi, boolean isLocalFirmwareDir) {
		fi.isLocalFirmwareDir = isLocalFirmwareDir;
	}
	public void setLocalFirmwareDir(int index, boolean isLocalFirmwareDir) {
		setLocalFirmwareDir(getFirmwareVersionInfo(index, true), isLocalFirmwareDir);
	}

	public File getFwChangeLog(FirmwareVersionInfo fi) {
		return fi == null ? null : fi.changeLog;
	}
	public File getFwChangeLog(int index) {
		return getFwChangeLog(getFirmwareVersionInfo(index, false));
	}
	private void setChangeLog(FirmwareVersionInfo fi, File changeLog){
		fi.changeLog = changeLog;
	}
	public void setFwChangeLog(int index, File seChangeLog) {
		setChangeLog(getFirmwareVersionInfo(index, true), seChangeLog);
	}

	public boolean getFirmwareLoading() {return firmwareLoading.get();}
	/**
	 * getAndSet's previous value is discarded, so this acts as a plain set. The same holds for the
	 * other flag setters.
	 */
	public void    setFirmwareLoading(boolean loading) {this.firmwareLoading.getAndSet(loading);}

	public boolean didFirmwareLoadFail() {return firmwareLoadFailed.get();}
	public void    setFirmwareLoadFailed(boolean failed) {this.firmwareLoadFailed.getAndSet(failed);}

	/*** Get/Set Firmware Loading state for provided index value. **/
	private boolean getFirmwareLoading(FirmwareVersionInfo fi, boolean dflt) {
		if (fi == null) return dflt;
		return fi.firmwareLoading.get();
	}
	public boolean getFirmwareLoading(int index) {return getFirmwareLoading(getFirmwareVersionInfo(index, false), false);}
	
	private void setFirmwareLoading(FirmwareVersionInfo fi, boolean loading) {
		fi.firmwareLoading.getAndSet(loading);
	}
	public void setFirmwareLoading(int index, boolean loading) {
		setFirmwareLoading(getFirmwareVersionInfo(index, true), loading);
	}

	private boolean didFirmwareLoadFail(FirmwareVersionInfo fi, boolean dflt){
		if (fi == null) return dflt;
		return fi.firmwareLoadFailed.get();
	}
	public boolean didFirmwareLoadFail(int index) {
		return didFirmwareLoadFail(getFirmwareVersionInfo(index, false), false);
	}
	private void setFirmwareLoadFailed(FirmwareVersionInfo fi, boolean failed) {
		fi.firmwareLoadFailed.getAndSet(failed);
	}
	public void setFirmwareLoadFailed(int index, boolean failed){
		setFirmwareLoadFailed(getFirmwareVersionInfo(index, true), failed);
	}


	/** Generic methods to get/set if a Firmware Dir (Local folder or JCMS) has been specified by the user.
	 *  This may not be true in some cases 
	 */
	public boolean getFirmwareDirSpecified() {return isFirmwareDirSpecified.get();}
	
	public void    setFirmwareDirSpecified(boolean isFirmwareDirSpecified) {
		this.isFirmwareDirSpecified.getAndSet(isFirmwareDirSpecified);
	}

	/** Methods to get/set if the Firmware dir (Local folder or JCMS) has been specified by the user.
	 * This may not be true in some cases
	 */
	private boolean getFirmwareDirSpecified(FirmwareVersionInfo fi, boolean dflt){
		if (fi == null) return dflt;
		return fi.isFirmwareDirSpecified.get();
	}
	public boolean getFirmwareDirSpecified(int index) {
		// With no entry for the index, a firmware dir counts as specified.
		return getFirmwareDirSpecified(getFirmwareVersionInfo(index, false), true);
	}
	private void setFirmwareDirSpecified(FirmwareVersionInfo fi, boolean isFirmwareDirSpecified) {
		fi.isFirmwareDirSpecified.getAndSet(isFirmwareDirSpecified);
	}
	public void setFirmwareDirSpecified(int index, boolean isFirmwareDirSpecified){
		setFirmwareDirSpecified(getFirmwareVersionInfo(index, true), isFirmwareDirSpecified);
	}
	
	/** Methods to indicate that there has been a failure reading the firmware version from the provider */
	private boolean getReadVersionFailed(FirmwareVersionInfo fi, boolean dflt){
		if (fi == null) return dflt;
		return fi.readVersionFailed.get();
	}
	public boolean getReadVersionFailed(int index) {
		return getReadVersionFailed(getFirmwareVersionInfo(index, false), false);
	}
	private void setReadVersionFailed(FirmwareVersionInfo fi, boolean readVersionFailed) {
		fi.readVersionFailed.getAndSet(readVersionFailed);
	}
	public void setFwReadVersionFailed(int index, boolean readVersionFailed){
		setReadVersionFailed(getFirmwareVersionInfo(index, true), readVersionFailed);
	}
	
	private String getFwVersionMismatch(FirmwareVersionInfo fi, String dflt){
		if (fi == null || fi.versionMismatch == null) return dflt;
		return fi.versionMismatch;
	}
	public String getFwVersionMismatch(int index){
		return getFwVersionMismatch(getFirmwareVersionInfo(index, false), null);
	}
	private void setFwVersionMismatch(FirmwareVersionInfo fi, String versionMismatch){
		fi.versionMismatch = versionMismatch;
	}
	public void setFwVersionMismatch(int index, String versionMismatch) {
		setFwVersionMismatch(getFirmwareVersionInfo(index, true), versionMismatch);
	}
	
	private String getFwVersionMatch(FirmwareVersionInfo fi, String dflt){
		if (fi == null || fi.versionMatch == null) return dflt;
		return fi.versionMatch;
	}
	public String getFwVersionMatch(int index){
		return getFwVersionMatch(getFirmwareVersionInfo(index, false), null);
	}
	private void setVersionMatch(FirmwareVersionInfo fi, String versionMatch) {
		fi.versionMatch = versionMatch;
	}
	public void setFwVersionMatch(int index, String versionMatch) {
		setVersionMatch(getFirmwareVersionInfo(index, true), versionMatch);
	}
	

	/*
	 * Builds the JSON for the Debug Adapter and Debug Mode 
	 */
	public JSONObject getDebugAdapterJSON() {
		JSONObject json = new JSONObject();
		json.put("id", "debugAdapter");                                //$NON-NLS-1$ //$NON-NLS-2$
		json.put(DeviceStatusJson.VERSION_LABEL, "Connected Via:");    //$NON-NLS-1$
		json.put(DeviceStatusJson.EVENT_CONTEXT, getAdapterLabel() );
		json.put(DeviceStatusJson.EVENT_LABEL, "Configure");           //$NON-NLS-1$
		json.put(DeviceStatusJson.EVENT_ID, LAUNCH_ADAPTER_CONFIG);
		json.put("tabLabel", "");                                      //$NON-NLS-1$	//$NON-NLS-2$
		json.put("enableDetectPart", MCUUtils.isInDebutOutMode(device)); //$NON-NLS-1$
		return json;
	}

	public JSONObject getDebugModeJSON() {
		JSONObject json = new JSONObject();
		json.put("id", "debugMode");                            //$NON-NLS-1$ //$NON-NLS-2$
		json.put(DeviceStatusJson.VERSION_LABEL, "Debug Mode:");//$NON-NLS-1$
		
		// The match is case-sensitive, so a mode stored as "mcu" falls to the default branch and
		// is shown as given.
		switch(getDebugMode()) {
		case DEBUG_MODE_MCU:
			json.put(DeviceStatusJson.EVENT_CONTEXT, "Onboard Device (MCU)");//$NON-NLS-1$
			break;
		case DEBUG_MODE_IN:
			json.put(DeviceStatusJson.EVENT_CONTEXT, "External Debugger (IN)");//$NON-NLS-1$
			break;
		case DEBUG_MODE_OUT:
			json.put(DeviceStatusJson.EVENT_CONTEXT, "External Device (OUT)");//$NON-NLS-1$
			break;
		default:
			json.put(DeviceStatusJson.EVENT_CONTEXT, getDebugMode());
			break;
		}
		
		// Ethernet devices get an empty label and event id and no "tabLabel" key, so no change
		// action is offered.
		if (!(DeviceUtils.isEthernetDevice(this.device))) {
			json.put(DeviceStatusJson.EVENT_LABEL, "Change");           //$NON-NLS-1$
			json.put(DeviceStatusJson.EVENT_ID, LAUNCH_ADAPTER_CONFIG);
			json.put("tabLabel", "Adapter Configuration");	            //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			json.put(DeviceStatusJson.EVENT_LABEL, "");           //$NON-NLS-1$
			json.put(DeviceStatusJson.EVENT_ID, "");              //$NON-NLS-1$
		}
		return json;
	}

	/************************************************************
	 * Build JSON Objects for Adapter Firmware Status 
	 ***********************************************************/

	public JSONObject getFirmwareInfoJSON() {
		String fwVersionLabel = versionLabel;
		
		String changeLogEventId = ""; //$NON-NLS-1$
		String eventLabel = ""; //$NON-NLS-1$
		String eventId = ""; //$NON-NLS-1$
		String title = ""; //$NON-NLS-1$
		String changeLogTitle = ""; //$NON-NLS-1$
		String messageType = MESSAGE_TYPE_NORMAL;

		// Remote dir: an unspecified dir wins over loading, and only the remaining case offers a
		// download.
		if(isLocalFirmwareDir == false) {
			if (!getFirmwareDirSpecified()) {
				eventLabel = EVENT_NOT_SPECIFIED;
			}
			else if (getFirmwareLoading()) {
				eventLabel = EVENT_LOADING;
			}
			else {
				eventLabel = EVENT_DOWNLOAD;
				eventId = DOWNLOAD_FIRMWARE;
			}
		}
		else {
			// Local dir: an update offers install, plus a changelog link when a changelog file is
			// set. Without an update the adapter is reported as latest, with the success type.
			if(updateToVersion != null) {
				eventLabel = EVENT_UPDATE_TO + updateToVersion;
				eventId = INSTALL_FIRMWARE;
				if (changeLog != null) {
					changeLogEventId = SHOW_CHANGELOG;
					changeLogTitle = TextUtils.escape(changeLog.getAbsolutePath(), '"');
				}
			}
			else {
				eventLabel =  EVENT_LATEST;
				messageType = MESSAGE_TYPE_SUCCESS;
			}
		}

		JSONObject json = new JSONObject();
		json.put("id", "firmwareInfo");                                       //$NON-NLS-1$ //$NON-NLS-2$
		json.put(DeviceStatusJson.VERSION_LABEL, "Adapter FW:");              //$NON-NLS-1$
		json.put(DeviceStatusJson.EVENT_CONTEXT, fwVersionLabel );
		json.put(DeviceStatusJson.EVENT_LABEL, eventLabel);
		json.put(DeviceStatusJson.EVENT_ID, eventId);
		// title is never assigned in this method, so it is always empty here.
		json.put("title", title);                                             //$NON-NLS-1$
		json.put("changeLogEventId", changeLogEventId);                       //$NON-NLS-1$
		json.put("changeLogTitle", changeLogTitle);                           //$NON-NLS-1$
		json.put("messageType", messageType);                                 //$NON-NLS-1$

		return json;
	}



	/************************************************************
	 * Build JSON Objects for the WiFi SE Status
	 ************************************************************/

	private String getNoFirmwareLabel(int statusIndex) {
		// Clamps the index to the last message. Index 0 gives the SE text, and 1 or any higher
		// index gives the last text.
		return EVENT_FW_NOT_AVAILABLE[Math.min(statusIndex,  EVENT_FW_NOT_AVAILABLE.length - 1)];
	}

	private String getMatchHint(int statusIndex) {
		// Any index other than WIFI_FIRMWARE_INDEX gets the SE hint.
		return Messages.getString(statusIndex == WIFI_FIRMWARE_INDEX ? "DeviceStatusJson_WIFI_Match_Hint" : "DeviceStatusJson_SE_Match_Hint"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private String getMisMatchHint(int statusIndex) {
		return Messages.getString(statusIndex == WIFI_FIRMWARE_INDEX ? "DeviceStatusJson_WIFI_Mismatch_Hint" : "DeviceStatusJson_SE_Mismatch_Hint"); //$NON-NLS-1$ //$NON-NLS-2$ 
	}

	private String getMisMatchMessage(int statusIndex, String mismatchedVersion) {
		// Only the SE message is formatted with the mismatched version; the Wi-Fi message ignores
		// it.
		if (statusIndex == WIFI_FIRMWARE_INDEX) {
			return Messages.getString("DeviceStatusJson_Mismatch_Message_WIFI"); //$NON-NLS-1$
		}
		else return String.format(Messages.getString("DeviceStatusJson_Mismatch_Message_SE"), mismatchedVersion); //$NON-NLS-1$
	}
	
	public JSONObject getFwFirmwareInfoJSON(FirmwareVersionInfo fi) {
		// fi must not be null, because fi.index is read unconditionally below. The parameter type
		// is private, so only this class can supply one.
		String fwVersionLabel = getFwVersionLabel(fi, "");
		String versionValue = getFwVersionValue(fi,  ""); 
		String changeLogEventId = "";//$NON-NLS-1$
		String eventLabel = "";//$NON-NLS-1$
		String eventId = "";//$NON-NLS-1$
		String title = "";//$NON-NLS-1$
		String changeLogTitle = "";//$NON-NLS-1$

		String messageType = MESSAGE_TYPE_NORMAL;
		
		
		// The branch order sets precedence. A "Retrieving..." value suppresses every action. After
		// that come an unknown version, then a local dir with an asset URI, then the remaining
		// fallbacks.
		if ("Retrieving...".equals(versionValue)) { //$NON-NLS-1$
			//Do nothing, return empty fields to display nothing on the UI.
		}
		else if (getFwUnknown(fi, false)) {
			// An unknown version always offers a read action, and after a failed read the label
			// asks to try again.
			eventId = SE_VERSION_UNKNOWN;
			if (getReadVersionFailed(fi, false)) {
				eventLabel = EVENT_READ_FIRMWARE_AGAIN;
			}
			else {
				eventLabel = EVENT_READ_FIRMWARE;
			}
		}
		//When we have a firmware url and the dir is a local dir
		else if (getFirmwareAssetUri(fi, null) != null && isLocalFirmwareDir(fi, false)) {
			//if we have a version mismatch, provide action to change 
			if (getFwVersionMismatch(fi, null) != null) {
				// A mismatch wins over a match and over an available update, and it is shown as an
				// error.
				messageType = MESSAGE_TYPE_ERROR;
				title = getMisMatchHint(fi.index);
				eventLabel = getMisMatchMessage(fi.index, getFwVersionMismatch(fi, null));
				if (fi.changeLog != null) {
					changeLogEventId = SE_SHOW_CHANGELOG;
					changeLogTitle = TextUtils.escape(fi.changeLog.getAbsolutePath(), '"');
				}
			}
			//When we have a version match, display the matching label
			else if (getFwVersionMatch(fi, null) != null) {
				messageType = MESSAGE_TYPE_SUCCESS;
				title = getMatchHint(fi.index);
				eventLabel = getFwVersionMatch(fi, null);  
				if (fi.changeLog != null) {
					changeLogEventId = SE_SHOW_CHANGELOG;
					changeLogTitle = TextUtils.escape(fi.changeLog.getAbsolutePath(), '"');
				}
			}
			
			//If there is an update available for the item, provide action to update
			else if (fi.updateToVersion != null) {
				title = TextUtils.escape(fi.firmwareAssetUri, '"');
				eventId = SE_UPDATE_FIRMWARE;
				// An empty target version gives the plain "Update" label. Otherwise a target such
				// as "2.1" gives "Update to 2.1".
				if (fi.updateToVersion.equals("")) {
					eventLabel = EVENT_UPDATE;
				}
				else {
					eventLabel = EVENT_UPDATE_TO + fi.updateToVersion;
				}
				if(fi.changeLog != null){
					changeLogEventId = SE_SHOW_CHANGELOG;
					changeLogTitle = TextUtils.escape(fi.changeLog.getAbsolutePath(), '"');
				}
			}
			// When none of the above conditions are met, we can safely assume we have the latest FW and no action is taken at this time. 
			else {
				eventLabel = EVENT_LATEST;
			}
		}
		//The following logic accounts for other cases where there is either 
		//a) no firmware dir
		else if (!getFirmwareDirSpecified(fi, true)) {
			// With no firmware dir specified, the row reports latest instead of offering an
			// action.
			eventLabel = EVENT_LATEST;
		}
		//Loading firmware version
		else if (getFirmwareLoading(fi, false)) {
			eventLabel = EVENT_LOADING;
		}
		else {
			// Starts as the no-firmware action. A non-empty asset URI on a dir that is not local
			// turns it into a retry read below.
			eventId = SE_NO_FIRMWARE;
			if (TextUtils.isEmpty(getFirmwareAssetUri(fi, null))) {
				// fi.index is never negative because it comes from the list size, so the clamp in
				// getNoFirmwareLabel keeps the array access in range.
				eventLabel = getNoFirmwareLabel(fi.index);
			}
			//A firmware asset is known but the dir is not a local dir, so offer to read the version again.
			else if(!isLocalFirmwareDir(fi, false)) {
				eventId = SE_VERSION_UNKNOWN;
				eventLabel = EVENT_READ_FIRMWARE_AGAIN;
			}
		}

		JSONObject json = new JSONObject();
		json.put("providerIndex", fi.index);                                  //$NON-NLS-1$
		// The row id is "extFirmwareInfo-" plus the index, e.g. "extFirmwareInfo-1" for
		// WIFI_FIRMWARE_INDEX.
		json.put("id", "extFirmwareInfo-" + fi.index);                        //$NON-NLS-1$ //$NON-NLS-2$
		json.put(DeviceStatusJson.VERSION_LABEL, fwVersionLabel);
		json.put(DeviceStatusJson.EVENT_CONTEXT, versionValue);
		json.put(DeviceStatusJson.EVENT_LABEL, eventLabel);
		json.put(DeviceStatusJson.EVENT_ID, eventId);
		json.put("title", title);                                             //$NON-NLS-1$
		json.put("changeLogEventId", changeLogEventId);                       //$NON-NLS-1$
		json.put("changeLogTitle", changeLogTitle);                           //$NON-NLS-1$
		json.put("messageType", messageType);                                 //$NON-NLS-1$

		return json;
	}


	/**
	 * Determine if the adapter version should be shown based on the debug mode
	 * 
	 * @param dbgMode  the current debug mode of the adapter
	 * 
	 * @return true if the adapter's version should be shown
	 */
	public boolean showFirmwareInfoForMode(String dbgMode) {
		// MCU and OUT always show the adapter firmware row and IN never does. Any other mode shows
		// it only when an adapter firmware asset URI is found for the device.
		if (DEBUG_MODE_MCU.equals(dbgMode) || 
				DEBUG_MODE_OUT.equals(dbgMode)) {
			return true;
		} 
		
		else if (DEBUG_MODE_IN.equals(dbgMode)) {
			return false;
		}
		
		else {
			if (FirmwareUtils.getAdapterFirmwareAssetURI(device) != null) {
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * Convert the Device Status to a JSON array where each status entry is a row in the Device Manager UI
	 * @return Device Status JSON 
	 */
	public JSONArray getStatusRowsJson() {
		JSONArray jsonArray = new JSONArray();
		
		// Row order is fixed: the adapter row always comes first. The mode row and adapter
		// firmware row follow only when the debug mode is known.
		jsonArray.put(getDebugAdapterJSON());
		
		
		if (!DEBUG_MODE_UNKNOWN.equals(getDebugMode())) {
			jsonArray.put(getDebugModeJSON());
			if (showFirmwareInfoForMode(getDebugMode())) {
				jsonArray.put(getFirmwareInfoJSON());
			}
		}
			
		// One row per firmware entry, in list order. Null is passed as the default, so an unset
		// version value is checked as null, and entries that TextUtils.isEmpty reports as empty
		// get no row.
		for(FirmwareVersionInfo fi : fwVersionInfo) {
			if (!TextUtils.isEmpty(getFwVersionValue(fi, null))) {
				jsonArray.put(getFwFirmwareInfoJSON(fi));
			}
		}
		return jsonArray;
	}

}
