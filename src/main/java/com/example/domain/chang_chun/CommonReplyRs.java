package com.example.domain.chang_chun;

import java.io.Serializable;

/**
 * code reads 0 and dataKey null until set. An unset reply cannot be told apart from one whose code
 * really is 0.
 */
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
