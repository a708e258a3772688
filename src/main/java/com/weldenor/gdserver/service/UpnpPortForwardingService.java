package com.weldenor.gdserver.service;

public interface UpnpPortForwardingService {
	/**
	 * macAddress identifies a gateway client, as in forwardingStatus below.
	 */
	public void setUpForwarding(String macAddress, Integer port);
	/**
	 * Handles a reported port forwarding status.
	 * @param macAddress MAC address of one of gateway clients
	 * @param publicIp Device's public IP address
	 * @param port Port being forwarded
	 * @param forwardingEnabled True when forwarding is currently active, false otherwise
	 */
	void forwardingStatus(String macAddress, String publicIp, int port, boolean forwardingEnabled);
}
