/*
 * Runs node A's RestFilter with nodes A and B up in one cluster and a device logged in on each. A
 * device call for A's device passes down the chain, one for B's device is answered with B's server
 * URL, and an unknown or blocked device gets CLUSTER_NOT_CONNECTED. The listed action paths pass
 * for any MAC, and a path outside the device calls gets 404.
 */
package com.weldenor.gdserver.rest;

import static belrabex.Nodes.await;
import static belrabex.Nodes.connected;
import static belrabex.Nodes.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.weldenor.gdserver.service.impl.Blockades;

import belrabex.GatewayDeviceConnection;
import belrabex.Nodes;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.GatewayDeviceStub;

public class RestFilterTest {
	/**
	 * The exact body, trailing newline included.
	 */
	private static final String NOT_CONNECTED = "{\"status\":\"CLUSTER_NOT_CONNECTED\"}\n";

	@Test
	public void routesDeviceCallsAcrossTheCluster() throws Exception {
		ClassPathXmlApplicationContext a = Nodes.a(), b = Nodes.b();
		RestFilter filter = a.getBean(RestFilter.class);
		GatewayDeviceStub onA = device(a, "02:00:00:00:01:0A", "");
		onA.start(1);
		device(b, "02:00:00:00:01:0B", "").start(1);
		connected(a, "02:00:00:00:01:0A");
		connected(b, "02:00:00:00:01:0B");

		assertPassed(filter, "/rest/device/02:00:00:00:01:0A/status", true);
		assertEquals("{\"serverUrl\":\"http://127.0.0.1/B\"}\n", reply(filter, "/rest/device/02:00:00:00:01:0B/status"));
		assertEquals(NOT_CONNECTED, reply(filter, "/rest/device/02:00:00:00:01:99/status"));
		// These last path segments pass even for a MAC that no node holds.
		for (String excluded : new String[] { "serverUrl", "registered", "disconnect", "unblock", "batch" })
			assertPassed(filter, "/rest/device/02:00:00:00:01:99/" + excluded, true);
		// Not a device call, so the filter answers 404 itself.
		assertPassed(filter, "/rest/devices/count", false);

		Blockades blockades = a.getBean(Blockades.class);
		blockades.block("02:00:00:00:01:0A", null, "192.0.2.1", null, "127.0.0.1");
		// A blocked device is reported as not connected even though it is still connected to node
		// A.
		assertEquals(NOT_CONNECTED, reply(filter, "/rest/device/02:00:00:00:01:0A/status"));
		blockades.unblock("02:00:00:00:01:0A", true);
		// After the unblock, the path with no action passes again.
		assertPassed(filter, "/rest/device/02:00:00:00:01:0A", true);

		// the node where the device was last stays in the shared map
		onA.close();
		await(() -> a.getBean(GatewayDeviceConnection.class).findById("02:00:00:00:01:0A") == null);
		assertEquals(NOT_CONNECTED, reply(filter, "/rest/device/02:00:00:00:01:0A/status"));
		// A no longer holds its own device, but B still answers with A's URL from the shared map.
		assertEquals("{\"serverUrl\":\"http://127.0.0.1/A\"}\n", reply(b.getBean(RestFilter.class), "/rest/device/02:00:00:00:01:0A/status"));
	}

	private static void assertPassed(RestFilter filter, String uri, boolean passed) throws Exception {
		// MockFilterChain records a request only if the filter passes it on; a null request means
		// the filter answered the call itself.
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(new MockHttpServletRequest("GET", uri), response, chain);
		if (passed) {
			assertNotNull(uri, chain.getRequest());
		} else {
			assertNull(uri, chain.getRequest());
			assertEquals(404, response.getStatus());
		}
	}

	private static String reply(RestFilter filter, String uri) throws Exception {
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(new MockHttpServletRequest("GET", uri), response, chain);
		// reply requires the filter to answer the call itself, in JSON.
		assertNull(uri, chain.getRequest());
		assertEquals("application/json", response.getContentType());
		return response.getContentAsString();
	}
}
