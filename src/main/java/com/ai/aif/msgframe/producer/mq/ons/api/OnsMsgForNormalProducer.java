/*
 * Sends ONS messages for one OnsProducerModel. send and sendOrderMsg both convert the framework
 * message against the model's destination info and take a started client from the OnsResources
 * singleton. send uses the plain producer and reports to an optional CompletionListener.
 * sendOrderMsg uses the order producer with a sharding key, and replySend does nothing.
 */
package com.ai.aif.msgframe.producer.mq.ons.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.ons.OnsProducerModel;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.order.OrderProducer;

import java.rmi.RemoteException;

public class OnsMsgForNormalProducer extends BaseProducer<OnsProducerModel> implements IMsgForNormalProducer {
	private static final OnsResources RESOURCES = OnsResources.getInstance();

	public OnsMsgForNormalProducer(OnsProducerModel modelInfo)
	{
		super(modelInfo);
	}

	/** {@inheritDoc} */
	@Override
	public void send(MsgFMessage message, CompletionListener completionListener) throws Exception {

		// Conversion and client lookup run before the try, so their failures, such as a blank
		// ProducerId, reach the caller without the listener being notified.
		Message rmsg = MessageCovertUtil.transOnsMessage(getModelInfo()
				.getDestinationInfo(), message);
		Producer producer = RESOURCES.getProducerByCache(getModelInfo());
		try {
			// The send blocks until it returns; onCompletion is called only after it returns
			// without an exception.
			producer.send(rmsg);
			if (null != completionListener) {
				completionListener.onCompletion(message);
			}
		} catch (Exception e) {
			if (null != completionListener) {
				completionListener.onException(message, e);
			}

			// The listener is told first, then the failure is rethrown with the topic and tag in
			// the text.
			throw new Exception("Ons普通消息发送异常,topic="
					+ rmsg.getTopic() + ",tag=" + rmsg.getTag() + ",msgId="
					, e);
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

		Message rmsg = MessageCovertUtil.transOnsMessage(getModelInfo()
				.getDestinationInfo(), message);
		OrderProducer producer = RESOURCES
				.getOrderProducerByCache(getModelInfo());
		try
		{
			// The key picks the ordering shard: messages sent with the same key keep their order
			// relative to each other.
			producer.send(rmsg, key);
		} catch (Exception e)
		{

			// Unlike send, no listener is involved; any client failure becomes a MsgFrameException
			// carrying topic and tag.
			throw new MsgFrameException("Ons普通消息发送异常,topic="
					+ rmsg.getTopic() + ",tag=" + rmsg.getTag() + ",msgId=",
					e);
		}
	}
}
