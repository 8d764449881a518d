package com.pelnelio.ss.support.hwtools.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.support.hwtools.internal.ui.internationalization.Messages;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Version;

/** The secure element and Wi-Fi firmware rows of the device status. */
public class FirmwareRowsTest {

	private IDevice device;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		TestHost.files(TestHost.sdk, "se-firmware/SI7032_CPC_1v3p2b81.hex");
		// No board: no adapter firmware download that would reload the rows.
		device = TestHost.device("{'board':null,'secureElement':{'version':'1.2.9'}}");
	}

	/**
	 * Returns the first external firmware row, or null when none exists.
	 */
	private static JSONObject row(JSONArray rows) {
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("id").startsWith("extFirmwareInfo-")) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	private static String action(DeviceStatusJson json) {
		JSONObject row = row(json.getStatusRowsJson());
		// eventId, eventLabel and messageType are joined with bars so one assertion covers a row's
		// whole action.
		return row.getString("eventId") + "|" + row.getString("eventLabel") + "|" + row.getString("messageType");
	}

	/** The secure element row of the device's status, once its version has been read. */
	private JSONObject readSecureElementRow() throws InterruptedException {
		CountDownLatch read = new CountDownLatch(1);
		// refreshUI releases the latch: the version is read on another thread, and the rows are
		// complete once the status asks for a redraw.
		HWToolsDeviceStatus status = new HWToolsDeviceStatus(TestHost.context(device)) {
			@Override
			public void refreshUI() {
				read.countDown();
			}
		};
		status.initStatusInfo();
		// Fails after five seconds instead of hanging if the read never finishes.
		assertTrue(read.await(5, TimeUnit.SECONDS));
		return row(status.getDeviceStatusJson().getJSONArray("deviceStatus"));
	}

	@Test
	public void secureElementRowShowsTheReadVersionAndOffersTheSdkUpdate() throws Exception {
		JSONObject row = readSecureElementRow();
		assertEquals("Secure Firmware:|1.2.9|0", row.getString("label") + "|" + row.getString("context") + "|" + row.getInt("providerIndex"));
		assertEquals("se-update-firmware|Update to 1.3.2.81", row.getString("eventId") + "|" + row.getString("eventLabel"));
		// A failed read offers to read the version again.
		device = TestHost.device("{'board':null,'secureElement':{}}");
		row = readSecureElementRow();
		assertEquals("se-version-unknown|Reading FW version failed. Click to try again.", row.getString("eventId") + "|" + row.getString("eventLabel"));
	}

	@Test
	public void sdkFirmwareEqualOrOlderThanTheDevice() {
		DeviceStatusJson equal = upgrade("1.3.2.81");
		assertEquals("Latest", equal.getFwVersionMatch(0));
		assertNull(equal.getFwUpdateToVersion(0));
		DeviceStatusJson older = upgrade("1.4.0");
		assertEquals("1.3.2.81", older.getFwVersionMismatch(0));
		assertNull(older.getFwVersionMatch(0));
	}

	@Test
	public void assetFirmwareWithAHigherBuildNumberIsOffered() throws Exception {
		// Without SDK firmware the asset's packages count. As strings build "9" sorts after "19".
		new File(TestHost.sdk, "se-firmware/SI7032_CPC_1v3p2b81.hex").delete();
		TestHost.files(TestHost.data, "assets/secure-firmware/se/SI7032_CPC_1v3p64b9.hex", "assets/secure-firmware/se/SI7032_CPC_1v3p64b19.hex");
		device = TestHost.device("{'board':null,'targetPart':{'id':'mcu.arm.efr32.mg21.efr32mg21a010f1024im32','secureFirmwareAsset':'asset:/secure-firmware/se'}}");
		assertEquals("1.3.64.19", upgrade("1.3.64.9").getFwUpdateToVersion(0));
	}

	private DeviceStatusJson upgrade(String deviceVersion) {
		DeviceStatusJson json = new DeviceStatusJson();
		// Runs only the version comparison for provider 0, with a fixed device version and no read
		// from the device; every case must count as a local firmware directory.
		new FirmwareInfoSE(device, json, TestHost.context(device), null).handleSEVersionUpgradeStatus(0, json, new Version(deviceVersion));
		assertTrue(json.isLocalFirmwareDir(0));
		return json;
	}

	@Test
	public void rowActionPrecedence() {
		// All fields are set first and then cleared one by one: "Retrieving..." shows no action,
		// an unknown version offers a read, a mismatch shows an error, a match shows Latest as
		// success, and only then does the update version give the update action.
		DeviceStatusJson json = new DeviceStatusJson();
		json.setDevice(device);
		json.setFwVersionValue(0, "Retrieving...");
		json.setFwUnknown(0, true);
		json.setFirmwareAssetUri(0, "/sdk/se.hex");
		json.setLocalFirmwareDir(0, true);
		json.setFwVersionMismatch(0, "1.3.2.81");
		json.setFwVersionMatch(0, "Latest");
		json.setFwUpdateToVersion(0, "1.3.2.81");
		assertEquals("||normal", action(json));
		json.setFwVersionValue(0, "1.2.9");
		assertEquals("se-version-unknown|Read FW Version|normal", action(json));
		json.setFwUnknown(0, false);
		// The expected mismatch text is built from the same message key, so wording changes in the
		// bundle do not break the test.
		String mismatch = String.format(Messages.getString("DeviceStatusJson_Mismatch_Message_SE"), "1.3.2.81");
		assertEquals("|" + mismatch + "|error", action(json));
		json.setFwVersionMismatch(0, null);
		assertEquals("|Latest|success", action(json));
		json.setFwVersionMatch(0, null);
		assertEquals("se-update-firmware|Update to 1.3.2.81|normal", action(json));
		// With no local directory, a missing firmware directory while loading shows Latest with
		// the normal type; a specified one shows Loading.
		json.setLocalFirmwareDir(0, false);
		json.setFirmwareDirSpecified(0, false);
		json.setFirmwareLoading(0, true);
		assertEquals("|Latest|normal", action(json));
		json.setFirmwareDirSpecified(0, true);
		assertEquals("|Loading...|normal", action(json));
	}

	@Test
	public void aWifiRowSetFirstKeepsItsIndex() {
		DeviceStatusJson json = new DeviceStatusJson();
		json.setDevice(device);
		// Setting only the Wi-Fi version makes one row whose id and provider index stay 1 rather
		// than becoming 0.
		json.setFwVersionValue(DeviceStatusJson.WIFI_FIRMWARE_INDEX, "2.0.4");
		JSONObject row = row(json.getStatusRowsJson());
		assertEquals("extFirmwareInfo-1|1", row.getString("id") + "|" + row.getInt("providerIndex"));
	}

	@Test
	public void updateWarningNamesTheRowsOwnVersion() {
		DeviceStatusJson json = new DeviceStatusJson();
		json.setFwUpdateToVersion(0, "1.3.2.81");
		// Each warning names its own row's version; the Wi-Fi one keeps its build suffix as given.
		json.setFwUpdateToVersion(1, "2.1.5 (build 12)");
		assertTrue(new FirmwareInfoSE(device, json, TestHost.context(device), null).firmwareUpdateWarning().startsWith("This will update to version 1.3.2.81."));
		assertTrue(new FirmwareInfoWifi(device, json, TestHost.context(device), null).firmwareUpdateWarning().startsWith("This will update to version 2.1.5 (build 12)."));
	}
}
