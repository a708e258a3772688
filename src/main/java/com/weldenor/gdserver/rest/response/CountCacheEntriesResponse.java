/*
 * Response for a cache count. The SUCCESS constructor sets only the count, and the FAILURE
 * constructor sets only a SharedCacheException error code. The field left null is dropped from
 * Jackson JSON by the NON_NULL rule, so a reply carries one or the other. A null count passed to
 * the success constructor is omitted too.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.util.SharedCacheException;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class CountCacheEntriesResponse extends Response {

	private Integer count;
	private SharedCacheException.ErrorCode errorCode;

	public CountCacheEntriesResponse(Integer count) {
		super(Status.SUCCESS);
		this.count=count;
	}

	public CountCacheEntriesResponse(SharedCacheException.ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode=errorCode;
	}

	public Integer getCount() {
		return count;
	}

	public SharedCacheException.ErrorCode getErrorCode() {
		return errorCode;
	}
}
