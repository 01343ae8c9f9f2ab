/*
 * Implements the transactional producer interface for Kafka without sending anything. Every method
 * returns at once: send and replySend do nothing, commit and rollback return false, and both
 * sendMessageInTransaction overloads return null. One overload takes the RocketMQ executor type
 * and the other takes the ONS type.
 */
package com.ai.aif.msgframe.producer.mq.kafka.api;

import com.ai.aif.msgframe.common.IMsgForTxProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.SendResult;

import java.rmi.RemoteException;

public class KafkaMsgForTxProducer extends BaseProducer<BaseModelInfo> implements IMsgForTxProducer{
    public KafkaMsgForTxProducer(BaseModelInfo modelInfo){
        super(modelInfo);
    }

    @Override
    public void send(MsgFMessageTX message) throws MsgFrameException, RemoteException {

    }

    @Override
    public boolean commit() throws MsgFrameException {
        // Reports false rather than throwing, so a caller must treat false as not committed.
        return false;
    }


    @Override
    public boolean rollback() throws MsgFrameException {
        return false;
    }

    public void replySend(MsgFMessage message) throws MsgFrameException, RemoteException {

    }

    @Override
    public SendResult sendMessageInTransaction(MsgFMessage msg, LocalTransactionExecuter executor) throws Exception {
        // Returns null instead of a SendResult, so any caller of either overload must check for
        // null before reading a result.
        return null;
    }

    @Override
    public com.aliyun.openservices.ons.api.SendResult sendMessageInTransaction(MsgFMessage msg, com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter executor) throws Exception {
        return null;
    }
}
