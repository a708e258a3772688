/*
 * Drives node A end to end with devices that log in over TCP: login and keep-alive, the purge of a
 * silent device, duplicate logins that block a MAC and send mail, the wifi finder round trip, and
 * HTTP and raw TCP sessions relayed through a device. All tests share node A and its GreenMail
 * server, both started once by Nodes, so each test uses its own MAC addresses; blockades and mails
 * left by one test stay visible to the others.
 */
package belrabex;

import static belrabex.Nodes.await;
import static belrabex.Nodes.connected;
import static belrabex.Nodes.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpServer;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult.Result;
import com.weldenor.gdserver.service.impl.Blockades;

import belrabex.HTTPClient.HTTPClientService;
import belrabex.HTTPClient.TCPProxyHTTPClient;
import belrabex.wififinder.WifiFinderInterface;
import belrabex.wififinder.WifiReceiverInterface;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import stubs.GatewayDeviceStub;

public class GatewayJobsTest {
	/**
	 * Nodes.a() starts the node on first use and returns that same context to every later caller.
	 */
	private final ClassPathXmlApplicationContext node = Nodes.a();
	private final GatewayDeviceConnection connection = node.getBean(GatewayDeviceConnection.class);

	@Test
	public void loginKeepAliveAndDisconnect() throws Exception {
		GatewayDeviceStub device = device(node, "02:00:00:00:00:01", "S1");
		device.start(1);
		GatewayDevice gateway = connected(node, "02:00:00:00:00:01");
		assertEquals("127.0.0.1", gateway.getPublicIpAddress());
		assertEquals("S1", gateway.getSerialNumber());
		assertTrue(gateway.isGateway());

		long loginAlive = gateway.getLastAlive();
		// A keep-alive must raise the last-alive time on the GatewayDevice object made at login,
		// not replace that object with a new one.
		await(() -> gateway.getLastAlive() > loginAlive && connection.findById("02:00:00:00:00:01") == gateway);
		device.close();
		// Closing the device's socket must be enough for the node to drop it.
		await(() -> connection.findById("02:00:00:00:00:01") == null);
	}

	@Test
	public void silentDeviceIsPurgedAfterTwiceTheCheckPeriod() throws Exception {
		long start = System.currentTimeMillis();
		Thread reader = device(node, "02:00:00:00:00:02", "").start(0);
		connected(node, "02:00:00:00:00:02");
		await(() -> connection.findById("02:00:00:00:00:02") == null);
		// Nodes runs the node with a one-second check period, so a device that sends nothing is
		// expected to last at least 2000 ms.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		// The reader thread must end once the node drops the connection; join waits at most 5
		// seconds.
		reader.join(5000);
		assertFalse(reader.isAlive());
	}

	@Test
	public void duplicateLoginClosesTheFirstBlocksAndMails() throws Exception {
		String mac = "02:00:00:00:00:03";
		Thread first = device(node, mac, "SN-A").start(1);
		connected(node, mac);
		// A second login under the same MAC with another serial number must end the first
		// connection and leave the second one connected.
		device(node, mac, "SN-B").start(1);
		first.join(5000);
		assertFalse(first.isAlive());
		await(() -> "SN-B".equals(connected(node, mac).getSerialNumber()));

		Blockades blockades = node.getBean(Blockades.class);
		assertTrue(blockades.isBlockOngoing(mac));
		// The blockade keeps the serial numbers of both devices that used the MAC.
		assertEquals(new HashSet<String>(Arrays.asList("SN-A", "SN-B")), blockades.get(mac).getSerialNumbers());
		// Mails arrive asynchronously, so the test polls for them.
		await(() -> mail("Duplicated HA-ID detected", mac) != null);
		String text = GreenMailUtil.getBody(mail("Duplicated HA-ID detected", mac));
		assertTrue(text, text.contains("Block count: 1") && text.contains("Device 1 serial number: SN-A")
				&& text.contains("Device 1 public ip: 127.0.0.1") && text.contains("Device 2 serial number: SN-B")
				&& text.contains("Device 2 public ip: 127.0.0.1"));
		// the first block lasts 5 minutes
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Both values are taken from their own lines of the body and parsed in the same pattern,
		// so only their difference matters.
		assertEquals(5 * 60 * 1000, format.parse(line(text, "Block expiry date")).getTime()
				- format.parse(line(text, "Block date")).getTime());

		// SN-A under another id releases the block and mails it
		device(node, "02:00:00:00:00:04", "SN-A").start(1);
		await(() -> !blockades.isBlockOngoing(mac));
		await(() -> mail("HA-ID unblocked", mac) != null);
		text = GreenMailUtil.getBody(mail("HA-ID unblocked", mac));
		assertTrue(text, text.contains("serial number SN-A") && text.contains("(02:00:00:00:00:04)"));

		// the same serial number again closes the first connection and blocks nothing
		first = device(node, "02:00:00:00:00:07", "SN-C").start(1);
		connected(node, "02:00:00:00:00:07");
		device(node, "02:00:00:00:00:07", "SN-C").start(1);
		first.join(5000);
		assertFalse(first.isAlive());
		// No blockade entry is created at all for that MAC.
		assertNull(blockades.get("02:00:00:00:00:07"));

		// a first device without a serial number is blocked
		device(node, "02:00:00:00:00:08", "").start(1);
		connected(node, "02:00:00:00:00:08");
		device(node, "02:00:00:00:00:08", "SN-D").start(1);
		await(() -> blockades.isBlockOngoing("02:00:00:00:00:08"));
	}

