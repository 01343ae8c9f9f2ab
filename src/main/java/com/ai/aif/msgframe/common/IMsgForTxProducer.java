/*
 * Transactional producer with two styles. In the first, a MsgFMessageTX is sent and then settled
 * by commit or rollback. In the second, sendMessageInTransaction sends a message together with a
 * local transaction executor. That method has one overload for the RocketMQ client and one for the
 * ONS client.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.SendResult;

import java.rmi.RemoteException;

/**
 * 事务消息生产者<br>
 */
public interface IMsgForTxProducer {

    void send(MsgFMessageTX txMessage) throws MsgFrameException, RemoteException;

    boolean commit() throws MsgFrameException;

    boolean rollback() throws MsgFrameException;

    SendResult sendMessageInTransaction(MsgFMessage msg, LocalTransactionExecuter executor) throws Exception;

    /**
     * Same as the overload above, but typed for the Aliyun ONS client; the types are fully
     * qualified so they don't clash with the imported RocketMQ ones.
     */
    com.aliyun.openservices.ons.api.SendResult sendMessageInTransaction(MsgFMessage msg,
            com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter executor) throws Exception;
}
