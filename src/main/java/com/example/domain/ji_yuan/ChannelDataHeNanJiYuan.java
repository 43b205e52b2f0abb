/*
 * Carries one channel's record for a single hammer blow: the identifiers inherited from
 * CommonInfoHeNanJiYuan, the current and total hammer counts, a record time, and the values as one
 * string. Gson fills each field from the Chinese key named in its annotation.
 */
package com.example.domain.ji_yuan;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * 单通道的数据
 */
public class ChannelDataHeNanJiYuan extends CommonInfoHeNanJiYuan {
    /**
     * 当前锤数
     */
    @SerializedName("当前锤数")
    private int currentNumOfHammers;

    /**
     * 数值
     */
    @SerializedName("数值")
    private String data;

    /**
     * 总锤数
     */
    @SerializedName("总锤数")
    private int sumNumOfHammers;

    /**
     * 记录时间
     */
    @SerializedName("记录时间")
    private Date testTime;

    public int getCurrentNumOfHammers() {
        return currentNumOfHammers;
    }

    /**
     * The values stay a single unparsed String; splitting or converting them is left to the
     * caller. The field is null if Gson found no matching key.
     */
    public String getData() {
        return data;
    }

    public int getSumNumOfHammers() {
        return sumNumOfHammers;
    }

    public Date getTestTime() {
        return testTime;
    }

    public void setCurrentNumOfHammers(int currentNumOfHammers) {
        this.currentNumOfHammers = currentNumOfHammers;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSumNumOfHammers(int sumNumOfHammers) {
        this.sumNumOfHammers = sumNumOfHammers;
    }

    public void setTestTime(Date testTime) {
        this.testTime = testTime;
    }

    /**
     * Prepends the parent's text with no separator and prints data in full.
     */
    @Override
    public String toString() {
        return super.toString() + "ChannelDataHeNanJiYuan{" +
                "currentNumOfHammers=" + currentNumOfHammers +
                ", sumNumOfHammers=" + sumNumOfHammers +
                ", testTime=" + testTime +
                ", data='" + data + '\'' +
                '}';
    }
}
