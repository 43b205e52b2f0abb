/*
 * Holds a reply's numeric code and data key, the payload that HttpResponseRs pairs with an HTTP
 * status; toString prints both, with the key quoted.
 */
package com.example.domain.chang_chun;

import java.io.Serializable;

public class CommonReplyRs implements Serializable {

	public static final long serialVersionUID = 1L;

	private int code;

	private String dataKey;

	public int getCode() {
		return code;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	@Override
	public String toString() {
		return "CommonReplyRs{code=" + code + ", dataKey='" + dataKey + "'}";
	}
}
