/*
 * One instance describes one pile's outcome within a batch. The bean computes no progress itself,
 * so a consumer derives overall progress by comparing order with countOfPiles.
 */
package com.example.domain.chang_chun;

import java.io.Serializable;

/** 长春上传过程中的错误信息.包括某个桩的错误信息pileName,该桩具体错误信息errMsg */
public class UploadProgressBean implements Serializable {
	public static final long serialVersionUID = 1L;
	/** 上传的桩的总数，用来统计上传整体的进度 */
	private int countOfPiles;
	/** 表示当前上传为第几个桩 */
	private int order;
	/** 桩名称 */
	private String pileName;
	/** 上传是否成功 */
	private boolean success;
	/** 错误信息 */
	private String errMsg;

	public int getCountOfPiles() {
		return countOfPiles;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public int getOrder() {
		return order;
	}

	public String getPileName() {
		return pileName;
	}

	/**
	 * success starts false and errMsg null, so a bean filled without setSuccess(true) reads as a
	 * failed upload with no message.
	 */
	public boolean isSuccess() {
		return success;
	}

	public void setCountOfPiles(int countOfPiles) {
		this.countOfPiles = countOfPiles;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setPileName(String pileName) {
		this.pileName = pileName;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

}
