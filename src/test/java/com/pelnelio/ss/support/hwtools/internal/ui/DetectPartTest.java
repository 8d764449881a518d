/*
 * Runs DebugOutDetectPartServlet and the detect-part websocket servlet on one Jetty server for the
 * whole class, posts detection requests over HTTP and reads the job status pushed over the
 * websocket. The push test needs a launch context whose root device is in debug OUT mode with an
 * external part, since a successful detection sets that part as the device's target part. The
 * bad-request test only checks the 400 answers to malformed bodies.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import static org.junit.Assert.assertEquals;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.launcher.ui.LaunchContextManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DetectPartTest {

	/**
	 * One shared client serves both the HTTP posts and the websocket.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static Server server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		TestHost.reset();
		server = TestHost.serve(Map.of(DebugOutDetectPartServlet.getContextPath(), new DebugOutDetectPartServlet(),
				DetectPartWebSocketCreator.getContextPath(), new DetectPartWebSocketServlet()));
		// Only host and port are kept; each request adds its own scheme and context path.
		base = server.getURI().getAuthority();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static HttpResponse<String> post(String body) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create("http://" + base + DebugOutDetectPartServlet.getContextPath()))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void pushesTheDetectionToConnectedClients() throws Exception {
		IDevice device = TestHost.device("{'debugMode':'OUT','externalPart':{'id':'ext.part'}}");
		LaunchContextListener.instance(); // the host's DeviceStatusServlet starts it
		LaunchContextManager.instance().setContext(List.of(device), device, null);
		// The listener picks up the context change asynchronously, so the test waits until it
		// holds this device as root before connecting.
		TestHost.waitFor(() -> LaunchContextListener.getCurrentContext() != null && LaunchContextListener.getCurrentContext().getRootDevice() == device);
		BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		WebSocket ws = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://" + base + DetectPartWebSocketCreator.getContextPath()),
				new WebSocket.Listener() {
					@Override
					public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
						// Each text is queued for the test thread and one more message is
						// requested, since the java.net.http websocket delivers a message only
						// after a request.
						messages.add(data.toString());
						socket.request(1);
						return null;
					}
				}).get(5, TimeUnit.SECONDS);
		// Before any job has reported, a client is told the status is unknown.
		assertEquals("{\"isRunning\":false,\"resultIsOk\":false,\"message\":\"ERROR: Detect part job status is unknown.\"}",
				messages.poll(5, TimeUnit.SECONDS));
		// A valid interface starts a detection: the client sees a running OK status, then a
		// finished one naming the part and the interface, and the device's target part becomes
		// ext.part.
		assertEquals(200, post("{\"currentDebugInterface\":\"SWD\"}").statusCode());
		assertEquals("{\"isRunning\":true,\"resultIsOk\":true,\"message\":\"OK\"}", messages.poll(5, TimeUnit.SECONDS));
		assertEquals("{\"isRunning\":false,\"resultIsOk\":true,\"message\":\"Detected ext.part through SWD\"}",
				messages.poll(5, TimeUnit.SECONDS));
		assertEquals("ext.part", device.hardware().targetPart().getId());
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
	}

	@Test
	public void rejectsABadRequest() throws Exception {
		HttpResponse<String> resp = post("not json");
		assertEquals(400, resp.statusCode());
		assertEquals("Failed to detect the part in debug OUT mode. Bad Request.", resp.body().strip());
		// Unparseable JSON and an empty interface id get 400 with different messages; strip drops
		// any trailing line break in the body.
		resp = post("{\"currentDebugInterface\":\"\"}");
		assertEquals(400, resp.statusCode());
		assertEquals("currentDebugInterface id required", resp.body().strip());
	}
}
