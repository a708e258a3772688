/*
 * ServerBackend runs alone on a free port, with this test as its receiver: the id of each received
 * message goes to received and each reported disconnect goes to disconnected. The tests block on
 * these queues to wait for the server's threads. @After stops the backend after each test.
 */
package belrabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The TCP server on its own, with this test as its receiver: "V<id>" verifies the connection
 * under the id, "X" makes the receiver throw, anything else is only recorded.
 */
public class ServerBackendTest implements ServerBackendReceiverInterface {
	private final int port = Nodes.freePort();
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> disconnected = new LinkedBlockingQueue<String>();
	private final ServerBackend backend = new ServerBackend("127.0.0.1", port, this, 16, 3600);

	@Override
	public void receivedData(String ip, String id, ByteBuffer data) {
		// Decodes only up to the limit, from the start of the buffer's array.
		String text = new String(data.array(), 0, data.limit(), StandardCharsets.US_ASCII);
		if (text.equals("X")) throw new IllegalStateException("receiver fails");
		// "Vdev" verifies the connection under "dev" before its id is recorded.
		if (text.startsWith("V")) backend.deviceVerified(id, text.substring(1));
		received.add(id);
	}

	@Override
	public void deviceDisconnected(String id) {
		disconnected.add(id);
	}

	@Override
	public void purgeDeadDevices(long seconds) {
	}

	@After
	public void stop() {
		backend.beanDestroyed();
	}

	/**
	 * Tries up to 51 times, 100 ms apart, because the server may not be listening yet; the last
	 * failure is rethrown.
	 */
	private Socket connect(String hello) throws Exception {
		for (int tries = 0;; tries++) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				// A read that gets no data fails after 5 s instead of hanging.
				socket.setSoTimeout(5000);
				socket.getOutputStream().write(hello.getBytes(StandardCharsets.US_ASCII));
				return socket;
			} catch (IOException notBoundYet) {
				if (tries == 50) throw notBoundYet;
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void closeSendsAllQueuedDataFirst() throws Exception {
		Socket device = connect("h");
		String id = received.take();
		// 8 << 20 is 8388608 bytes; only the last is non-zero, so a truncated send shows up in the
		// check below.
		byte[] big = new byte[8 << 20];
		big[big.length - 1] = 1;
		backend.send(id, big);
		backend.send(id, new byte[] { 2 });
		// close must first deliver everything already queued, in order; readAllBytes reads until
		// the server closes the socket.
		backend.close(id);
		byte[] got = device.getInputStream().readAllBytes();
		assertEquals(big.length + 1, got.length);
		assertArrayEquals(new byte[] { 1, 2 }, new byte[] { got[big.length - 1], got[big.length] });
	}

	@Test
	public void theOldConnectionEndingLeavesTheNewOneUnderItsId() throws Exception {
		Socket old = connect("Vdev");
		received.take();
		Socket current = connect("Vdev");
		received.take();
		old.close();
		// Closing the older connection under "dev" must not report "dev" as disconnected, and data
		// for "dev" must reach the newer one.
		assertNull(disconnected.poll(1, TimeUnit.SECONDS));
		backend.send("dev", new byte[] { 7 });
		assertEquals(7, current.getInputStream().read());
	}

	@Test
	public void clientsAreClosedWhenTheServerRebindsOrStops() throws Exception {
		Socket failing = connect("X");
		// The receiver throwing on "X" must end that connection, so the read sees end of stream.
		assertEquals(-1, failing.getInputStream().read());
		// the server socket is opened anew, and a connection made while it closes may be lost
		Socket device;
		// Each try waits up to a second for the server to receive the hello before connecting
		// again.
		do device = connect("h"); while (received.poll(1, TimeUnit.SECONDS) == null);
		backend.beanDestroyed();
		// Stopping the backend must also close connected clients.
		assertEquals(-1, device.getInputStream().read());

		// a port that is taken: nothing binds, and stopping still works
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Building a backend on a port that is taken must not throw, and beanDestroyed must
			// still return.
			new ServerBackend("127.0.0.1", taken.getLocalPort(), this, 16, 3600).beanDestroyed();
		}
	}
}
