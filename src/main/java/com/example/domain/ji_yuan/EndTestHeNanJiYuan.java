/*
 * Gson maps the int status to the JSON key 状态; the other fields come from CommonInfoHeNanJiYuan.
 */
package com.example.domain.ji_yuan;

import com.google.gson.annotations.SerializedName;

/**
 * 结束测试
 */
public class EndTestHeNanJiYuan extends CommonInfoHeNanJiYuan {
    /**
     * 状态
     */
    @SerializedName("状态")
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
