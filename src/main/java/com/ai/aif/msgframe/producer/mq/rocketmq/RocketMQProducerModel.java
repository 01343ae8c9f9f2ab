/*
 * Binds a RocketMQ broker and destination into a producer model. It creates its normal and its
 * transactional producer on first request, returns the same instance afterwards, and passes this
 * model to both. It also derives a key from the subject and URL.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducer;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RocketMQMsgForNormalProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RocketMQMsgForTxProducer;

public class RocketMQProducerModel extends AProducerProviderModel implements ProducerModel
{
    private IMsgForNormalProducer producer;
    private IMsgForTxProducer txProducer;
    
    public RocketMQProducerModel(final BrokerModel broker, final DestinationInfo bo)
    {
        super(broker, bo);
    }
    
    @Override
    public IMsgForNormalProducer getNormalProducer()
    {
        if (null == producer)
            producer = new RocketMQMsgForNormalProducer(this);
        return producer;
    }
    
    @Override
    public IMsgForTxProducer getTxProducer() throws MsgFrameException
    {
        if (null == txProducer)
            txProducer = new RocketMQMsgForTxProducer(this);
        return txProducer;
    }
    
    public String generationUniqueKey()
    {
        // Example: subject "orders" with a URL whose hashCode is 12345 gives "orders_12345". A
        // negative hash gives a key like "orders_-42", and different URLs can share a hash.
        return getSubject() + "_" + getUrl().hashCode();
    }
}
