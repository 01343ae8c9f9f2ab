/*
 * Send modes, each mapped to a lower-case string value; ONEWAY is the only mode defined.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 消息发送方式<br>
 */
public enum SendMode {

    /** 单向发送，不等待结果 */
    ONEWAY("oneway");

    private final String value;

    SendMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
