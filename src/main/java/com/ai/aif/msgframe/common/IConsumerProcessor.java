/*
 * Handler called once per message; with several handlers, processMsg returns the last one's
 * result.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 单条消息处理器，返回Boolean false表示处理失败<br>
 */
public interface IConsumerProcessor {

    Object process(MsgFMessage message);
}
