/*
 * Holds the header record of one pile test. The @SerializedName annotations tell Gson which
 * Chinese JSON key fills each field, and the fields inherited from CommonInfoHeNanJiYuan bind the
 * same way. The object is a plain mutable bean with no validation, so every value stays exactly as
 * it was parsed or set. Flags such as whether to integrate are ints, lengths and intervals are
 * floats, and coordinates are doubles. toString joins the parent's text with this class's own
 * fields.
 */
package com.example.domain.ji_yuan;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * 基本信息（总信息）
 */
public class BasicInfoHeNanJiYuan extends CommonInfoHeNanJiYuan {
    /**
     * Same value as the parent's serialVersionUID, but each class in a Serializable chain checks
     * its own; changing it makes data written by Java serialization under the old value fail to
     * read back with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 采样间隔是否自动计算
     */
    @SerializedName("采样间隔是否自动计算")
    private int autoCalculateSamplingInterval;

    /**
     * 采样数量
     */
    @SerializedName("采样数量")
    private int channelCount;

    /**
     * 当前锤数
     */
    @SerializedName("当前锤数")
    private int currentNumOfHammers;

    /**
     * 缺陷位置
     */
    @SerializedName("缺陷位置")
    private int defect;

    /**
     * E指数
     */
    @SerializedName("E指数")
    private int exponentialAmplification;

    /**
     * E指数放大位置
     */
    @SerializedName("E指数放大位置")
    private float exponentialAmplificationPosition;

    /**
     * 文件类型
     */
    @SerializedName("文件类型")
    private int fileType;

    /**
     * 高通滤波
     */
    @SerializedName("高通滤波")
    private int highPass;

    /**
     * 是否积分
     */
    @SerializedName("是否积分")
    private int isIntegral;

    /**
     * 工地纬度
     */
    @SerializedName("工地纬度")
    private double latitude;

    /**
     * 工地经度
     */
    @SerializedName("工地经度")
    private double longitude;

    /**
     * 低通滤波
     */
    @SerializedName("低通滤波")
    private int lowPass;

    /**
     * 桩底
     */
    @SerializedName("桩底")
    private int pileBottom;

    /**
     * 桩径
     */
    @SerializedName("桩径")
    private int pileDiameter;

    /**
     * 预设桩长
     */
    @SerializedName("预设桩长")
    private float pileLen;

    /**
     * 桩头
     */
    @SerializedName("桩头")
    private long pileTop;

    /**
     * 点源距
     */
    @SerializedName("点源距")
    private int pointSourceDistance;

    /**
     * 探头系数
     */
    @SerializedName("探头系数")
    private float probeCoefficient;

    /**
     * 探头类型
     */
    @SerializedName("探头类型")
    private int probeType;

    /**
     * 工程名称
     */
    @SerializedName("工程名称")
    private String projectName;

    /**
     * 备注
     */
    @SerializedName("备注")
    private String remark;

    /**
     * 采样点数
     */
    @SerializedName("采样点数")
    private int samplingCount;

    /**
     * 采样间隔
     */
    @SerializedName("采样间隔")
    private float samplingInterval;

    /**
     * 总锤数
     */
    @SerializedName("总锤数")
    private int sumNumOfHammers;

    /**
     * 测桩时间
     */
    @SerializedName("测桩时间")
    private Date testTime;

    /**
     * 预设波速
     */
    @SerializedName("预设波速")
    private int waveSpeed;

    /**
     * Returned as an int rather than a boolean; the class applies no 0/1 rule, so any number the
     * JSON held comes back unchanged.
     */
    public int getAutoCalculateSamplingInterval() {
        return autoCalculateSamplingInterval;
    }

    /**
     * Bound to the 采样数量 key, a different key from the 采样点数 key behind samplingCount, so the two
     * getters read separate JSON values.
     */
    public int getChannelCount() {
        return channelCount;
    }

    public int getCurrentNumOfHammers() {
        return currentNumOfHammers;
    }

    public int getDefect() {
        return defect;
    }

    public int getExponentialAmplification() {
        return exponentialAmplification;
    }

    public float getExponentialAmplificationPosition() {
        return exponentialAmplificationPosition;
    }

    public int getFileType() {
        return fileType;
    }

    public int getHighPass() {
        return highPass;
    }

    public int getIsIntegral() {
        return isIntegral;
    }

    /**
     * Latitude and longitude are doubles and keep their default 0.0 when Gson finds no matching
     * key, so an unset site reads as 0.0, 0.0 rather than null.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLowPass() {
        return lowPass;
    }

    public int getPileBottom() {
        return pileBottom;
    }

    /**
     * pileDiameter is an int while pileLen is a float; a fractional JSON value such as 0.8 under
     * the diameter key is not rounded, and Gson's read fails with a JsonSyntaxException instead.
     */
    public int getPileDiameter() {
        return pileDiameter;
    }

    public float getPileLen() {
        return pileLen;
    }

