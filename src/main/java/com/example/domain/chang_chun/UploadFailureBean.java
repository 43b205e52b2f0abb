/*
 * Pairs a pile number with the message from its failed upload; both start null and are stored
 * unchanged.
 */
package com.example.domain.chang_chun;

import java.io.Serializable;

public class UploadFailureBean implements Serializable {

	public static final long serialVersionUID = 1L;

	private String pileNum;

	private String uploadErrMsg;

	public String getPileNum() {
		return pileNum;
	}
	public String getUploadErrMsg() {
		return uploadErrMsg;
	}
	public void setPileNum(String pileNum) {
		this.pileNum = pileNum;
	}
	public void setUploadErrMsg(String uploadErrMsg) {
		this.uploadErrMsg = uploadErrMsg;
	}
}
