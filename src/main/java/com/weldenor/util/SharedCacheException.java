package com.weldenor.util;

/**
 * A failed access to the shared cache. The responses report its ErrorCode.
 */
public class SharedCacheException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		ERROR
	}
}
