/*
 * Upload-side record of one pile test's header, holding identifiers, test and upload times, pile
 * dimensions, GPS data and high-strain test inputs. Nearly every value is a String, numbers and
 * flags included, so formatting, units and parsing are the caller's job; only TestTime and
 * createtime are Dates. It is a plain mutable bean with no annotations, so a field-based
 * serializer emits the field spellings as they stand, capitals included, while bean tools see
 * names derived from the getters.
 */
package com.example.domain.upload;

import java.io.Serializable;
import java.util.Date;

/**
 * 总信息
 */
public class BasicInfoVOGD implements Serializable {

    /**
     * Capitalised field names such as MachineId differ from the bean property machineId that
     * Introspector derives from getMachineId, so field-based and property-based mappers produce
     * different keys for the same value.
     */
    private String MachineId;
    private String BasicInfoid; //试桩ID
    private String serialNo;     //试桩编号（本身）
    private String PileNo; //试桩编号(基础编号)
    private Date TestTime;//测试时间
    private String PileLength;//桩长
    private String PileDiameter; //桩径
    private String PileVelocity; //桩身波速
    private String ConcreteStrength; //砼强度等级
    /**
     * Flag kept as a String with no fixed set of values; nothing here clears Gpslongitude or
     * Gpslatitude when it says the position is absent.
     */
    private String Gpsisvalid; //是否有定位信息
    private String Gpslongitude; //定位经度
    private String Gpslatitude; //定位纬度
    private String Shanggangzheng; //上港证
    /**
     * Separate from TestTime; both Dates are stored and returned by reference, so setters and
     * getters share the caller's objects.
     */
    private Date createtime; //上传时间
    private String creatername;//上传人
    private String lengthundersensor; //通道下方传感器长度
    private String hammerweight;//锤重
    private String sectionArea;//截面积
    private String density;//密度
    /**
     * A String flag rather than a boolean; the hammer fields are stored whatever its value is.
     */
    private String ishighStrainTest; //是不是高应变测桩
    private String hammerDropHeight; //锤落高度
    private String bottomArea;//桩端截面积
    private String sectioncircum;//截面周长
    private String jc;
    private String depthin;
    private String vs;

    public String getBasicInfoid() {
        return BasicInfoid;
    }

    public String getBottomArea() {
        return bottomArea;
    }

    public String getConcreteStrength() {
        return ConcreteStrength;
    }

