/*
 * Builds one pile's test record for upload. It holds identity (BaseInfoId, PileNo, MachineId,
 * SerialNo), test time, pile length, diameter, velocity and concrete strength, a GPS validity byte
 * with longitude and latitude, and a list of per-channel records. Like UploadChannelDataRs, it
 * uses capitalized field names without annotations, so any tool that reflects on its fields sees
 * those names.
 */
package com.example.domain.chang_chun;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class UploadTestDataRs implements Serializable {

	private static final long serialVersionUID = 1L;

	private String BaseInfoId;

	private String PileNo;

	private Date TestTime;

	private float PileLength;

	/**
	 * PileDiameter is a String while PileLength and PileVelocity are floats, so filling it from
	 * TestParamModle's float pileDiameter needs an explicit conversion.
	 */
	private String PileDiameter;

	private float PileVelocity;

	private String ConcreteStrength;

	private String ShangGangZheng;

	private String MachineId;

	private String SerialNo;

	/**
	 * GpsIsValid is a byte kept beside the two coordinates, which default to 0.0; no code here
	 * links the byte to their values.
	 */
	private byte GpsIsValid;

	private double GpsLongitude;

	private double GpsLatitude;

	/**
	 * Channels starts null, and the setter keeps the caller's list itself, so later edits to that
	 * list appear in this record.
	 */
	private List<UploadChannelDataRs> Channels;

	public String getBaseInfoId() {
		return BaseInfoId;
	}

	public List<UploadChannelDataRs> getChannels() {
		return Channels;
	}

	public String getConcreteStrength() {
		return ConcreteStrength;
	}

	public byte getGpsIsValid() {
		return GpsIsValid;
	}

	public double getGpsLatitude() {
		return GpsLatitude;
	}

	public double getGpsLongitude() {
		return GpsLongitude;
	}

	public String getMachineId() {
		return MachineId;
	}

	public String getPileDiameter() {
		return PileDiameter;
	}

	public float getPileLength() {
		return PileLength;
	}

	public String getPileNo() {
		return PileNo;
	}

	public float getPileVelocity() {
		return PileVelocity;
	}

	public String getSerialNo() {
		return SerialNo;
	}

	public String getShangGangZheng() {
		return ShangGangZheng;
	}

	public Date getTestTime() {
		return TestTime;
	}

	/**
	 * As in UploadChannelDataRs, setters assign to the capitalized field without this, relying on
	 * its case difference from the parameter.
	 */
	public void setBaseInfoId(String baseInfoId) {
		BaseInfoId = baseInfoId;
	}

	public void setChannels(List<UploadChannelDataRs> channels) {
		Channels = channels;
	}

	public void setConcreteStrength(String concreteStrength) {
		ConcreteStrength = concreteStrength;
	}

	public void setGpsIsValid(byte gpsIsValid) {
		GpsIsValid = gpsIsValid;
	}

	public void setGpsLatitude(double gpsLatitude) {
		GpsLatitude = gpsLatitude;
	}

	public void setGpsLongitude(double gpsLongitude) {
		GpsLongitude = gpsLongitude;
	}

	public void setMachineId(String machineId) {
		MachineId = machineId;
	}

	public void setPileDiameter(String pileDiameter) {
		PileDiameter = pileDiameter;
	}

	public void setPileLength(float pileLength) {
		PileLength = pileLength;
	}

	public void setPileNo(String pileNo) {
		PileNo = pileNo;
	}

	public void setPileVelocity(float pileVelocity) {
		PileVelocity = pileVelocity;
	}

	public void setSerialNo(String serialNo) {
		SerialNo = serialNo;
	}

	public void setShangGangZheng(String shangGangZheng) {
		ShangGangZheng = shangGangZheng;
	}

	public void setTestTime(Date testTime) {
		TestTime = testTime;
	}

	@Override
	public String toString() {
		// Lists every field in declaration order. Channels is printed through the list's own
		// toString, which formats each element with that element's toString.
		return "UploadTestDataRs{" +
				"BaseInfoId='" + BaseInfoId + '\'' +
				", PileNo='" + PileNo + '\'' +
				", TestTime=" + TestTime +
				", PileLength=" + PileLength +
				", PileDiameter='" + PileDiameter + '\'' +
				", PileVelocity=" + PileVelocity +
				", ConcreteStrength='" + ConcreteStrength + '\'' +
				", ShangGangZheng='" + ShangGangZheng + '\'' +
				", MachineId='" + MachineId + '\'' +
				", SerialNo='" + SerialNo + '\'' +
				", GpsIsValid=" + GpsIsValid +
				", GpsLongitude=" + GpsLongitude +
				", GpsLatitude=" + GpsLatitude +
				", Channels=" + Channels +
				'}';
	}
}
