/*
 * Adapts an OnsProducerModel to the transactional producer interface, accepting only the ONS form
 * of a transactional send. That overload converts the message against the model's destination info
 * and fetches a started TransactionProducer from the OnsResources singleton. It then sends with
 * the caller's local transaction executor. Every other interface method throws MsgFrameException
 * at once, so plain sends, explicit commit or rollback, and the RocketMQ executor type are all
 * refused.
 */
package com.ai.aif.msgframe.producer.mq.ons.api;

import com.ai.aif.msgframe.common.IMsgForTxProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.ons.OnsProducerModel;
import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.aliyun.openservices.ons.api.Message;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnsMsgForTxProducer extends BaseProducer<OnsProducerModel> implements IMsgForTxProducer {

    private static final Logger LOG = LoggerFactory
            .getLogger(OnsMsgForTxProducer.class);

    private static final OnsResources onsResources = OnsResources.getInstance();

    public OnsMsgForTxProducer(OnsProducerModel modelInfo) throws MsgFrameException {
        super(modelInfo);
    }

    @Override
    public void send(MsgFMessageTX txMessage) throws MsgFrameException, RemoteException {
        throw new MsgFrameException("此实例仅支持事务接口实现,普通发送不支持此方法");
    }

    @Override
    public boolean commit() throws MsgFrameException {
        throw new MsgFrameException("此实例仅支持事务接口实现,普通发送不支持此方法");
    }

    @Override
    public boolean rollback() throws MsgFrameException {
        throw new MsgFrameException("此实例仅支持事务接口实现,普通发送不支持此方法");
    }

    @Override
    public SendResult sendMessageInTransaction(MsgFMessage msg, LocalTransactionExecuter executor) throws Exception {
        // Refuses the RocketMQ executor overload; callers must pass the ONS
        // LocalTransactionExecuter instead.
        throw new MsgFrameException("此实例仅支持Ons事务接口实现,其他MQ发送不支持此方法");
    }

    @Override
    public com.aliyun.openservices.ons.api.SendResult sendMessageInTransaction(MsgFMessage msg,
                                                                               com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter executor)
            throws Exception {
        Message message = MessageCovertUtil.transOnsMessage(getModelInfo()
                .getDestinationInfo(), msg);
        // The executor runs the local transaction and its return value decides commit or rollback
        // of the half message. The third argument, the object handed to the executor, is null, so
        // executors must not rely on it.
        return onsResources.getTxProducerByCache(getModelInfo()).send(message,
                       executor, null);
    }
}
