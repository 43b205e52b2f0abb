/*
 * Gives a caller one value to check at two levels: the transport status, and the login reply's own
 * code and ticket.
 */
package com.example.domain.chang_chun;

import java.io.Serializable;

/**
 * Pairs an HTTP status with the parsed login reply.
 */
public class HttpResponseLoginRs implements Serializable {

	public static final long serialVersionUID = 1L;

	private int httpStatus;

	private LoginReplyBeanRs loginReplyBeanGX;

	/**
	 * The no-argument constructor leaves httpStatus at 0 and the reply null, so
	 * getLoginReplyBeanGX must be null-checked before its fields are read.
	 */
	public HttpResponseLoginRs() {
		super();
	}

	public HttpResponseLoginRs(int httpStatus, LoginReplyBeanRs loginReplyBeanGX) {
		super();
		this.httpStatus = httpStatus;
		this.loginReplyBeanGX = loginReplyBeanGX;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	public LoginReplyBeanRs getLoginReplyBeanGX() {
		return loginReplyBeanGX;
	}

	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	public void setLoginReplyBeanGX(LoginReplyBeanRs loginReplyBeanGX) {
		this.loginReplyBeanGX = loginReplyBeanGX;
	}

	@Override
	public String toString() {
		return "HttpResponseLoginRs{httpStatus=" + httpStatus + ", loginReplyBeanGX=" + loginReplyBeanGX
				+ "}";
	}
}
