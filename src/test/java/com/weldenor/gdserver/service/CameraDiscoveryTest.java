/*
 * The first test asks node A's SOAP endpoint to discover cameras through a logged-in device, with
 * cameras answering on the node's SSDP port, and checks which of them come back. The second test
 * gives VivotekCameraDiscoveryService a UDPProxyInterface that hands out ids 1, 2 and so on and
 * records sends and closes, so two overlapping discoveries can be checked for closing their own
 * sessions.
 */
package com.weldenor.gdserver.service;

import static belrabex.Nodes.connected;
import static belrabex.Nodes.device;
import static belrabex.Nodes.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belrabex.GDErrorCode;
import belrabex.Nodes;
import belrabex.UDPProxy.UDPProxyInterface;
import belrabex.UDPProxy.UDPProxyResponseInterface;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import stubs.CameraStub;

public class CameraDiscoveryTest {

	@Test
	public void discoversTheCamerasOfItsMakeOverSoap() throws Exception {
		ClassPathXmlApplicationContext node = Nodes.a();
		// 0A:01 appears in lower case and again with dashes, 0A:02 has no separators, and 0A:03
		// has another make; the reply must hold 0A:01 and 0A:02 once each, in upper case with
		// colons.
		CameraStub cameras = new CameraStub(Integer.parseInt(setting(node, "ssdp.destPort")), Nodes.freePort(),
				"02:00:00:00:0a:01=VIVOTEK", "020000000A02=VIVOTEK", "02-00-00-00-0A-01=VIVOTEK", "02:00:00:00:0A:03=EDIMAX");
		// answer blocks, so it runs on its own thread; its exceptions are ignored and the reply
		// alone decides the test.
		new Thread(() -> {
			try {
				cameras.answer();
			} catch (Exception e) {
			}
		}).start();
		device(node, "02:00:00:00:02:01", "").start(1);
		connected(node, "02:00:00:00:02:01");

		HttpURLConnection soap = (HttpURLConnection) new URL(setting(node, "ws.baseAddress") + "CameraDiscoveryService").openConnection();
		soap.setDoOutput(true);
		soap.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		try (OutputStream out = soap.getOutputStream()) {
			// A SOAP 1.1 envelope whose gatewayClientMac element has no namespace, as set by
			// xmlns="".
			out.write(("<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body>"
					+ "<discover xmlns=\"http://service.gdserver.weldenor.com/\"><gatewayClientMac xmlns=\"\">02:00:00:00:02:01"
					+ "</gatewayClientMac></discover></Body></Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		String reply = new String(soap.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		cameras.close();

		// Counts occurrences of "<devices>" in the reply.
		assertEquals(reply, 2, reply.split("<devices>").length - 1);
		assertTrue(reply, reply.contains("<mac>02:00:00:00:0A:01</mac>") && reply.contains("<mac>02:00:00:00:0A:02</mac>"));
	}

	@Test
	public void concurrentDiscoveriesCloseTheirOwnSessions() throws Exception {
		AtomicLong ids = new AtomicLong();
		BlockingQueue<Long> sent = new LinkedBlockingQueue<Long>(), closed = new LinkedBlockingQueue<Long>();
		VivotekCameraDiscoveryService service = new VivotekCameraDiscoveryService(new UDPProxyInterface() {
			@Override
			public long createSession(String gatewayMac, UDPProxyResponseInterface handler) {
				return ids.incrementAndGet();
			}

			@Override
			public void bind(long sessionId, int port) {
			}

			@Override
			public GDErrorCode send(long sessionId, long address, int port, byte[] data) {
				sent.add(sessionId);
				return GDErrorCode.NoError;
			}

			@Override
			public void close(long sessionId) {
				closed.add(sessionId);
			}
		});
		Thread first = new Thread(() -> service.discover("02:00:00:00:02:02"));
		first.start();
		// Waits until the first discovery has sent, so the second one runs while the first session
		// is still open.
		sent.take();
		service.discover("02:00:00:00:02:03");
		first.join();
		// Both ids must be closed; closing one session twice and leaving the other open would
		// fail.
		assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L)), new HashSet<Long>(closed));
	}
}
