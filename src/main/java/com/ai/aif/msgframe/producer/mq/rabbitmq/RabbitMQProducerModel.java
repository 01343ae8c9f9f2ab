/*
 * Binds a RabbitMQ broker and destination into a producer model that hands out one normal
 * producer, created on first request and reused afterwards. No transactional producer is offered.
 */
package com.ai.aif.msgframe.producer.mq.rabbitmq;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducer;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.rabbitma.api.RabbitMQMsgForNormalProducer;

public class RabbitMQProducerModel extends AProducerProviderModel implements ProducerModel
{
    private IMsgForNormalProducer producer;
    private IMsgForTxProducer txProducer;
    
    public RabbitMQProducerModel(final BrokerModel broker, final DestinationInfo bo)
    {
        super(broker, bo);
    }
    
    @Override
    public IMsgForNormalProducer getNormalProducer()
    {
        // The producer keeps this model and reads its destination type, queue name and connection
        // settings from it.
        if (null == producer)
            producer = new RabbitMQMsgForNormalProducer(this);
        return producer;
    }
    
    @Override
    public IMsgForTxProducer getTxProducer() throws MsgFrameException
    {
        // Callers get null here and must not use it as a transactional producer.
        return null;
    }
}
