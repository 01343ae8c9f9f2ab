/*
 * Transactional producer for ActiveMQ that holds its model through BaseProducer, so model queries
 * such as subject and url answer normally. The two sendMessageInTransaction overloads exist
 * because IMsgForTxProducer declares one for the RocketMQ executor and result types and one for
 * the Aliyun ONS types. A caller checking commit or rollback always gets false.
 */
package com.ai.aif.msgframe.producer.mq.activemq.api;

import com.ai.aif.msgframe.common.IMsgForTxProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;
import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.SendResult;

import java.rmi.RemoteException;

/**
 * activemq事务生产者实现<br>
 */
public class ActiveMQMsgForTxProducer extends BaseProducer<ActiveMQProducerModel> implements IMsgForTxProducer{

    public ActiveMQMsgForTxProducer(ActiveMQProducerModel model){
        super(model);
        // The send, commit, rollback and transaction methods below do nothing: they return false
        // or null.
    }

    @Override
    public void send(MsgFMessageTX txMessage) throws MsgFrameException, RemoteException {
        
    }

    @Override
    public boolean commit() throws MsgFrameException {
        return false;
    }

    @Override
    public boolean rollback() throws MsgFrameException {
        return false;
    }

    @Override
    public SendResult sendMessageInTransaction(MsgFMessage msg, LocalTransactionExecuter executor) throws Exception {
        // For any message and executor, the caller gets a null result rather than an exception.
        return null;
    }

    @Override
	public com.aliyun.openservices.ons.api.SendResult sendMessageInTransaction(MsgFMessage msg,
			com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter executor) throws Exception {
		return null;
	}


}
