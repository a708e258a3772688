/*
 * Checks device rules and byte helpers without a running node: which service flags a GatewayDevice
 * reports from the bytes it is built with, how disconnect reaches the Application of each of its
 * sessions, and the Utility conversions.
 */
package belrabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DeviceRulesTest {

	@Test
	public void servicesAreDefaultUpToVersion35AndSentAfter() {
		// With 3 and 5 as the fourth and fifth bytes the device reports NAS, gateway and UPnP IGD;
		// with 6 in place of 5 it reports embedded and Starlite instead, and Stargate is false in
		// both.
		GatewayDevice old = new GatewayDevice("m", "ip", "lip", (byte) 3, (byte) 5, (short) 1, (byte) 0, (byte) 0, (byte) 0x24, null);
		assertTrue(old.isNAS() && old.isGateway() && old.hasUpnpIgd());
		assertFalse(old.isEmbedded() || old.isStargate() || old.isStarlite());

		GatewayDevice sent = new GatewayDevice("m", "ip", "lip", (byte) 3, (byte) 6, (short) 1, (byte) 0, (byte) 0, (byte) 0x24, null);
		assertTrue(sent.isEmbedded() && sent.isStarlite());
		assertFalse(sent.isNAS() || sent.isGateway() || sent.hasUpnpIgd() || sent.isStargate());
	}

	@Test
	public void disconnectTellsEachSender() {
		List<String> told = new ArrayList<String>();
		Application application = new Application() {
			@Override
			public void receivedData(String deviceId, int tag, long sessionId, byte[] data) {
			}

			@Override
			protected void sessionDisconnected(String deviceId, Long sessionId) {
				told.add(deviceId + "/" + sessionId);
			}
		};
		GatewayDevice device = GatewayDevice.createStub();
		for (long id = 1; id <= 2; id++) {
			device.sessions.add(new Session(id, "m", application));
			application.sessionAdd("m", id);
		}
		// Session 3 is registered under another id and is not in the device's sessions, so
		// disconnect must not report it.
		application.sessionAdd("other", 3);
		device.disconnect();
		// Callback order is not asserted, so the list is sorted into natural order before
		// comparing.
		told.sort(null);
		assertEquals(Arrays.asList("m/1", "m/2"), told);
		assertTrue(device.sessions.isEmpty());
	}

	@Test
	public void conversions() {
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Utility.intToByteArray(0x01020304));
		assertEquals(0x01020304, Utility.byteArrayToInt(new byte[] { 1, 2, 3, 4 }));
		// Two bytes from offset 1, 0xFF then 0xFE, read big-endian give 0xFFFE = 65534, not a
		// negative value.
		assertEquals(0xFFFE, Utility.byteArrayToInt(new byte[] { 0, (byte) 0xFF, (byte) 0xFE }, 1, 2));
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, Utility.hexStringToByteArray("0aFF"));
		assertEquals("0A:FF", Utility.byteArrayToHexString(new byte[] { 0x0A, (byte) 0xFF }, 0, 2, ":"));
		byte[] text = Utility.stringToByteArray("mac;ip");
		// Reading stops at the ';' so only "mac" comes back; the next call starts at index 4 and
		// reads to the end.
		assertEquals("mac", Utility.byteArrayASCIIToString(text, 0, text.length, ';'));
		assertEquals("ip", Utility.byteArrayASCIIToString(text, 4));
		// The out-of-range octet 256 is expected to come out as 0.
		assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 1, 0 }, Utility.ipAddressToByteArray("192.168.1.256"));
		// a digest that starts with a zero byte keeps its leading zeros
		assertEquals("0cc175b9c0f1b6a831c399e269772661", Utility.generateMD5("a"));
	}
}
