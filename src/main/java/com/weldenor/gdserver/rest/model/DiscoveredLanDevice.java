/*
 * Holds what discovery reports for one LAN device; JAXB reads and writes its fields directly.
 */
package com.weldenor.gdserver.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A device found on a gateway device's LAN.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DiscoveredLanDevice {

	private String mac;
	private String ip;
	private String name;
	/**
	 * Set only through setPort; both constructors leave it 0.
	 */
	private int port;

	/**
	 * JAXB needs a no-argument constructor to build instances when reading.
	 */
	public DiscoveredLanDevice() {
	}

	public DiscoveredLanDevice(String mac, String ip, String name) {
		this.mac = mac;
		this.ip = ip;
		this.name = name;
	}

	public String getMac() {
		return mac;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
