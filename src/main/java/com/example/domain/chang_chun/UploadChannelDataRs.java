/*
 * Carries one channel's upload record: sampling interval, gain, length and time, sensor
 * sensitivity, filter frequency, signal type, data version, the owning BaseInfoId, and the channel
 * data as a String. UploadTestDataRs holds a list of these under Channels.
 */
package com.example.domain.chang_chun;

import java.io.Serializable;
import java.util.Date;

public class UploadChannelDataRs implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fields are capitalized while accessors use normal bean names. Tools that reflect on fields
	 * see BaseInfoId and the like, whereas JavaBean introspection derives baseInfoId from
	 * getBaseInfoId.
	 */
	private String BaseInfoId;

	private byte DataVersion;

	private float SampleInterval;

	private int SampleGain;

	private float SensorSensitive;

	private int FilterFrequency;

	private byte SignalType;

	private int SampleLength;

	private Date SampleTime;

	private String ChannelData;

	public String getBaseInfoId() {
		return BaseInfoId;
	}

	public String getChannelData() {
		return ChannelData;
	}

	public byte getDataVersion() {
		return DataVersion;
	}

	public int getFilterFrequency() {
		return FilterFrequency;
	}

	public int getSampleGain() {
		return SampleGain;
	}

	public float getSampleInterval() {
		return SampleInterval;
	}

	public int getSampleLength() {
		return SampleLength;
	}

	public Date getSampleTime() {
		return SampleTime;
	}

	public float getSensorSensitive() {
		return SensorSensitive;
	}

	public byte getSignalType() {
		return SignalType;
	}

	/**
	 * There is no this prefix because the capitalized field and the lowercase parameter differ in
	 * case, which Java treats as distinct names. If the parameter were given the field's exact
	 * spelling, the assignment would do nothing.
	 */
	public void setBaseInfoId(String baseInfoId) {
		BaseInfoId = baseInfoId;
	}

	public void setChannelData(String channelData) {
		ChannelData = channelData;
	}

	public void setDataVersion(byte dataVersion) {
		DataVersion = dataVersion;
	}

	public void setFilterFrequency(int filterFrequency) {
		FilterFrequency = filterFrequency;
	}

	public void setSampleGain(int sampleGain) {
		SampleGain = sampleGain;
	}

	public void setSampleInterval(float sampleInterval) {
		SampleInterval = sampleInterval;
	}

	public void setSampleLength(int sampleLength) {
		SampleLength = sampleLength;
	}

	public void setSampleTime(Date sampleTime) {
		SampleTime = sampleTime;
	}

	public void setSensorSensitive(float sensorSensitive) {
		SensorSensitive = sensorSensitive;
	}

	public void setSignalType(byte signalType) {
		SignalType = signalType;
	}
}
