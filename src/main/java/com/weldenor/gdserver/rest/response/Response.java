package com.weldenor.gdserver.rest.response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Base of the REST replies. A reply for a device held by another node carries that node's URL.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Response {

	public enum Status {
		SUCCESS, FAILURE, CLUSTER_NOT_CONNECTED
	}

	private Status status;
	private String serverUrl;

	public Response(Status status) {
		this.status = status;
	}

	public Response(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public Status getStatus() {
		return status;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
