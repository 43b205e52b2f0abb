/*
 * Bundles an HTTP status with a CommonReplyRs, so a caller gets the status and the parsed code and
 * data key in one return value.
 */
package com.example.domain.chang_chun;

import java.io.Serializable;

/**
 * Same shape as HttpResponseLoginRs but carries a CommonReplyRs.
 */
public class HttpResponseRs implements Serializable {

	public static final long serialVersionUID = 1L;

	private int httpStatus;

	private CommonReplyRs commonReplyGX;

	/**
	 * Built empty, the status is 0 and the reply null. toString then prints commonReplyGX=null
	 * rather than throwing, because string concatenation turns a null reference into the text
	 * null.
	 */
	public HttpResponseRs() {
		super();
	}

	public HttpResponseRs(int httpStatus, CommonReplyRs commonReplyGX) {
		super();
		this.httpStatus = httpStatus;
		this.commonReplyGX = commonReplyGX;
	}

	public CommonReplyRs getCommonReplyGX() {
		return commonReplyGX;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public void setCommonReplyGX(CommonReplyRs commonReplyGX) {
		this.commonReplyGX = commonReplyGX;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	@Override
	public String toString() {
		return "HttpResponseRs{httpStatus=" + httpStatus + ", commonReplyGX=" + commonReplyGX + "}";
	}
}
