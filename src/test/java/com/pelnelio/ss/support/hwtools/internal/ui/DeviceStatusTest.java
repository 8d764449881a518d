/*
 * Tests the device status pipeline: the websocket that pushes status JSON when the launch context
 * changes, the asset download callback of FirmwareInfoBCFW, the way DeviceStatusJson builds the
 * adapter firmware row from its flags, and the servlet's checks on posted events. The server
 * starts once per class at the context paths the plug-in uses, while each test resets the host.
 * Tests that need a current context set it through LaunchContextManager and then wait or poll,
 * because the status is rebuilt off the calling thread.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.launcher.core.ILaunchContext;
import com.pelnelio.ss.platform.api.launcher.ui.LaunchContextManager;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.server.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The device status websocket and the status servlet on a Jetty server, as plugin.xml places them. */
public class DeviceStatusTest {

	private static Server server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TestHost.serve(Map.of("/rest/device/devicestatus", new DeviceStatusServlet(),
				"/ws/device/devicestatuswebsocket", new DeviceStatusWebSocket()));
		base = server.getURI().getAuthority();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	@Test
	public void aContextChangePushesTheDeviceStatusRows() throws Exception {
		// As strings build "999" sorts after "1400".
		TestHost.files(TestHost.data, "assets/firmware/S1015B/S1015B_1v4p7b999.emz", "assets/firmware/S1015B/S1015B_1v4p7b1400.emz");
		BlockingQueue<String> pushed = new LinkedBlockingQueue<>();
		CompletableFuture<Void> pong = new CompletableFuture<>();
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://" + base + "/ws/device/devicestatuswebsocket"), new WebSocket.Listener() {
			// A text message can arrive in fragments; they are joined and queued whole once last
			// is true, then cleared for the next message.
			private final StringBuilder text = new StringBuilder();

			@Override
			public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
				text.append(data);
				if (last) {
					pushed.add(text.toString());
					text.setLength(0);
				}
				ws.request(1);
				return null;
			}

