/*
 * ActiveMQ model for one broker and destination that hands out a normal producer and a
 * transactional producer, each built on its first request and then reused. Before building either
 * one, it makes sure the shared connection exists by asking ActiveMQResources for it and attaching
 * a MsgTransportListenerImpl, which reports connection drops and recoveries back to the broker
 * model. Both producers receive this model and read subject, cluster, url and destination through
 * it.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducer;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForNormalProducer;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQMsgForTxProducer;
import com.ai.aif.msgframe.producer.mq.activemq.api.ActiveMQResources;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * activemq生产者模型实现类<br>
 */
public class ActiveMQProducerModel extends AProducerProviderModel implements ProducerModel{

    private final static Logger LOG = LoggerFactory.getLogger(ActiveMQProducerModel.class);

    private IMsgForNormalProducer producer;

    private IMsgForTxProducer txProducer;

    private ActiveMQConnection connection;

    public ActiveMQProducerModel(BrokerModel broker, DestinationInfo bo){
        super(broker,bo);
    }

    @Override
    public synchronized IMsgForNormalProducer getNormalProducer() throws Exception {
        // The producer is created lazily and kept. The getters are synchronized, so two threads
        // racing here build one producer and run init once.
        if(null == producer){
            if(null == connection){
                init();
            }

            producer = new ActiveMQMsgForNormalProducer(this);
        }

        return producer;
    }

    @Override
    public synchronized IMsgForTxProducer getTxProducer() throws Exception {
        if(null == txProducer){
            if(null == connection){
                init();
            }

            txProducer = new ActiveMQMsgForTxProducer(this);
        }

        return txProducer;
    }

    /**
     * If getConnection throws, the JMSException is only logged and connection stays null, so a
     * later first call of the other getter retries init; the producer is still created and opens
     * its own session through ActiveMQResources when it first sends.
     */
    private void init(){
        try {
            connection = ActiveMQResources.getInstance().getConnection(this);

            connection.addTransportListener(new MsgTransportListenerImpl(this));
        } catch (JMSException e) {
            LOG.error("添加activemq生产者与broker的连接监听失败",e);
        }
    }
}
