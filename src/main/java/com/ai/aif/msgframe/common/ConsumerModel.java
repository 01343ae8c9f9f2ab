/*
 * Contract for a consumer bound to one destination. It subscribes in push or pull style, receives
 * one message by id within a timeout, and unsubscribes by tag. Handlers are given either as
 * processor class names or as IConsumerProcessor instances.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;

/**
 * 消费者模型：推、拉订阅，同步接收与取消订阅<br>
 */
public interface ConsumerModel extends IModelInfo {

    /**
     * subclass entries are processor class names; AConsumerProviderModel.processMsg shows how such
     * names become cached instances.
     */
    void pushSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass);

    void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... processors);

    void pullSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass);

    void pullSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... processors);

    Serializable receive(String messageId, int timeout) throws MsgFrameException, ConsumerException;

    void unsubscribe(ConsumerModel model, String tags) throws MsgFrameException;
}
