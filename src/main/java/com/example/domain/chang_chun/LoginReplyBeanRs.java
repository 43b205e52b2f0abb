/*
 * Reads a login reply through Gson: a code, a ticket, and the two expire_in and expire_time
 * values. @SerializedName maps these snake_case keys onto camelCase fields, and
 * HttpResponseLoginRs wraps the result with the HTTP status.
 */
package com.example.domain.chang_chun;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class LoginReplyBeanRs implements Serializable {

	public static final long serialVersionUID = 1L;
	@SerializedName("code")
	private int code;
	/**
	 * expireIn and expireTime are parsed independently; nothing here derives one from the other or
	 * checks that they agree.
	 */
	@SerializedName("expire_in")
	private int expireIn;
	@SerializedName("expire_time")
	private Date expireTime;
	@SerializedName("ticket")
	private String ticket;

	public int getCode() {
		return code;
	}

	public int getExpireIn() {
		return expireIn;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	public String getTicket() {
		return ticket;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setExpireIn(int expireIn) {
		this.expireIn = expireIn;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	@Override
	public String toString() {
		return "LoginReplyBeanRs{" +
				"code=" + code +
				", expireIn=" + expireIn +
				", expireTime=" + expireTime +
				", ticket='" + ticket + '\'' +
				'}';
	}
}
