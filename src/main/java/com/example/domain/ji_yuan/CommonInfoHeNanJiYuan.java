/*
 * Base bean for the ji_yuan header and channel records, holding the five String identifiers they
 * share. Gson fills each field from the Chinese key named in its annotation, and subclasses
 * inherit both the fields and Serializable. There are no checks, so a missing key leaves its field
 * null.
 */
package com.example.domain.ji_yuan;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 共有属性
 */
public class CommonInfoHeNanJiYuan implements Serializable {
    /**
     * Covers only this class; a subclass without its own declaration gets a value computed from
     * its class shape.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 文件名
     */
    @SerializedName("文件名")
    private String fileName;

    /**
     * 测试仪编号
     */
    @SerializedName("测试仪编号")
    private String machineId;

    /**
     * 设备商标识
     */
    @SerializedName("设备商标识")
    private String manufacturer;

    /**
     * 试桩编号
     */
    @SerializedName("试桩编号")
    private String pileNum;

    /**
     * 流水号
     */
    @SerializedName("流水号")
    private String serialNum;

    /**
     * Static accessor that always returns 1L; bean introspection skips static methods, so it is
     * not seen as a property.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMachineId() {
        return machineId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getPileNum() {
        return pileNum;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setPileNum(String pileNum) {
        this.pileNum = pileNum;
    }

    public void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    /**
     * Prints only these five fields; subclasses append their own text directly after the closing
     * brace.
     */
    @Override
    public String toString() {
        return "CommonInfoHeNanJiYuan{" +
                "manufacturer='" + manufacturer + '\'' +
                ", machineId='" + machineId + '\'' +
                ", serialNum='" + serialNum + '\'' +
                ", pileNum='" + pileNum + '\'' +
                ", fileName='" + fileName + '\'' +
                '}';
    }
}
