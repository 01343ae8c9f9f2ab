/*
 * Describes one ONS destination on one broker. Each model instance lazily builds, and then keeps,
 * one normal and one transactional producer wrapper. The wrappers only hold this model; the
 * underlying started ONS clients are shared through OnsResources, keyed by subject and cluster.
 */
package com.ai.aif.msgframe.producer.mq.ons;

import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.IMsgForTxProducer;
import com.ai.aif.msgframe.common.ProducerModel;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.AProducerProviderModel;
import com.ai.aif.msgframe.producer.mq.ons.api.OnsMsgForNormalProducer;
import com.ai.aif.msgframe.producer.mq.ons.api.OnsMsgForTxProducer;

/**
 * Ons连接生成器
 * 
 */
public class OnsProducerModel extends AProducerProviderModel implements
		ProducerModel
{

	/**
	 * 普通消息发送者
	 */
	private IMsgForNormalProducer producer;

	public OnsProducerModel(BrokerModel broker, DestinationInfo bo)
	{
		super(broker, bo);
	}

	/**
	 * 获取普通MQ生产者，首次调用时创建
	 */
	public IMsgForNormalProducer getNormalProducer() throws Exception
	{
		// The wrapper holds only this model, so keeping one is cheap; the network client behind it
		// is looked up in OnsResources on each send.
		if (null == producer)
		{
			producer = new OnsMsgForNormalProducer(this);
		}
		return producer;
	}

	/**
	 * Cached the same way as producer; OnsMsgForTxProducer accepts only the ONS form of
	 * sendMessageInTransaction and throws from its other methods.
	 */
	private IMsgForTxProducer txProducer;

	@Override
	public IMsgForTxProducer getTxProducer() throws Exception
	{
		if (txProducer == null) {
			txProducer = new OnsMsgForTxProducer(this);
		}
		return txProducer;
	}
}
