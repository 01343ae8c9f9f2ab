/*
 * Sends ordinary messages to Kafka for one KafkaProducerModel. send refuses one-way mode and
 * fetches the model's shared client from the KafkaResources singleton. It converts the message,
 * using the model's subject as topic, hands it to the client, and then reports the outcome to an
 * optional CompletionListener. replySend and sendOrderMsg have empty bodies and return without
 * sending.
 */
package com.ai.aif.msgframe.producer.mq.kafka.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.kafka.KafkaProducerModel;

import java.rmi.RemoteException;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.KafkaException;

public class KafkaMsgForNormalProducer extends
        BaseProducer<KafkaProducerModel> implements IMsgForNormalProducer {

    public KafkaMsgForNormalProducer(KafkaProducerModel modelInfo) {
        super(modelInfo);
    }

    /**
     * Singleton cache shared by all instances; clients are keyed by generationUniqueKey, so
     * instances built for the same subject and URL reuse one client.
     */
    private static final KafkaResources RESOURCES = KafkaResources
            .getInstance();

    @Override
    public void send(MsgFMessage message,CompletionListener completionListener)
            throws MsgFrameException, RemoteException {
        // A blank send mode skips the check; only the ONEWAY value is refused, and that happens
        // before any client is looked up or created.
        if (StringUtils.isNotBlank(message.getSendMode())) {
            if (SendMode.ONEWAY.getValue().equals(message.getSendMode())) {
                throw new MsgFrameException(
                        "send exception:Oneway delivery mode for kafka does not support temporarily");
            }
        }
        try {
            Producer<String, byte[]> producer = RESOURCES
                    .getProducerByCache(getModelInfo());
            // KafkaProducer.send is asynchronous and its Future is not kept, so onCompletion below
            // runs once the record is handed to the client, not after the broker acknowledges it.
            producer.send(MessageCovertUtil.transKafkaMessage(
                    getModelInfo().getSubject(), message));
            if(null!=completionListener){
                completionListener.onCompletion(message);
            }
        } catch (MsgFrameException mfEx) {
            if(null!=completionListener){
                completionListener.onException(message,mfEx);
            }
            throw new MsgFrameException(mfEx.getMessage(), mfEx);
        } catch (KafkaException e) {
            if(null!=completionListener){
                completionListener.onException(message,e);
            }
            throw new RemoteException("kafka网络异常", e);
        }
    }

    @Override
    public void replySend(MsgFMessage message) throws MsgFrameException,
            RemoteException
    {

    }

    @Override
    public void sendOrderMsg(MsgFMessage message, String key)
            throws MsgFrameException, RemoteException {

    }
}
