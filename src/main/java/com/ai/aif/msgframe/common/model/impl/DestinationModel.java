/*
 * A configured topic or queue: the parsed Destination element plus whether it came from the queue
 * list. getDestination and getCfg return the same object.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.asiainfo.msgframe.Destination;

/**
 * 配置中的一个目的地：主题或队列<br>
 */
public class DestinationModel {

    private final Destination destination;

    private final boolean queueType;

    public DestinationModel(Destination destination, boolean queueType) {
        this.destination = destination;
        this.queueType = queueType;
    }

    public Destination getDestination() {
        return destination;
    }

    /**
     * 目的地配置，其order属性表示顺序消息
     */
    public Destination getCfg() {
        return destination;
    }

    public boolean isQueueType() {
        return queueType;
    }
}
