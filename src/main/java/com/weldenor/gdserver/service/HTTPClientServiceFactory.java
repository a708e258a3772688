/*
 * Hands out the HTTP client for a connection type; the TCP_PROXY client is the HTTPClientService
 * bean that Spring injects.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.HttpCommand.ConnectionType;

import belrabex.HTTPClient.HTTPClientService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives the HTTP client for a connection type.
 */
@Component
public class HTTPClientServiceFactory {

	private HTTPClientService tcpProxyClient;

	@Autowired
	public void setTcpProxyClient(HTTPClientService tcpProxyClient) {
		this.tcpProxyClient = tcpProxyClient;
	}

	/**
	 * Gives null for any other value, including a null connectionType.
	 */
	public HTTPClientService getInstance(ConnectionType connectionType) {
		return connectionType == ConnectionType.TCP_PROXY ? tcpProxyClient : null;
	}
}
