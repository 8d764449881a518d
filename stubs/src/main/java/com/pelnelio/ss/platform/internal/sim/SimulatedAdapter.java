/*
 * Stand-in for the IDE platform: the state of one simulated debug adapter, read from the devices
 * file (see README). No hardware is rebuilt: every operation of the stand-in changes this state,
 * and what the plug-in shows is computed from it.
 */
package com.pelnelio.ss.platform.internal.sim;

import com.pelnelio.ss.support.hwtools.internal.api.core.DebugModeType;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimulatedAdapter {

	public final String label;
	public final String serial;
	public final String ip;
	/** "usb", "ethernet" or anything else (neither). */
	public final String connection;
	public final boolean jlink;
	public final boolean hwtools;
	public final String adapterLabel;
	public final List<DebugModeType> supportedModes = new ArrayList<>();
	public final PartDescriptor targetPart;
	public final PartDescriptor externalPart;
	public final BoardDescriptor board;
	public final List<String> persistentIds = new ArrayList<>();
	public final boolean allowBackgroundCommands;

	public volatile DebugModeType debugMode;
	/** Adapter firmware version, the build number as qualifier (1.4.6.1352). */
	public volatile String firmwareVersion;
	/** Secure element firmware version; the element exists when the key is in the file. */
	public final boolean hasSecureElement;
	public volatile String seVersion;
	/** Whether the secure element version was read since the adapter was plugged in. */
	public volatile boolean seVersionRead;
	public final boolean hasWifi;
	public volatile String wifiVersion;
	/** Whether the Wi-Fi firmware version was read since the adapter was plugged in. */
	public volatile boolean wifiVersionRead;
	public volatile boolean locked;
	/** A secure part locked for good refuses every unlock. */
	public final boolean permanentLock;
	public volatile Integer ctuneBoard;
	public volatile Integer ctuneDi;
	public volatile Integer ctuneToken;

	public SimulatedAdapter(JSONObject json) {
		serial = json.optString("serial", null);
		ip = json.optString("ip", null);
		label = json.optString("label", serial != null ? serial : ip);
		connection = json.optString("connection", "usb");
		jlink = json.optBoolean("jlink", true);
		hwtools = json.optBoolean("hwtools", true);
		adapterLabel = json.optString("adapterLabel", null);
		debugMode = mode(json.optString("debugMode", null));
		JSONArray modes = json.optJSONArray("supportedModes");
		for (int i = 0; modes != null && i < modes.length(); i++) {
			supportedModes.add(mode(modes.getString(i)));
		}
		firmwareVersion = json.optString("firmwareVersion", null);
		JSONObject b = json.optJSONObject("board");
		board = b == null ? null : new BoardDescriptor(b.getString("id"), uri(b.optString("firmwareAsset", null)));
		targetPart = part(json.optJSONObject("targetPart"));
		externalPart = part(json.optJSONObject("externalPart"));
		JSONArray ids = json.optJSONArray("persistentIds");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			persistentIds.add(ids.getString(i));
		}
		allowBackgroundCommands = json.optBoolean("allowBackgroundCommands", true);
		hasSecureElement = json.has("secureElement");
		JSONObject se = json.optJSONObject("secureElement");
		seVersion = se == null ? null : se.optString("version", null);
		locked = se != null && se.optBoolean("locked", false);
		permanentLock = se != null && se.optBoolean("permanent", false);
		hasWifi = json.has("wifi");
		JSONObject wifi = json.optJSONObject("wifi");
		wifiVersion = wifi == null ? null : wifi.optString("version", null);
		JSONObject ctune = json.optJSONObject("ctune");
		if (ctune != null) {
			ctuneBoard = ctune.has("board") ? ctune.getInt("board") : null;
			ctuneDi = ctune.has("di") ? ctune.getInt("di") : null;
			ctuneToken = ctune.has("token") ? ctune.getInt("token") : null;
		}
	}

	private static DebugModeType mode(String name) {
		return name == null ? null : DebugModeType.valueOf(name);
	}

	private static URI uri(String s) {
		return s == null ? null : URI.create(s);
	}

	private static PartDescriptor part(JSONObject json) {
		return json == null ? null : new PartDescriptor(json.getString("id"), uri(json.optString("secureFirmwareAsset", null)));
	}

	/** The key the device's settings are saved under. */
	public String uniqueId() {
		return serial != null ? serial : ip;
	}
}
