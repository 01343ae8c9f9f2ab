/*
 * Abstract base for provider-specific producer models that joins the broker and destination data
 * kept by BaseModelInfo to the ProducerModel contract; the constructor only passes both on to the
 * superclass.
 */
package com.ai.aif.msgframe.producer.mq;

import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

/**
 * 消息发送端mq模型抽象类<br>
 */
public abstract class AProducerProviderModel extends BaseModelInfo implements ProducerModel{

    public AProducerProviderModel(BrokerModel broker, DestinationInfo bo) {
        super(broker, bo);
    }
}
