/*
 * Upload-side record of one channel's test data, carrying sampling settings, the channel values,
 * the sample time and upload metadata. It holds a BasicInfoid string, the same field name
 * BasicInfoVOGD uses, but nothing here checks that it matches a header. Every setting and the
 * channel values are Strings with no parsing or checks. It is a plain mutable bean, and its Date
 * fields are stored and returned by reference.
 */
package com.example.domain.upload;

import java.io.Serializable;
import java.util.Date;

/**
 * 试桩数据
 */

public class TestDataVOGD implements Serializable {
    /**
     * id is the only lowercase field, so setId needs this. to tell it from its parameter, while
     * the other setters rely on case differences between field and parameter.
     */
    private String id;
    private String BasicInfoid;
    private String SignalType;
    private String SampleInterval; //采样间隔
    private String SampleGain;  //测试增益
    private String SampleLength;
    private String SensorSensitive;//传感器灵敏度
    private String FilterFrequency; //滤波频率
    /**
     * Holds the channel values as one String with no length or format limit; toString prints it in
     * full.
     */
    private String ChannelData;

    private Date SampleTime;//测试时间
    private Date CreateTime;
    private String CreaterName;

    public String getBasicInfoid() {
        return BasicInfoid;
    }

    public String getChannelData() {
        return ChannelData;
    }

    public Date getCreateTime() {
        return CreateTime;
    }

    public String getCreaterName() {
        return CreaterName;
    }

    public String getFilterFrequency() {
        return FilterFrequency;
    }

    public String getId() {
        return id;
    }

    public String getSampleGain() {
        return SampleGain;
    }

    public String getSampleInterval() {
        return SampleInterval;
    }

    public String getSampleLength() {
        return SampleLength;
    }

    public Date getSampleTime() {
        return SampleTime;
    }

    public String getSensorSensitive() {
        return SensorSensitive;
    }

    public String getSignalType() {
        return SignalType;
    }

    public void setBasicInfoid(String basicInfoid) {
        BasicInfoid = basicInfoid;
    }

    public void setChannelData(String channelData) {
        ChannelData = channelData;
    }

    public void setCreateTime(Date createTime) {
        CreateTime = createTime;
    }

    public void setCreaterName(String createrName) {
        CreaterName = createrName;
    }

    public void setFilterFrequency(String filterFrequency) {
        FilterFrequency = filterFrequency;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSampleGain(String sampleGain) {
        SampleGain = sampleGain;
    }

    public void setSampleInterval(String sampleInterval) {
        SampleInterval = sampleInterval;
    }

    public void setSampleLength(String sampleLength) {
        SampleLength = sampleLength;
    }

    /**
     * SampleTime keeps the caller's Date reference, so later changes to that Date show up here.
     */
    public void setSampleTime(Date sampleTime) {
        SampleTime = sampleTime;
    }

    public void setSensorSensitive(String sensorSensitive) {
        SensorSensitive = sensorSensitive;
    }

    public void setSignalType(String signalType) {
        SignalType = signalType;
    }

    /**
     * Prints all 12 fields, with SampleTime placed before ChannelData although it is declared
     * after it.
     */
    @Override
    public String toString() {
        return "TestDataVOGD{" +
                "id='" + id + '\'' +
                ", BasicInfoid='" + BasicInfoid + '\'' +
                ", SignalType='" + SignalType + '\'' +
                ", SampleInterval='" + SampleInterval + '\'' +
                ", SampleGain='" + SampleGain + '\'' +
                ", SampleLength='" + SampleLength + '\'' +
                ", SensorSensitive='" + SensorSensitive + '\'' +
                ", FilterFrequency='" + FilterFrequency + '\'' +
                ", SampleTime=" + SampleTime +
                ", ChannelData='" + ChannelData + '\'' +
                ", CreateTime=" + CreateTime +
                ", CreaterName='" + CreaterName + '\'' +
                '}';
    }
}
