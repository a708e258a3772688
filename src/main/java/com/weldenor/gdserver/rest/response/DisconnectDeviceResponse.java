/*
 * Result of a disconnect request. The no-argument constructor means success, the Status
 * constructor allows any status, and the ErrorCode constructor means FAILURE with a reason.
 * errorCode stays null unless that constructor or the setter fills it, and NON_NULL keeps it out
 * of the JSON then.
 */
package com.weldenor.gdserver.rest.response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DisconnectDeviceResponse extends Response {

	public enum ErrorCode {
		NO_DEVICE_ID, NOT_CONNECTED, ERROR
	}


	private ErrorCode errorCode;

	public DisconnectDeviceResponse() {
		super(Status.SUCCESS);
	}

	/**
	 * Sets the status without an error code, so a FAILURE built here carries no reason unless
	 * setErrorCode is called.
	 */
	public DisconnectDeviceResponse(Status status) {
		super(status);
	}

	public DisconnectDeviceResponse(ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

}