    /**
     * pileTop is a long while pileBottom is an int, so getPileTop() - getPileBottom() is computed
     * in long arithmetic and must be cast back for int use.
     */
    public long getPileTop() {
        return pileTop;
    }

    public int getPointSourceDistance() {
        return pointSourceDistance;
    }

    public float getProbeCoefficient() {
        return probeCoefficient;
    }

    public int getProbeType() {
        return probeType;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getRemark() {
        return remark;
    }

    public int getSamplingCount() {
        return samplingCount;
    }

    /**
     * The class never recomputes this from the auto-calculate flag; it only returns what was
     * stored.
     */
    public float getSamplingInterval() {
        return samplingInterval;
    }

    public int getSumNumOfHammers() {
        return sumNumOfHammers;
    }

    /**
     * Returns the stored Date object itself, so a caller that calls setTime on it changes this
     * record too.
     */
    public Date getTestTime() {
        return testTime;
    }

    public int getWaveSpeed() {
        return waveSpeed;
    }

    public void setAutoCalculateSamplingInterval(int autoCalculateSamplingInterval) {
        this.autoCalculateSamplingInterval = autoCalculateSamplingInterval;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setCurrentNumOfHammers(int currentNumOfHammers) {
        this.currentNumOfHammers = currentNumOfHammers;
    }

    public void setDefect(int defect) {
        this.defect = defect;
    }

    public void setExponentialAmplification(int exponentialAmplification) {
        this.exponentialAmplification = exponentialAmplification;
    }

    public void setExponentialAmplificationPosition(float exponentialAmplificationPosition) {
        this.exponentialAmplificationPosition = exponentialAmplificationPosition;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setHighPass(int highPass) {
        this.highPass = highPass;
    }

    public void setIsIntegral(int isIntegral) {
        this.isIntegral = isIntegral;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLowPass(int lowPass) {
        this.lowPass = lowPass;
    }

    public void setPileBottom(int pileBottom) {
        this.pileBottom = pileBottom;
    }

    public void setPileDiameter(int pileDiameter) {
        this.pileDiameter = pileDiameter;
    }

    public void setPileLen(float pileLen) {
        this.pileLen = pileLen;
    }

    public void setPileTop(long pileTop) {
        this.pileTop = pileTop;
    }

    public void setPointSourceDistance(int pointSourceDistance) {
        this.pointSourceDistance = pointSourceDistance;
    }

    public void setProbeCoefficient(float probeCoefficient) {
        this.probeCoefficient = probeCoefficient;
    }

    public void setProbeType(int probeType) {
        this.probeType = probeType;
    }

    /**
     * Null is accepted; toString then prints projectName='null'.
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSamplingCount(int samplingCount) {
        this.samplingCount = samplingCount;
    }

    public void setSamplingInterval(float samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    public void setSumNumOfHammers(int sumNumOfHammers) {
        this.sumNumOfHammers = sumNumOfHammers;
    }

    /**
     * Keeps the caller's Date reference without copying it, so later changes to that Date show up
     * here.
     */
    public void setTestTime(Date testTime) {
        this.testTime = testTime;
    }

    /**
     * Any int is stored, including zero or negatives; nothing here checks it against pileLen.
     */
    public void setWaveSpeed(int waveSpeed) {
        this.waveSpeed = waveSpeed;
    }

    /**
     * Output is the parent's text followed by this class's block with no separator, e.g.
     * CommonInfoHeNanJiYuan{...}BasicInfoHeNanJiYuan{currentNumOfHammers=3, ...}. All 26 own
     * fields appear, in an order unlike their declaration, and testTime is printed by
     * Date.toString in the JVM default time zone.
     */
    @Override
    public String toString() {
        return super.toString() + "BasicInfoHeNanJiYuan{" +
                "currentNumOfHammers=" + currentNumOfHammers +
                ", sumNumOfHammers=" + sumNumOfHammers +
                ", testTime=" + testTime +
                ", projectName='" + projectName + '\'' +
                ", fileType=" + fileType +
                ", pileLen=" + pileLen +
                ", pileDiameter=" + pileDiameter +
                ", waveSpeed=" + waveSpeed +
                ", highPass=" + highPass +
                ", lowPass=" + lowPass +
                ", isIntegral=" + isIntegral +
                ", probeType=" + probeType +
                ", exponentialAmplification=" + exponentialAmplification +
                ", exponentialAmplificationPosition=" + exponentialAmplificationPosition +
                ", pileTop=" + pileTop +
                ", pileBottom=" + pileBottom +
                ", defect=" + defect +
                ", autoCalculateSamplingInterval=" + autoCalculateSamplingInterval +
                ", samplingInterval=" + samplingInterval +
                ", probeCoefficient=" + probeCoefficient +
                ", channelCount=" + channelCount +
                ", samplingCount=" + samplingCount +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", remark='" + remark + '\'' +
                ", pointSourceDistance=" + pointSourceDistance +
                '}';
    }
}
