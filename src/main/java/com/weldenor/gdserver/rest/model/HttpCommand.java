package com.weldenor.gdserver.rest.model;

/**
 * An HTTP request to a host on a gateway device's LAN.
 */
public class HttpCommand {

	/**
	 * How the request reaches the LAN.
	 */
	public enum ConnectionType {
		TCP_PROXY
	}
}
