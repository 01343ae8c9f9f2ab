/*
 * Answers every broker check on a pending transactional message with COMMIT_MESSAGE, whatever the
 * message holds, so unresolved messages are committed.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.common.message.MessageExt;

public class TransactionCheckListenerImpl implements TransactionCheckListener 
{

	@Override
	public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
		return LocalTransactionState.COMMIT_MESSAGE;
	}
}
