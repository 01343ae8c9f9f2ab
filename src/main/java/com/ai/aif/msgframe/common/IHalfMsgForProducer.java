/*
 * Two-step producer. send returns the broker's SendResult for the half message, and that same
 * SendResult is what commitMessage or rollbackMessage takes to settle it.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.alibaba.rocketmq.client.producer.SendResult;

/**
 * half消息生产者：先发送半消息，再提交或回滚<br>
 */
public interface IHalfMsgForProducer {

    SendResult send(String topic, MsgFMessage message) throws MsgFrameException;

    boolean commitMessage(SendResult sendResult);

    boolean rollbackMessage(SendResult sendResult);
}
