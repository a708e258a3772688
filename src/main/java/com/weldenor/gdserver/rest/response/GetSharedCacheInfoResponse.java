/*
 * Response wrapping a SharedCacheInfo on SUCCESS or the single ERROR code on FAILURE. Each
 * constructor fills one field and leaves the other null. NON_NULL inclusion then drops the null
 * field from Jackson JSON, so a reply carries only the one that applies.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.util.SharedCacheInfo;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetSharedCacheInfoResponse extends Response {

	private SharedCacheInfo info;
	private ErrorCode errorCode;

	public enum ErrorCode {
		ERROR
	}

	public GetSharedCacheInfoResponse(SharedCacheInfo info) {
		super(Status.SUCCESS);
		this.info = info;
	}

	public GetSharedCacheInfoResponse(ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public SharedCacheInfo getInfo() {
		return info;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
