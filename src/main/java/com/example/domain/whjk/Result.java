/*
 * Getters only: the fields are filled by deserialization, and data is typed by the caller's type
 * argument.
 */
package com.example.domain.whjk;

/**
 * The analysis system's reply: {status, msg, data}.
 */
public class Result<T> {

    private int status;
    private String msg;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
