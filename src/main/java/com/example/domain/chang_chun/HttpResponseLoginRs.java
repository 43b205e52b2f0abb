package com.example.domain.chang_chun;

import java.io.Serializable;

/**
 * Pairs an HTTP status with the parsed login reply. The no-arg constructor leaves status 0 and the
 * reply null.
 */
public class HttpResponseLoginRs implements Serializable {

	public static final long serialVersionUID = 1L;

	private int httpStatus;

	private LoginReplyBeanRs loginReplyBeanGX;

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
		// Nests the reply's own toString, printing "null" when no reply is set.
		return "HttpResponseLoginRs{httpStatus=" + httpStatus + ", loginReplyBeanGX=" + loginReplyBeanGX
				+ "}";
	}
}
