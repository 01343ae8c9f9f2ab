/*
 * Serializable message envelope that MessageCovertUtil turns into bytes with Java serialization
 * for every broker. Each instance starts with a random UUID as its id, so a new message is
 * distinct until setMessageId overwrites that id, for example with a request's id when answering
 * it. The other properties are plain strings with no checks. Header attributes live in a mutable
 * map that travels inside the serialized object.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 消息框架的消息：发送方式、存活时间、优先级、过滤标签等属性，以及把应答与请求配对的消息id<br>
 */
public class MsgFMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 请求的id；应答消息设为所应答请求的id */
    private String messageId = UUID.randomUUID().toString();

    private String sendMode;

    /** 存活时间，单位秒 */
    private String liveTimes;

    private String priority;

    private String filterTag;

    /** 重新消费的延迟级别 */
    private String reconsumePeriodLevel;

    /**
     * The reference is final, but entries can be added or replaced. A second setHeaderAttribute
     * with the same name overwrites the first value, and getHeaderAttribute returns null for a
     * name never set.
     */
    private final Map<String, String> headers = new HashMap<String, String>();

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSendMode() {
        return sendMode;
    }

    public void setSendMode(String sendMode) {
        this.sendMode = sendMode;
    }

    public String getLiveTimes() {
        return liveTimes;
    }

    public void setLiveTimes(String liveTimes) {
        this.liveTimes = liveTimes;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getFilterTag() {
        return filterTag;
    }

    public void setFilterTag(String filterTag) {
        this.filterTag = filterTag;
    }

    public String getReconsumePeriodLevel() {
        return reconsumePeriodLevel;
    }

    public void setReconsumePeriodLevel(String reconsumePeriodLevel) {
        this.reconsumePeriodLevel = reconsumePeriodLevel;
    }

    public String getHeaderAttribute(String name) {
        return headers.get(name);
    }

    public void setHeaderAttribute(String name, String value) {
        headers.put(name, value);
    }
}
