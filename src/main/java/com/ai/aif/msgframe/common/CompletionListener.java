/*
 * Callback that a sender reports each message's outcome to: onCompletion on success, or
 * onException with the failure.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 消息发送结果回调<br>
 */
public interface CompletionListener {

    void onCompletion(MsgFMessage message);

    void onException(MsgFMessage message, Exception exception);
}
