/*
 * The cache ports, cluster name and mail port are chosen when the class loads, before either node
 * exists. a() starts the mail server and then node A, and b() always starts A first, so B never
 * starts without the mail server. start() puts a map of settings ahead of every other property
 * source of applicationContext.xml before refreshing. device, connected and await are the helpers
 * the tests use to log devices in and wait for the results.
 */
package belrabex;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;

import stubs.GatewayDeviceStub;

/**
 * Two test nodes from the program's applicationContext.xml, on free ports of their own and a cluster
 * of their own, and the SMTP server that their mails reach. Started once for all tests.
 */
public class Nodes {
	/**
	 * Started together with node A and not stopped here.
	 */
	public static final GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
	/**
	 * A fresh random name for each run, given to both nodes as their cluster name.
	 */
	private static final String CLUSTER = UUID.randomUUID().toString();
	/**
	 * Both cache ports are picked up front because each node lists both as members.
	 */
	private static final int CACHE_A = freePort(), CACHE_B = freePort();
	private static ClassPathXmlApplicationContext a, b;

	/**
	 * synchronized so that concurrent callers start node A and the mail server only once.
	 */
	public static synchronized ClassPathXmlApplicationContext a() {
		if (a == null) {
			mail.start();
			a = start("A", CACHE_A);
		}
		return a;
	}

	public static synchronized ClassPathXmlApplicationContext b() {
		a();
		if (b == null) b = start("B", CACHE_B);
		return b;
	}

	private static ClassPathXmlApplicationContext start(String name, int cachePort) {
		Map<String, Object> settings = new HashMap<String, Object>();
		settings.put("server.port", freePort());
		// A one-second check period keeps the purge tests short.
		settings.put("server.checkPeriodSeconds", 1);
		// Differs per node; RestFilterTest expects it back as the serverUrl of the node holding a
		// device.
		settings.put("GDConnection.restUrl", "http://127.0.0.1/" + name);
		settings.put("sharedCache.clusterName", CLUSTER);
		settings.put("sharedCache.port", cachePort);
		settings.put("sharedCache.members", "127.0.0.1:" + CACHE_A + ",127.0.0.1:" + CACHE_B);
		settings.put("mail.smtp.port", mail.getSmtp().getPort());
		settings.put("ws.baseAddress", "http://127.0.0.1:" + freePort() + "/ws/");
		settings.put("ssdp.srcPort", freePort());
		settings.put("ssdp.destPort", freePort());
		// false defers refresh, so the settings can be added first with the highest precedence
		// over the file's properties.
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(new String[] { "applicationContext.xml" }, false);
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource(name, settings));
		context.refresh();
		// No test closes the contexts; the hook closes them when the JVM exits.
		context.registerShutdownHook();
		return context;
	}

	public static String setting(ClassPathXmlApplicationContext node, String key) {
		return node.getEnvironment().getProperty(key);
	}

	/**
	 * A gateway device stand-in logged in to the node; the camera IPs and access points come in
	 * pairs.
	 */
	public static GatewayDeviceStub device(ClassPathXmlApplicationContext node, String mac, String serial, String... cameras)
			throws IOException {
		Map<String, String> accessPoints = new HashMap<String, String>();
		// Reads the values in pairs; an odd count throws ArrayIndexOutOfBoundsException at its
		// last element.
		for (int i = 0; i < cameras.length; i += 2)
			accessPoints.put(cameras[i], cameras[i + 1]);
		return new GatewayDeviceStub("127.0.0.1", Integer.parseInt(setting(node, "server.port")), mac, serial, (byte) 3,
				(byte) 6, (byte) 3, accessPoints);
	}

	public static GatewayDevice connected(ClassPathXmlApplicationContext node, String mac) {
		// Waits up to the await timeout, then returns what a second lookup finds.
		await(() -> node.getBean(GatewayDeviceConnection.class).findById(mac) != null);
		return node.getBean(GatewayDeviceConnection.class).findById(mac);
	}

	public static void await(BooleanSupplier condition) {
		// Polls every 50 ms for up to 10 s; the final assertTrue evaluates the condition once more
		// and fails the test if it is still false.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	public static int freePort() {
		// The port is released when the socket closes, so another process may take it before it is
		// used.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
