/*
 * Response carrying either the connected-device count on SUCCESS or the single ERROR code on
 * FAILURE. Each constructor fills one field and leaves the other null. NON_NULL inclusion then
 * drops the null field from Jackson JSON, so only one of the two appears.
 */
package com.weldenor.gdserver.rest.response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class GetConnectedDevicesCountResponse extends Response {

	private ErrorCode errorCode;
	private Integer connectedCount;

	public enum ErrorCode {
		ERROR
	}

	public GetConnectedDevicesCountResponse(Integer connectedCount) {
		super(Status.SUCCESS);
		this.connectedCount = connectedCount;
	}

	public GetConnectedDevicesCountResponse(ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public Integer getConnectedCount() {
		return connectedCount;
	}

}
