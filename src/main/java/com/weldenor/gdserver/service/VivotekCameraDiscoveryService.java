/*
 * Discovers cameras of one make by filling in the hooks of SsdpCameraDiscoveryService: the XML tag
 * that holds the MAC address, the make's name and the basic device type schema. The class is
 * published as the CameraDiscoveryService SOAP endpoint.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.Make;

import belrabex.UDPProxy.UDPProxyInterface;

import javax.jws.WebService;

/**
 * SSDP discovery of VIVOTEK cameras, whose device description holds the MAC in macAddress.
 */
@WebService(endpointInterface = "com.weldenor.gdserver.service.CameraDiscoveryService", serviceName = "CameraDiscoveryService")
public class VivotekCameraDiscoveryService extends SsdpCameraDiscoveryService {

	/**
	 * Hands the UDP proxy to the base class constructor.
	 */
	public VivotekCameraDiscoveryService(UDPProxyInterface udpProxy) {
		super(udpProxy);
	}

	@Override
	protected String getXmlTagNameWithMacAddress() {
		return "macAddress";
	}

	@Override
	protected String getManufacturer() {
		// The enum constant's name is the text used as the manufacturer.
		return Make.VIVOTEK.name();
	}

	@Override
	protected String getUpnpDeviceTypeSchema() {
		return UPNP_SCHEMA_DEVICE_TYPE_BASIC;
	}
}
