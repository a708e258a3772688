package com.weldenor.gdserver.rest.model;

/**
 * A body of bytes.
 */
public class Bytes {

	private byte[] bytes;

	public Bytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
