/*
 * Answers every broker transaction check with a commit, whatever the message, so any queried half
 * message gets delivered.
 */
package com.ai.aif.msgframe.producer.mq.ons.api;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;

public class TransactionCheckListenerImpl implements LocalTransactionChecker{


	@Override
	public TransactionStatus check(Message msg) {
		return TransactionStatus.CommitTransaction;
	}

}
