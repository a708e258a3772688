package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-ins for UPnP cameras on 127.0.0.1, not real ones: each camera answers an SSDP M-SEARCH on
 * the shared UDP port with a LOCATION, and serves its device description over HTTP with its
 * manufacturer, its MAC under macAddress, and a presentationURL.
 *
 * java stubs/CameraStub.java ssdpPort httpPort mac=manufacturer ...
 */
public class CameraStub {
	private final DatagramSocket ssdp;
	private final HttpServer http;
	private final int cameraCount;

	public static void main(String[] args) throws Exception {
		String[] cameras = new String[args.length - 2];
		System.arraycopy(args, 2, cameras, 0, cameras.length);
		new CameraStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]), cameras).answer();
	}

	public CameraStub(int ssdpPort, int httpPort, String... cameras) throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Binds a plain unicast socket on the loopback address and joins no multicast group,
		// unlike UPnP devices, which listen for M-SEARCH on the SSDP multicast address.
		ssdp = new DatagramSocket(ssdpPort, loopback);
		http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		cameraCount = cameras.length;
		for (int i = 0; i < cameras.length; i++) {
			String[] camera = cameras[i].split("=", 2);
			byte[] description = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
					+ "<manufacturer>" + camera[1] + "</manufacturer><macAddress>" + camera[0] + "</macAddress>"
					+ "<presentationURL>http://127.0.0.1:" + httpPort + "/" + i + "/</presentationURL></device></root>")
					.getBytes(StandardCharsets.UTF_8);
			http.createContext("/" + i + "/description.xml", exchange -> {
				exchange.sendResponseHeaders(200, description.length);
				exchange.getResponseBody().write(description);
				exchange.close();
			});
		}
		http.start();
		System.out.println("[cameras] " + cameras.length + " cameras, SSDP on port " + ssdpPort + ", HTTP on port " + httpPort);
	}

	/**
	 * Answers each M-SEARCH with one reply per camera, until the stub is closed.
	 */
	public void answer() throws IOException {
		byte[] buffer = new byte[2048];
		while (true) {
			DatagramPacket search = new DatagramPacket(buffer, buffer.length);
			ssdp.receive(search);
			String text = new String(buffer, 0, search.getLength(), StandardCharsets.ISO_8859_1);
			if (!text.startsWith("M-SEARCH")) continue;
			System.out.println("[cameras] M-SEARCH from " + search.getSocketAddress());
			for (int i = 0; i < cameraCount; i++) {
				// Each camera replies to every M-SEARCH whatever its ST, with no USN, SERVER or
				// EXT header, unlike UPnP devices, which answer only a matching search target and
				// must send those headers.
				byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + header(text, "ST")
						+ "\r\nLOCATION: http://127.0.0.1:" + http.getAddress().getPort() + "/" + i + "/description.xml\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1);
				ssdp.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
			}
		}
	}

	public void close() {
		ssdp.close();
		http.stop(0);
	}

	private static String header(String message, String name) {
		for (String line : message.split("\r\n"))
			if (line.toUpperCase().startsWith(name + ":")) return line.substring(name.length() + 1).trim();
		return "";
	}
}