	/**
	 * Returns the first received mail whose subject matches exactly and whose body contains "HA-ID
	 * " followed by the MAC, or null if none has arrived yet; callers poll it through await.
	 */
	private static MimeMessage mail(String subject, String mac) {
		try {
			for (MimeMessage message : Nodes.mail.getReceivedMessages())
				if (message.getSubject().equals(subject) && GreenMailUtil.getBody(message).contains("HA-ID " + mac)) return message;
		} catch (MessagingException e) {
			// Wrapped unchecked so the method can be called inside the await lambdas.
			throw new RuntimeException(e);
		}
		return null;
	}

	private static String line(String text, String key) {
		// (?m) lets ^ and $ match at each line, and the lazy group followed by \s* drops trailing
		// spaces and a carriage return, so "Block date: X" yields X.
		Matcher matcher = Pattern.compile("(?m)^" + key + ": (.*?)\\s*$").matcher(text);
		// Fails with the whole body as the message when the key is missing.
		assertTrue(text, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void wifiFinderAsksTheGateway() throws Exception {
		String mac = "02:00:00:00:00:05";
		GatewayDeviceStub device = device(node, mac, "", "10.0.0.5", "Home,Office");
		device.start(1);
		connected(node, mac);

		BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
		WifiFinderInterface wifiFinder = node.getBean(WifiFinderInterface.class);
		long sessionId = wifiFinder.createSession(mac, new WifiReceiverInterface() {
			@Override
			public void received(String foundWlanAccessPoints) {
				// String.valueOf turns a null answer into "null", because LinkedBlockingQueue
				// refuses null elements.
				answers.add(String.valueOf(foundWlanAccessPoints));
			}

			@Override
			public void deviceDisconnected() {
				answers.add("disconnected");
			}
		});
		assertEquals(GDErrorCode.NoError, wifiFinder.send(sessionId, "10.0.0.5"));
		assertEquals("Home,Office", answers.poll(5, TimeUnit.SECONDS));
		assertEquals(GDErrorCode.NoError, wifiFinder.send(sessionId, "10.0.0.6"));
		// An IP with no pair is answered with null, queued here as "null".
		assertEquals("null", answers.poll(5, TimeUnit.SECONDS));
		// A session id never handed out is refused with WrongSessionID.
		assertEquals(GDErrorCode.WrongSessionID, wifiFinder.send(sessionId + 1000, "10.0.0.5"));
		// A MAC with no connected device gets session id 0 rather than an exception.
		assertEquals(0, wifiFinder.createSession("02:00:00:00:00:99", null));

		device.close();
		// Closing the device must reach the receiver through deviceDisconnected.
		assertEquals("disconnected", answers.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void httpClientResultsThroughTheTcpProxy() throws Exception {
		byte[] body = new byte[5000];
		Arrays.fill(body, (byte) 'x');
		// Port 0 takes a free loopback port; a backlog of 0 uses the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/ok", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.createContext("/secret", exchange -> {
			// A length of -1 sends the 403 with no body.
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		http.start();
		String mac = "02:00:00:00:00:06";
		device(node, mac, "").start(1);
		connected(node, mac);

		HTTPClientService client = node.getBean(HTTPClientService.class);
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		HTTPClientServiceResult ok = client.get(mac, new URL(base + "/ok"));
		assertEquals(Result.OK, ok.getResult());
		assertEquals(200, (int) ok.getStatusCode());
		// The 5000-byte body must come back byte for byte after being relayed.
		assertArrayEquals(body, ok.getBody());
		assertEquals(Result.NOACCESS, client.get(mac, new URL(base + "/secret")).getResult());
		// This socket is bound but never accepts or writes, so no HTTP answer comes back and
		// NOANSWER is expected.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			assertEquals(Result.NOANSWER, client.get(mac, new URL("http://127.0.0.1:" + silent.getLocalPort())).getResult());
		}

		// the device closes the session when the far end closes, and its Application sees it end
		BlockingQueue<Long> ended = new LinkedBlockingQueue<Long>();
		// A raw session on the same connection, whose Application records the id of each session
		// that ends.
		long sessionId = connection.createSession(mac, new Application() {
			@Override
			public void receivedData(String deviceId, int tag, long sessionId, byte[] data) {
			}

			@Override
			protected void sessionDisconnected(String deviceId, Long sessionId) {
				ended.add(sessionId);
			}
		});
		try (ServerSocket closing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			connection.send(TCPProxyHTTPClient.CONNECT_TAG, sessionId,
					ByteBuffer.allocate(6).put(new byte[] { 127, 0, 0, 1 }).putShort((short) closing.getLocalPort()).array());
			// Accepting and closing at once ends the far side, which must end the session and
			// report that same id.
			closing.accept().close();
			assertEquals(Long.valueOf(sessionId), ended.poll(5, TimeUnit.SECONDS));
		}
		// stop(0) returns without waiting for open exchanges.
		http.stop(0);
	}
}