    public String getCreatername() {
        return creatername;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public String getDensity() {
        return density;
    }

    public String getDepthin() {
        return depthin;
    }

    public String getGpsisvalid() {
        return Gpsisvalid;
    }

    public String getGpslatitude() {
        return Gpslatitude;
    }

    /**
     * Returned as text, so a caller needing a number must parse it; Double.parseDouble throws on a
     * null or non-numeric value.
     */
    public String getGpslongitude() {
        return Gpslongitude;
    }

    public String getHammerDropHeight() {
        return hammerDropHeight;
    }

    public String getHammerweight() {
        return hammerweight;
    }

    public String getIshighStrainTest() {
        return ishighStrainTest;
    }

    public String getJc() {
        return jc;
    }

    public String getLengthundersensor() {
        return lengthundersensor;
    }

    public String getMachineId() {
        return MachineId;
    }

    public String getPileDiameter() {
        return PileDiameter;
    }

    public String getPileLength() {
        return PileLength;
    }

    public String getPileNo() {
        return PileNo;
    }

    public String getPileVelocity() {
        return PileVelocity;
    }

    public String getSectionArea() {
        return sectionArea;
    }

    public String getSectioncircum() {
        return sectioncircum;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getShanggangzheng() {
        return Shanggangzheng;
    }

    public Date getTestTime() {
        return TestTime;
    }

    public String getVs() {
        return vs;
    }

    /**
     * No this. prefix is needed because the field BasicInfoid and the parameter basicInfoid differ
     * in case, and Java names are case-sensitive. Renaming the parameter to match the field would
     * silently turn this line into a self-assignment.
     */
    public void setBasicInfoid(String basicInfoid) {
        BasicInfoid = basicInfoid;
    }

    public void setBottomArea(String bottomArea) {
        this.bottomArea = bottomArea;
    }

    public void setConcreteStrength(String concreteStrength) {
        ConcreteStrength = concreteStrength;
    }

    public void setCreatername(String creatername) {
        this.creatername = creatername;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public void setDensity(String density) {
        this.density = density;
    }

    public void setDepthin(String depthin) {
        this.depthin = depthin;
    }

    public void setGpsisvalid(String gpsisvalid) {
        Gpsisvalid = gpsisvalid;
    }

    public void setGpslatitude(String gpslatitude) {
        Gpslatitude = gpslatitude;
    }

    public void setGpslongitude(String gpslongitude) {
        Gpslongitude = gpslongitude;
    }

    public void setHammerDropHeight(String hammerDropHeight) {
        this.hammerDropHeight = hammerDropHeight;
    }

    public void setHammerweight(String hammerweight) {
        this.hammerweight = hammerweight;
    }

    public void setIshighStrainTest(String ishighStrainTest) {
        this.ishighStrainTest = ishighStrainTest;
    }

    public void setJc(String jc) {
        this.jc = jc;
    }

    public void setLengthundersensor(String lengthundersensor) {
        this.lengthundersensor = lengthundersensor;
    }

    /**
     * The same case-difference rule as setBasicInfoid keeps this assignment pointing at the field.
     */
    public void setMachineId(String machineId) {
        MachineId = machineId;
    }

    public void setPileDiameter(String pileDiameter) {
        PileDiameter = pileDiameter;
    }

    /**
     * Stores the length text as given; "12.5" stays a String, with no unit or number check.
     */
    public void setPileLength(String pileLength) {
        PileLength = pileLength;
    }

    public void setPileNo(String pileNo) {
        PileNo = pileNo;
    }

    public void setPileVelocity(String pileVelocity) {
        PileVelocity = pileVelocity;
    }

    public void setSectionArea(String sectionArea) {
        this.sectionArea = sectionArea;
    }

    public void setSectioncircum(String sectioncircum) {
        this.sectioncircum = sectioncircum;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setShanggangzheng(String shanggangzheng) {
        Shanggangzheng = shanggangzheng;
    }

    /**
     * TestTime receives the caller's Date reference, not a copy.
     */
    public void setTestTime(Date testTime) {
        TestTime = testTime;
    }

    public void setVs(String vs) {
        this.vs = vs;
    }

    /**
     * Lists all 26 fields, starting with BasicInfoid rather than MachineId. Null Strings print as
     * 'null' inside quotes, and the two Dates use Date.toString.
     */
    @Override
    public String toString() {
        return "BasicInfoVOGD{" +
                "BasicInfoid='" + BasicInfoid + '\'' +
                ", MachineId='" + MachineId + '\'' +
                ", serialNo='" + serialNo + '\'' +
                ", PileNo='" + PileNo + '\'' +
                ", TestTime=" + TestTime +
                ", PileLength='" + PileLength + '\'' +
                ", PileDiameter='" + PileDiameter + '\'' +
                ", PileVelocity='" + PileVelocity + '\'' +
                ", ConcreteStrength='" + ConcreteStrength + '\'' +
                ", Gpsisvalid='" + Gpsisvalid + '\'' +
                ", Gpslongitude='" + Gpslongitude + '\'' +
                ", Gpslatitude='" + Gpslatitude + '\'' +
                ", Shanggangzheng='" + Shanggangzheng + '\'' +
                ", createtime=" + createtime +
                ", creatername='" + creatername + '\'' +
                ", lengthundersensor='" + lengthundersensor + '\'' +
                ", hammerweight='" + hammerweight + '\'' +
                ", sectionArea='" + sectionArea + '\'' +
                ", density='" + density + '\'' +
                ", ishighStrainTest='" + ishighStrainTest + '\'' +
                ", hammerDropHeight='" + hammerDropHeight + '\'' +
                ", bottomArea='" + bottomArea + '\'' +
                ", sectioncircum='" + sectioncircum + '\'' +
                ", jc='" + jc + '\'' +
                ", depthin='" + depthin + '\'' +
                ", vs='" + vs + '\'' +
                '}';
    }
}
