/*
 * Guards device-scoped REST calls before they reach the rest of the filter chain. Requests whose
 * URI ends in one of five fixed suffixes pass straight through. For all other requests, the device
 * id is cut from the path segment after "/device/". The request reaches the chain only when that
 * device is found on this node and has no ongoing block. Otherwise the filter answers 404 when no
 * id can be cut, or writes a JSON Response carrying either another node's URL or the
 * CLUSTER_NOT_CONNECTED status. The three setters are injected by Spring and must be in place
 * before doFilter runs, since it reads all three fields.
 */
package com.weldenor.gdserver.rest;

import com.google.gson.Gson;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.service.impl.Blockades;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component
public class RestFilter extends GenericFilterBean {

	private static Logger log = Logger.getLogger(RestFilter.class);

	private GatewayDeviceConnection deviceConnection;
	/**
	 * This node's own REST URL, taken from the GDConnection.restUrl property. It is compared with
	 * the server URL recorded for a device to decide whether to point the client at another node.
	 */
	private String restUrl;
	private Blockades blockades;

	@Autowired
	@Required
	public void setDeviceConnection(GatewayDeviceConnection deviceConnection) {
		this.deviceConnection = deviceConnection;
	}

	@Autowired
	@Required
	@Value("${GDConnection.restUrl}")
	public void setServerUrl(String restUrl) {
		this.restUrl = restUrl;
	}

	@Autowired
	@Required
	public void setBlockades(Blockades blockades) {
		this.blockades = blockades;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// excluded requests skip the device check
		if (isExcluded(httpRequest.getRequestURI())) {
			log.trace("Detected excluded request...");
			chain.doFilter(request, response);
			return;
		}
		// The result is null only for a blank URI or one without "/device/". An empty id, as from
		// "/device/", is not null and goes on to the lookup.
		String deviceId = getDeviceId(httpRequest.getRequestURI());
		if (deviceId == null) {
			log.warn("Not found deviceId for url=" + httpRequest.getRequestURI());
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// A null device sends the request to the cluster lookup below. A non-null device sends it
		// to the block check.
		GatewayDevice device = deviceConnection.findById(deviceId);
		if (device == null) {
			log.trace("Device with deviceId=" + deviceId + " is not connected to this node.");
			String serverUrl = deviceConnection.getServerUrl(deviceId);
			// A recorded URL that differs from this node's restUrl is returned to the client so it
			// can retry there. A null URL, or one equal to restUrl (the record points back here
			// although the device was not found), gives CLUSTER_NOT_CONNECTED instead.
			if (serverUrl != null && !serverUrl.equals(restUrl)) {
				log.trace("Device with deviceId=" + deviceId + " is (or was last time) connected to another node: " + serverUrl);
				response(response, new Response(serverUrl));
			} else {
				log.trace("Device with deviceId=" + deviceId + " is not connected to cluster."); 
				response(response, new Response(Response.Status.CLUSTER_NOT_CONNECTED));
			}
		} else {
			// A blocked device gets the same CLUSTER_NOT_CONNECTED status as an absent one, so the
			// client cannot tell the two cases apart from the status.
			if (blockades.isBlockOngoing(deviceId)) {
				response(response, new Response(Response.Status.CLUSTER_NOT_CONNECTED));
			} else {
				chain.doFilter(request, response);
			}
		}
	}

	/**
	 * Plain suffix match on the request URI, which excludes the query string. For example,
	 * "/x/device/abc/unblock" is excluded even though it names a device.
	 */
	private boolean isExcluded(String requestUri) {
		return requestUri.endsWith("/serverUrl") || requestUri.endsWith("/registered") || requestUri.endsWith("/disconnect") || requestUri.endsWith("/unblock") || requestUri.endsWith("/batch");
	}

	private String getDeviceId(String url) {
		log.trace("start getDeviceId(url=" + url + ")");
		if (Utils.isBlank(url)) {
			log.trace("Blank url");
			return null;
		}
		String startPattern = "/device/";
		if (!url.contains(startPattern)) {
			log.trace("Missing /device/ element in url");
			return null;
		}
		// The first "/device/" occurrence is used. Example: "/api/device/ABC123/status" gives
		// "ABC123/status", which is then cut at the next "/" to "ABC123". "/api/device/ABC123"
		// keeps "ABC123" whole.
		String deviceId = url.substring(url.indexOf(startPattern) + startPattern.length());
		int endPatternIndex = deviceId.indexOf("/");
		if (endPatternIndex > -1) {
			deviceId = deviceId.substring(0, endPatternIndex);
		}
		return deviceId;
	}

	/**
	 * Serializes the Response with Gson and prints it to the response writer. No HTTP status is
	 * set here, so the outcome is carried only in the JSON body.
	 */
	private void response(ServletResponse servletResponse, Response response) throws IOException {
		servletResponse.setContentType("application/json");
		PrintWriter writer = servletResponse.getWriter();
		Gson gson = new Gson();
		writer.println(gson.toJson(response));
	}

}
