/*
 * Collects the parameters of one pile test in a Serializable bean: instrument identity, sampling
 * settings, site and pile details, time, and location. Location is given both as a GPS string and
 * as latitude and longitude. Only the field defaults carry logic, and every setter stores its
 * argument unchanged with no range or null check.
 */
package com.example.domain;

import pile.PileType;

import java.io.Serializable;
import java.util.Calendar;

public class TestParamModle implements Serializable {
	public static final long serialVersionUID = 1L;
	/**
	 * machineId, pileType, pileStrength and gps start as empty strings, while serialNum,
	 * constructSite, stakes, testCompany, detectors, remark and calendar start null. Code reading
	 * a fresh instance must handle both cases.
	 */
	private String machineId = "";
	/** 仪器出厂序列号 */
	private String serialNum;
	/**
	 * Sampling length and interval are plain ints with no unit recorded here, and both are 0 until
	 * set.
	 */
	private int samplingLength;
	private int samplingInterval;
	/**
	 * 放大倍数
	 */
	private int gainFactor = 1;
	/** 施工地点 */
	private String constructSite;
	/**
	 * 桩号
	 */
	private String stakes;
	private String testCompany;
	private String detectors;
	private int triggerThreshold;
	/**
	 * Hammering times starts at 4, gain factor at 1 and sensor type at 0. The other numeric
	 * fields, such as triggerThreshold, pileDiameter, pileLength and waveSpeed, take Java's zero
	 * default.
	 */
	private int hammeringTimes = 4;
	/** 桩径 */
	private float pileDiameter;
	/** 桩长 */
	private float pileLength;
	/**
	 * 传感器类型, 默认为 0
	 */
	private int sensorType = 0;
	/**
	 * The Calendar is kept by reference and Calendar is mutable, so changes the caller makes to it
	 * after setCalendar also change the time held here.
	 */
	private Calendar calendar;
	private String pileType = "";
	private String pileStrength = "";
	/**
	 * pileCategory is a byte code read from PileType.GUAN_ZHU_ZHUANG when the instance is created.
	 * setPileCategory accepts any byte without checking it against PileType.
	 */
	private byte pileCategory = PileType.GUAN_ZHU_ZHUANG.getCode();
	private String remark;
	/**
	 * The gps string and the latitude and longitude doubles are separate fields that no code here
	 * keeps consistent. Latitude and longitude start at 0.0.
	 */
	private String gps = "";
	/** 波速 */
	private float waveSpeed;
	/**
	 * 纬度
	 */
	private double latitude;

	/**
	 * 经度
	 */
	private double longitude;

	public Calendar getCalendar() {
		return calendar;
	}

	public String getConstructSite() {
		return constructSite;
	}

	public String getDetectors() {
		return detectors;
	}

	public int getGainFactor() {
		return gainFactor;
	}

	public String getGps() {
		return gps;
	}

	public int getHammeringTimes() {
		return hammeringTimes;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getMachineId() {
		return machineId;
	}

	public byte getPileCategory() {
		return pileCategory;
	}

	public float getPileDiameter() {
		return pileDiameter;
	}

	public float getPileLength() {
		return pileLength;
	}

	public String getPileStrength() {
		return pileStrength;
	}

	public String getPileType() {
		return pileType;
	}

	public String getRemark() {
		return remark;
	}

	public int getSamplingInterval() {
		return samplingInterval;
	}

	public int getSamplingLength() {
		return samplingLength;
	}

	public int getSensorType() {
		return sensorType;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public String getStakes() {
		return stakes;
	}

	public String getTestCompany() {
		return testCompany;
	}

	public int getTriggerThreshold() {
		return triggerThreshold;
	}

	public float getWaveSpeed() {
		return waveSpeed;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public void setConstructSite(String constructSite) {
		this.constructSite = constructSite;
	}

	public void setDetectors(String detectors) {
		this.detectors = detectors;
	}

	public void setGainFactor(int gainFactor) {
		this.gainFactor = gainFactor;
	}

	public void setGps(String gps) {
		this.gps = gps;
	}

	public void setHammeringTimes(int hammeringTimes) {
		this.hammeringTimes = hammeringTimes;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public void setPileCategory(byte pileCategory) {
		this.pileCategory = pileCategory;
	}

	public void setPileDiameter(float pileDiameter) {
		this.pileDiameter = pileDiameter;
	}

	public void setPileLength(float pileLength) {
		this.pileLength = pileLength;
	}

	public void setPileStrength(String pileStrength) {
		this.pileStrength = pileStrength;
	}

	public void setPileType(String pileType) {
		this.pileType = pileType;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setSamplingInterval(int samplingInterval) {
		this.samplingInterval = samplingInterval;
	}

	public void setSamplingLength(int samplingLength) {
		this.samplingLength = samplingLength;
	}

	public void setSensorType(int sensorType) {
		this.sensorType = sensorType;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public void setStakes(String stakes) {
		this.stakes = stakes;
	}

	public void setTestCompany(String testCompany) {
		this.testCompany = testCompany;
	}

	public void setTriggerThreshold(int triggerThreshold) {
		this.triggerThreshold = triggerThreshold;
	}

	public void setWaveSpeed(float waveSpeed) {
		this.waveSpeed = waveSpeed;
	}
}
