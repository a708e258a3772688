package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * Finds the cameras on a gateway client's LAN; published as a SOAP service.
 */
@WebService
public interface CameraDiscoveryService {

	@WebResult(name = "devices")
	public List<DiscoveredLanDevice> discover(@WebParam(name = "gatewayClientMac") String gatewayClientMac);
}
