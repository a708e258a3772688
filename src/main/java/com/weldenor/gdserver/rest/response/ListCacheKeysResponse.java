/*
 * Response carrying a set of cache keys on SUCCESS or a SharedCacheException error code on
 * FAILURE. Null fields are left out of Jackson JSON by the NON_NULL rule.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.util.SharedCacheException;

import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
public class ListCacheKeysResponse extends Response {

	private Set<String> keys;
	private SharedCacheException.ErrorCode errorCode;

	/**
	 * Copies each key into a new HashSet through toString. Keys whose strings match collapse to
	 * one, for example Integer 1 and "1" both become "1". A null set, or a null element, throws
	 * NullPointerException.
	 */
	public ListCacheKeysResponse(Set<Object> keys) {
		super(Status.SUCCESS);
		this.keys = new HashSet<String>();
		for (Object object : keys) {
			this.keys.add(object.toString());
		}
	}

	public ListCacheKeysResponse(SharedCacheException.ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode=errorCode;
	}

	public Set<String> getKeys() {
		return keys;
	}

	public SharedCacheException.ErrorCode getErrorCode() {
		return errorCode;
	}

}