			@Override
			public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
				pong.complete(null);
				ws.request(1);
				return null;
			}
		}).get(10, SECONDS);
		// The pong comes once the server side of the socket is open.
		socket.sendPing(ByteBuffer.allocate(0));
		// Waiting for the pong makes sure the server has the socket open before the context
		// changes, so the push is not sent before anyone listens.
		pong.get(10, SECONDS);

		IDevice device = TestHost.device("{'firmwareVersion':'1.4.7.999'}");
		LaunchContextManager.instance().setContext(List.of(device), device, null);
		// Every pushed status carries the hash of the context it describes, which tells this
		// context's push apart from earlier ones.
		int hash = LaunchContextManager.instance().getContext().hashCode();
		JSONObject before = null;
		JSONObject status;
		// Pushes are taken until one carries this hash, keeping the one just before it; each poll
		// waits up to ten seconds.
		while ((status = new JSONObject(pushed.poll(10, SECONDS))).getInt("contextHash") != hash) {
			before = status;
		}
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "");
		// The push before the match must be the no-device status.
		assertEquals(HWToolsDeviceStatus.noDeviceJson().toString(), before.toString());
		assertEquals("", status.getString("debugOutLabel"));
		assertEquals(false, status.getBoolean("isEthernet"));
		JSONArray rows = status.getJSONArray("deviceStatus");
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			seen.add(row.getString("id") + ": " + row.getString("label") + " " + row.getString("context") + " / " + row.getString("eventLabel"));
		}
		// Three rows for a J-Link kit adapter in MCU mode: connection, debug mode and adapter
		// firmware, the last offering the newer local build.
		assertEquals(List.of("debugAdapter: Connected Via: J-Link Kit / Configure", "debugMode: Debug Mode: Onboard Device (MCU) / Change",
				"firmwareInfo: Adapter FW: 1.4.7.999 / Update to 1.4.7.1400"), seen);
	}

	@Test
	public void theAssetDownloadAnswersWhetherTheAssetIsLocal() throws Exception {
		TestHost.files(TestHost.assets, "firmware/S1015B/S1015B_1v4p6b1352.emz");
		TestHost.files(TestHost.data, "assets/firmware/S1015B/S1015B_1v4p6b1352.emz");
		IDevice device = TestHost.device("{}");
		List<Boolean> answers = new CopyOnWriteArrayList<>();
		// Answers arrive through the consumer, possibly on other threads, so a thread-safe list is
		// used and the test waits for both.
		FirmwareInfoBCFW info = new FirmwareInfoBCFW(device, new DeviceStatusJson(), TestHost.context(device), null);
		// Local and current: nothing to download.
		info.downloadAssetAndRefresh(new URI("asset:/firmware/S1015B"), answers::add);
		// An asset the store does not have.
		info.downloadAssetAndRefresh(new URI("asset:/firmware/S1015X"), answers::add);
		TestHost.waitFor(() -> answers.size() == 2);
		// true for the asset that is local and current, false for the one the store lacks,
		// expected in call order.
		assertEquals(List.of(true, false), answers);
	}

	@Test
	public void theAdapterFirmwareRowFollowsTheFirmwareState() {
		DeviceStatusJson json = new DeviceStatusJson();
		// The row follows a precedence: no firmware directory beats loading, loading beats the
		// download offer, a local directory shows Latest with a success type, and an update
		// version turns that into the install action.
		json.setFirmwareLoading(true);
		json.setFirmwareDirSpecified(false);
		assertFirmwareRow("No FW dir specified", "", json);
		json.setFirmwareDirSpecified(true);
		assertFirmwareRow("Loading...", "", json);
		json.setFirmwareLoading(false);
		assertFirmwareRow("Download", "download-firmware", json);
		json.setLocalFirmwareDir(true);
		assertFirmwareRow("Latest", "", json);
		assertEquals("success", json.getFirmwareInfoJSON().getString("messageType"));
		json.setUpdateToVersion("1.4.7.1400");
		assertFirmwareRow("Update to 1.4.7.1400", "install-firmware", json);
		// The changelog event id stays empty until a changelog file is set.
		assertEquals("", json.getFirmwareInfoJSON().getString("changeLogEventId"));
		json.setChangeLog(new File("/fw/changelog.txt"));
		assertEquals("show-changelog", json.getFirmwareInfoJSON().getString("changeLogEventId"));
	}

	private static void assertFirmwareRow(String eventLabel, String eventId, DeviceStatusJson json) {
		JSONObject row = json.getFirmwareInfoJSON();
		// Label and event id are compared as one string so a failure shows both.
		assertEquals(eventLabel + " " + eventId, row.getString("eventLabel") + " " + row.getString("eventId"));
	}

	@Test
	public void theServletAnswers400ToAWrongContextOrEvent() throws Exception {
		// Both flags are false; the wait makes sure the listener's status belongs to this context,
		// whose hash the servlet compares against.
		IDevice probe = TestHost.device("{'jlink':false,'hwtools':false}");
		LaunchContextManager.instance().setContext(List.of(probe), probe, null);
		ILaunchContext context = LaunchContextManager.instance().getContext();
		TestHost.waitFor(() -> LaunchContextListener.getHwToolsDeviceStatus() != null && LaunchContextListener.getHwToolsDeviceStatus().context == context);
		int hash = context.hashCode();
		// A wrong context hash, an empty eventId and an unknown eventId are each answered 400 with
		// their own message.
		assertEquals("400 request context not matching current context", post("show-changelog", hash + 1));
		assertEquals("400 eventId required", post("", hash));
		assertEquals("400 Invalid eventId: no-such-event", post("no-such-event", hash));
	}

	private static String post(String eventId, int contextHash) throws Exception {
		// Each body carries the event id, the context hash and an empty deviceStatus object.
		String body = new JSONObject().put("eventId", eventId).put("contextHash", contextHash).put("deviceStatus", new JSONObject()).toString();
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + base + "/rest/device/devicestatus"))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		return response.statusCode() + " " + response.body().strip();
	}
}
