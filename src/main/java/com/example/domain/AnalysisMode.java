/*
 * Holds the result state of one analysis as plain data: a has-data flag and a list of sampling
 * points for each of four channels, a separate composite point list, a list of defect times, a
 * low-pass value, and signed pile top and bottom times. Nothing here computes or checks these
 * values. Callers fill them through the setters and read them back, and the class is Serializable
 * so an instance can be stored or passed whole.
 */
package com.example.domain;

import java.io.Serializable;
import java.util.List;

public class AnalysisMode implements Serializable {
	public static final long serialVersionUID = 1L;

	/**
	 * Each channel flag is a raw byte kept apart from its point list, and no code here ties a flag
	 * to whether the matching list is null or empty, so callers must keep the two in step.
	 */
	private byte channel1HasData;
	private byte channel2HasData;
	private byte channel3HasData;
	private byte channel4HasData;
	/**
	 * All five point lists start null and are held by reference, so changes made to a list after a
	 * setter call show up through the getter.
	 */
	private List<SamplingPoint> mPointsComposite;
	private List<SamplingPoint> mPointsOne;
	private List<SamplingPoint> mPointsTwo;
	private List<SamplingPoint> mPointsThree;
	private List<SamplingPoint> mPointsFour;

	private List<Integer> defectTimes;
	private int lowPass;
	/** (有符号)桩顶时间 */
	private int pileTopTime = -1073741823;
	/** (有符号)桩底时间 */
	private int pileBottomTime = 1073741823;

	public byte getChannel1HasData() {
		return channel1HasData;
	}

	public byte getChannel2HasData() {
		return channel2HasData;
	}

	public byte getChannel3HasData() {
		return channel3HasData;
	}

	public byte getChannel4HasData() {
		return channel4HasData;
	}

	public List<Integer> getDefectTimes() {
		return defectTimes;
	}

	public int getLowPass() {
		return lowPass;
	}

	/**
	 * Unless set, bottom time is 1073741823 and top time is its negation, so a fresh instance has
	 * its top time below its bottom time.
	 */
	public int getPileBottomTime() {
		return pileBottomTime;
	}

	public int getPileTopTime() {
		return pileTopTime;
	}

	public List<SamplingPoint> getmPointsComposite() {
		return mPointsComposite;
	}

	public List<SamplingPoint> getmPointsFour() {
		return mPointsFour;
	}

	public List<SamplingPoint> getmPointsOne() {
		return mPointsOne;
	}

	public List<SamplingPoint> getmPointsThree() {
		return mPointsThree;
	}

	public List<SamplingPoint> getmPointsTwo() {
		return mPointsTwo;
	}

	public void setChannel1HasData(byte channel1HasData) {
		this.channel1HasData = channel1HasData;
	}

	public void setChannel2HasData(byte channel2HasData) {
		this.channel2HasData = channel2HasData;
	}

	public void setChannel3HasData(byte channel3HasData) {
		this.channel3HasData = channel3HasData;
	}

	public void setChannel4HasData(byte channel4HasData) {
		this.channel4HasData = channel4HasData;
	}

	public void setDefectTimes(List<Integer> defectTimes) {
		this.defectTimes = defectTimes;
	}

	public void setLowPass(int lowPass) {
		this.lowPass = lowPass;
	}

	/**
	 * (有符号)桩底时间
	 */
	public void setPileBottomTime(int pileBottomTime) {
		this.pileBottomTime = pileBottomTime;
	}

	/**
	 * (有符号)桩顶时间
	 */
	public void setPileTopTime(int pileTopTime) {
		this.pileTopTime = pileTopTime;
	}

	public void setmPointsComposite(List<SamplingPoint> mPointsComposite) {
		this.mPointsComposite = mPointsComposite;
	}

	public void setmPointsFour(List<SamplingPoint> mPointsFour) {
		this.mPointsFour = mPointsFour;
	}

	public void setmPointsOne(List<SamplingPoint> mPointsOne) {
		this.mPointsOne = mPointsOne;
	}

	public void setmPointsThree(List<SamplingPoint> mPointsThree) {
		this.mPointsThree = mPointsThree;
	}

	public void setmPointsTwo(List<SamplingPoint> mPointsTwo) {
		this.mPointsTwo = mPointsTwo;
	}

}
