/*
 * Response listing blocked devices. There are three ways to build it: a list on SUCCESS, an error
 * code on FAILURE, or a bare status. Whatever is left null is omitted from JSON by the NON_NULL
 * rule.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.BlockedDevice;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class GetBlockedDevicesResponse extends Response {

	private ErrorCode errorCode;
	private List<BlockedDevice> blockedDevices;

	public enum ErrorCode {
		NOT_AUTHORIZED, ERROR
	}

	/**
	 * Leaves both the list and errorCode null. addBlockedDevice needs setBlockedDevices to be
	 * called first, because adding to the null list throws NullPointerException.
	 */
	public GetBlockedDevicesResponse(Status status) {
		super(status);
	}

	/**
	 * The caller's list is stored as it is, so addBlockedDevice changes that same list object.
	 */
	public GetBlockedDevicesResponse(List<BlockedDevice> blockedDevices) {
		super(Status.SUCCESS);
		this.blockedDevices = blockedDevices;
	}

	/**
	 * Leaves the list null, so the JSON carries only the status and the error code.
	 */
	public GetBlockedDevicesResponse(ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public List<BlockedDevice> getBlockedDevices() {
		return this.blockedDevices;
	}

	public void setBlockedDevices(List<BlockedDevice> blockedDevices) {
		this.blockedDevices = blockedDevices;
	}

	public void addBlockedDevice(BlockedDevice device) {
		this.blockedDevices.add(device);
	}
}
