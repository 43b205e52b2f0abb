/*
 * Maps the login JSON through Gson, where each @SerializedName gives the exact key used when
 * reading or writing. The Java fields stay lower camel case, while the JSON uses the capitalized
 * keys AppId, AppSecret, AccountId, AccountSecret and Timestamp and a lowercase token key.
 * Renaming a field leaves the JSON unchanged as long as its annotation stays, but editing an
 * annotation string changes the key on the wire.
 */
package com.example.domain.chang_chun;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 长春返回的登录信息bean,获取 <code>token</code>
 *
 */
public class LoginBeanRs implements Serializable{

	public static final long serialVersionUID = 1L;
	@SerializedName("AppId")
	private String appId;
	@SerializedName("AppSecret")
	private String appSecret;
	@SerializedName("AccountId")
	private String accountId;
	@SerializedName("AccountSecret")
	private String accountSecret;
	@SerializedName("Timestamp")
	private int timestamp;
	/**
	 * Unlike the other five keys, token is lowercase in the JSON, matching this annotation
	 * exactly.
	 */
	@SerializedName("token")
	private String token;

	public String getAccountId() {
		return accountId;
	}

	public String getAccountSecret() {
		return accountSecret;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public String getToken() {
		return token;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public void setAccountSecret(String accountSecret) {
		this.accountSecret = accountSecret;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
	public String toString() {
		return "LoginBeanRs{" +
				"appId='" + appId + '\'' +
				", appSecret='" + appSecret + '\'' +
				", accountId='" + accountId + '\'' +
				", accountSecret='" + accountSecret + '\'' +
				", timestamp=" + timestamp +
				", token='" + token + '\'' +
				'}';
	}
}
