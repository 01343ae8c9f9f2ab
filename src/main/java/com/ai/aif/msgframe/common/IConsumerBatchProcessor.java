/*
 * Handler that takes a whole list of consumed messages in one call, as
 * AConsumerProviderModel.processBatchMsg passes it.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.util.List;

/**
 * 批量消息处理器，返回Boolean false表示处理失败<br>
 */
public interface IConsumerBatchProcessor {

    Object process(List<MsgFMessage> messages);
}
