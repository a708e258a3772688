/*
 * Outcome of an HTTP client call: a result category, an optional status code, and an optional body
 * kept inside a Bytes wrapper. The no-argument constructor starts as OK, while the other
 * constructor takes the category directly. statusCode and body stay null until set.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.Bytes;

public class HTTPClientServiceResult {

	public enum Result {
		OK,
		NOACCESS,
		NOANSWER,
		ERROR
	};

	private Result result;
	private Integer statusCode;
	private Bytes body;

	public HTTPClientServiceResult() {
		this.setResult(Result.OK);
	}

	public HTTPClientServiceResult(Result result) {
		this.setResult(result);
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public Result getResult() {
		return result;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * Returns null when setBody was never called. Otherwise it returns whatever the Bytes wrapper
	 * yields.
	 */
	public byte[] getBody() {
		return body == null ? null : body.getBytes();
	}

	public void setBody(byte[] body) {
		this.body = new Bytes(body);
	}

	/**
	 * A missing body gives "" rather than null. The bytes are decoded with the platform default
	 * charset, because no charset is passed.
	 */
	public String getBodyAsText() {
		byte[] bytes = getBody();
		return bytes == null ? "" : new String(bytes);
	}

	/**
	 * toString leaves the body out. dump includes it, decoded as text through getBodyAsText.
	 */
	@Override
	public String toString() {
		return "HTTPClientServiceResponse [result=" + result + ", statusCode=" + statusCode + "]";
	}

	public String dump() {
		return "HTTPClientServiceResponse [result=" + result + ", statusCode=" + statusCode + ", body='" + getBodyAsText() + "']";
	}
}
