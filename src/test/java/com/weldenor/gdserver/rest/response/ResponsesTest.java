/*
 * Serializes response types with Jackson and JAXB and compares the exact output, and checks how
 * Make.parse matches names.
 */
package com.weldenor.gdserver.rest.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldenor.gdserver.rest.model.BlockedDevice;
import com.weldenor.gdserver.rest.model.Make;

import java.io.StringWriter;
import java.util.Collections;
import java.util.GregorianCalendar;

import javax.xml.bind.JAXBContext;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class ResponsesTest {

	@Test
	public void jsonResponsesLeaveOutTheirNullsAndBlockedDevicesWriteTheirsAndTheirDates() throws Exception {
		BlockedDevice device = new BlockedDevice();
		device.setMac("m");
		device.setBlockDate(new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime());
		// The response leaves out its own null fields, but each BlockedDevice writes its null
		// fields; the date comes out as yyyy-MM-dd HH:mm:ss in the default time zone that
		// GregorianCalendar uses.
		assertEquals("{\"status\":\"SUCCESS\",\"blockedDevices\":[{\"mac\":\"m\",\"serialNumber\":null,\"publicIp\":null,"
				+ "\"blockCount\":null,\"blockDate\":\"2026-01-02 03:04:05\",\"blockPeriod\":null,\"serverUrl\":null}]}",
				new ObjectMapper().writeValueAsString(new GetBlockedDevicesResponse(Collections.singletonList(device))));
		assertEquals("{\"status\":\"FAILURE\",\"errorCode\":\"NOT_CONNECTED\"}",
				new ObjectMapper().writeValueAsString(new DisconnectDeviceResponse(DisconnectDeviceResponse.ErrorCode.NOT_CONNECTED)));
		// A response holding only a URL writes serverUrl alone, with no status.
		assertEquals("{\"serverUrl\":\"http://node\"}", new ObjectMapper().writeValueAsString(new Response("http://node")));
	}

	@Test
	public void xmlWritesTheConnectedDateThroughTheAdapter() throws Exception {
		GatewayDevice device = new GatewayDevice("m");
		device.setConnectedDate(new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime());
		StringWriter xml = new StringWriter();
		JAXBContext.newInstance(GatewayDevice.class).createMarshaller().marshal(device, xml);
		// The adapter gives the XML element the same date pattern as the JSON.
		assertTrue(xml.toString(), xml.toString().contains("<connectedDate>2026-01-02 03:04:05</connectedDate>"));
	}

	@Test
	public void makeParse() {
		// Surrounding spaces and letter case are ignored; blank or unknown names give null.
		assertEquals(Make.VIVOTEK, Make.parse(" vivotek "));
		assertNull(Make.parse(" "));
		assertNull(Make.parse("sony"));
	}
}
