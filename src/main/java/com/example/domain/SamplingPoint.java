/*
 * Describes a point by two coordinate pairs that are set independently: the real values and the
 * values used when drawing. The two-argument constructor fills only the real pair and leaves the
 * draw pair at 0.
 */
package com.example.domain;

import java.io.Serializable;

public class SamplingPoint implements Comparable<SamplingPoint>, Serializable {
	public static final long serialVersionUID = 1L;

	/** 实际x */
	private float realX;

	/** 实际y */
	private float realY;

	/** 画图时X值 */
	private float drawX;

	/** 画图时Y值 */
	private float drawY;

	public SamplingPoint() {
		super();
	}

	public SamplingPoint(float realX, float realY) {
		super();
		this.realX = realX;
		this.realY = realY;
	}

	/** 按实际y的绝对值比较 */
	@Override
	public int compareTo(SamplingPoint another) {
		// Only the magnitude of realY is compared; realX and both draw values are ignored. For
		// example, realY of -3 against 2 gives 3 > 2 and returns 1, while -2 against 2 returns 0,
		// so sorting a list puts the smallest magnitudes first.
		if (Math.abs(this.realY) > Math.abs(another.getRealY())) {
			return 1;
		} else if (Math.abs(this.realY) == Math.abs(another.getRealY())) {
			return 0;
		} else {
			return -1;
		}
	}

	public float getDrawX() {
		return drawX;
	}

	public float getDrawY() {
		return drawY;
	}

	public float getRealX() {
		return realX;
	}

	public float getRealY() {
		return realY;
	}

	public void setDrawX(float drawX) {
		this.drawX = drawX;
	}

	public void setDrawY(float drawY) {
		this.drawY = drawY;
	}

	public void setRealX(float realX) {
		this.realX = realX;
	}

	public void setRealY(float realY) {
		this.realY = realY;
	}

	@Override
	public String toString() {
		return "SamplingPoint{" +
				"realX=" + realX +
				", realY=" + realY +
				", drawX=" + drawX +
				", drawY=" + drawY +
				'}';
	}
}
