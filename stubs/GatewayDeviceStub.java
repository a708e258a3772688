package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for a gateway device, not a real one: it logs in to a node's device port, sends
 * keep-alives and answers the server's WifiFinder, UDP proxy and TCP proxy sessions on this
 * machine. It does not reconnect.
 *
 * java stubs/GatewayDeviceStub.java host port mac serial|none major.minor services
 *      keepAliveSeconds [cameraIp=accessPoints ...]
 */
public class GatewayDeviceStub {
	private static final int LOGIN = 1, KEEP_ALIVE = 2, DATA = 3, SESSION_CLOSED = 4;
	private final Socket socket;
	private final Map<String, String> cameras;
	private final Map<Long, DatagramSocket> udpSockets = new ConcurrentHashMap<>();
	private final Map<Long, Socket> tcpSockets = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		Map<String, String> cameras = new HashMap<>();
		for (int i = 7; i < args.length; i++) {
			String[] camera = args[i].split("=", 2);
			cameras.put(camera[0], camera[1]);
		}
		String[] version = args[4].split("\\.");
		new GatewayDeviceStub(args[0], Integer.parseInt(args[1]), args[2], "none".equals(args[3]) ? "" : args[3],
				Byte.parseByte(version[0]), Byte.parseByte(version[1]), (byte) Integer.parseInt(args[5]), cameras)
				.start(Integer.parseInt(args[6]));
	}

	public GatewayDeviceStub(String host, int port, String mac, String serial, byte major, byte minor, byte services,
			Map<String, String> cameras) throws IOException {
		this.cameras = cameras;
		socket = new Socket(host, port);
		byte[] texts = bytes(mac + "\0" + socket.getLocalAddress().getHostAddress() + "\0" + serial);
		send(LOGIN, 0, 0, ByteBuffer.allocate(7 + texts.length).put(major).put(minor)
				.putShort((short) 1).put((byte) 1).put((byte) 0).put(services).put(texts).array());
		log("logged in as " + mac + ", serial number '" + serial + "'");
	}

	/**
	 * Answers the server until it closes the connection, and sends a keep-alive every
	 * keepAliveSeconds (none for 0).
	 */
	public Thread start(int keepAliveSeconds) {
		if (keepAliveSeconds > 0) thread(() -> {
			while (!socket.isClosed()) {
				send(KEEP_ALIVE, 0, 0, new byte[0]);
				Thread.sleep(keepAliveSeconds * 1000L);
			}
		}, true);
		return thread(() -> {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			try {
				while (true) {
					int type = in.readByte();
					long sessionId = in.readInt();
					int tag = in.readByte();
					byte[] payload = new byte[in.readInt()];
					in.readFully(payload);
					received(type, sessionId, tag, payload);
				}
			} catch (IOException e) {
				log("connection closed");
				close();
			}
		}, false);
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
		udpSockets.values().forEach(DatagramSocket::close);
		tcpSockets.values().forEach(this::close);
	}

	private void received(int type, long sessionId, int tag, byte[] payload) throws IOException {
		if (type == SESSION_CLOSED) {
			log("session " + sessionId + " closed by the server");
			DatagramSocket udp = udpSockets.remove(sessionId);
			if (udp != null) udp.close();
			close(tcpSockets.remove(sessionId));
			return;
		}
		if (type != DATA) return;
		switch (tag) {
		case 0x12: // WifiFinder: the access points that a camera sees, or a status error
			String cameraIp = InetAddress.getByAddress(payload).getHostAddress();
			String accessPoints = cameras.get(cameraIp);
			log("access points of " + cameraIp + ": " + accessPoints);
			if (accessPoints == null) send(DATA, sessionId, 0, new byte[] { 1 });
			else send(DATA, sessionId, 0x13, bytes(accessPoints));
			break;
		case 0x20: // UDP proxy bind
			udp(sessionId, ByteBuffer.wrap(payload).getShort() & 0xFFFF);
			break;
		case 0x21: // UDP proxy send
			InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(payload, 0, 4));
			int port = ByteBuffer.wrap(payload).getShort(4) & 0xFFFF;
			log("UDP datagram to " + address.getHostAddress() + ":" + port);
			DatagramSocket udp = udpSockets.containsKey(sessionId) ? udpSockets.get(sessionId) : udp(sessionId, 0);
			udp.send(new DatagramPacket(payload, 6, payload.length - 6, address, port));
			break;
		case 0x30: // TCP proxy connect
			connect(sessionId, InetAddress.getByAddress(Arrays.copyOfRange(payload, 0, 4)), ByteBuffer.wrap(payload).getShort(4) & 0xFFFF);
			break;
		case 0x31: // TCP proxy bytes
			Socket tcp = tcpSockets.get(sessionId);
			if (tcp != null) tcp.getOutputStream().write(payload);
			break;
		}
	}

	private DatagramSocket udp(long sessionId, int port) throws IOException {
		DatagramSocket udp = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		udpSockets.put(sessionId, udp);
		log("UDP session " + sessionId + " bound to port " + udp.getLocalPort());
		thread(() -> {
			byte[] buffer = new byte[65507];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				send(DATA, sessionId, 0x22, ByteBuffer.allocate(6 + packet.getLength())
						.put(packet.getAddress().getAddress()).putShort((short) packet.getPort())
						.put(buffer, 0, packet.getLength()).array());
			}
		}, true);
		return udp;
	}

	private void connect(long sessionId, InetAddress address, int port) {
		log("TCP session " + sessionId + " to " + address.getHostAddress() + ":" + port);
		try {
			Socket tcp = new Socket(address, port);
			tcpSockets.put(sessionId, tcp);
			thread(() -> {
				InputStream in = tcp.getInputStream();
				byte[] buffer = new byte[2048];
				try {
					for (int read; (read = in.read(buffer)) != -1;)
						send(DATA, sessionId, 0x31, Arrays.copyOf(buffer, read));
				} finally {
					if (tcpSockets.remove(sessionId) != null)
						send(SESSION_CLOSED, sessionId, 0, new byte[0]);
					close(tcp);
				}
			}, true);
		} catch (IOException e) {
			send(SESSION_CLOSED, sessionId, 0, new byte[0]);
		}
	}

	private void send(int type, long sessionId, int tag, byte[] payload) {
		try {
			OutputStream out = socket.getOutputStream();
			synchronized (socket) {
				out.write(ByteBuffer.allocate(10 + payload.length).put((byte) type).putInt((int) sessionId)
						.put((byte) tag).putInt(payload.length).put(payload).array());
			}
		} catch (IOException e) {
			log("cannot send: " + e.getMessage());
		}
	}

	private void close(Socket tcp) {
		try {
			if (tcp != null) tcp.close();
		} catch (IOException e) {
		}
	}

	private interface Work {
		void run() throws Exception;
	}

	private static Thread thread(Work work, boolean daemon) {
		Thread thread = new Thread(() -> {
			try {
				work.run();
			} catch (Exception e) {
			}
		});
		thread.setDaemon(daemon);
		thread.start();
		return thread;
	}

	private static byte[] bytes(String text) {
		return text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private static void log(String text) {
		System.out.println("[device] " + text);
	}
}
