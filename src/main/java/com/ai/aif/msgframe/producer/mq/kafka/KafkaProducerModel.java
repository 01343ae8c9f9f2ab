/*
 * Describes one Kafka destination on one broker and hands out producers for it. getNormalProducer
 * builds a new KafkaMsgForNormalProducer over this model on each call, and getTxProducer returns
 * null. generationUniqueKey pairs the subject with the URL hash, and KafkaResources uses that key
 * to share one Kafka client per pair.
 */
package com.ai.aif.msgframe.producer.mq.kafka;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducer;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.kafka.api.KafkaMsgForNormalProducer;

public class KafkaProducerModel extends AProducerProviderModel implements
        ProducerModel {

    public KafkaProducerModel(BrokerModel broker, DestinationInfo bo) {
        super(broker, bo);
    }

    @Override
    public String getRealQueue() {
        // Every '*' in the inherited queue name becomes 'All', so 'order.*' is returned as
        // 'order.All'.
        return super.getRealQueue().replace("*", "All");
    }
    public String generationUniqueKey(){
        // Subject, underscore, then the String hash of the broker URL: subject 'orders' with URL
        // hash 12345 gives 'orders_12345', and a negative hash gives 'orders_-12345'.
        return getSubject()+"_"+getUrl().hashCode();
    }

    public IMsgForNormalProducer getNormalProducer() throws Exception {
        return new KafkaMsgForNormalProducer(this);
    }

    public IMsgForTxProducer getTxProducer() {
      return null;
    }




}
