/*
 * Result of a registered-status update. It is serializable as XML and as JSON, with null fields
 * dropped from JSON. It succeeds by default, and can instead carry any status or a failure reason.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class SetRegisteredResponse extends Response {

	public enum ErrorCode {
		NO_DEVICE_ID, NO_REGISTERED_STATUS, ERROR, DEVICE_NOT_CONNECTED, SESSION_NOT_FOUND, REGISTERED_UPDATE_NOT_NEEDED
	}


	private ErrorCode errorCode;

	/**
	 * The no-argument constructor means SUCCESS. JAXB also uses it to create instances.
	 */
	public SetRegisteredResponse() {
		super(Status.SUCCESS);
	}

	/**
	 * Sets the status without an error code. A FAILURE built here carries no reason unless
	 * setErrorCode is called.
	 */
	public SetRegisteredResponse(Status status) {
		super(status);
	}

	public SetRegisteredResponse(ErrorCode errorCode) {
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
