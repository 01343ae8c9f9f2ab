/*
 * Wraps a RocketMQ TransactionMQProducer for transactional messages. The constructor keeps the
 * destination info and calls init. init starts a producer in the group "<center>_<cluster>",
 * registers TransactionCheckListenerImpl for broker checks, and creates each configured topic and
 * queue on the broker. sendMessageInTransaction converts the message and hands it, with the
 * caller's LocalTransactionExecuter, to that producer. Each instance owns its own producer rather
 * than using the RocketMQResources cache.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.IMsgForTxProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQTranMsgForProducer;
import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.message.Message;
import com.asiainfo.msgframe.Destination;
import com.asiainfo.msgframe.Destinations;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rocketmq的事务消息生产者.
 */
public class RocketMQMsgForTxProducer extends BaseProducer<BaseModelInfo> implements IMsgForTxProducer {
    private static final Logger LOG = LoggerFactory.getLogger(RocketMQTranMsgForProducer.class);
	/**
	 * Set once by init. It stays null only if startup fails, and in that case the constructor
	 * throws.
	 */
	private TransactionMQProducer producer;
	private DestinationInfo destinationInfo;
	/**
	 * Field initializers run before the constructor body, so the listener already exists when init
	 * registers it.
	 */
	private TransactionCheckListener checkListener = new TransactionCheckListenerImpl();
	
	public RocketMQMsgForTxProducer(BaseModelInfo modelInfo) throws MsgFrameException{
		super(modelInfo);
		// Read later by sendMessageInTransaction for every message conversion, so it must be set
		// before any send.
		destinationInfo = modelInfo.getDestinationInfo();
		init();
	}
	
	/** 
	 * rocketmq不支持
	 */
	@Override
	public void send(MsgFMessageTX txMessage) throws MsgFrameException,
			RemoteException {
		
	}

	/** 
	 * rocketmq不支持
	 */
	@Override
	public boolean commit() throws MsgFrameException {
		return false;
	}

	/** 
	 * rocketmq不支持
	 */
	@Override
	public boolean rollback() throws MsgFrameException {
		return false;
	}

	/** 
	 * rocketmq不支持
	 */
	public void replySend(MsgFMessage message) throws MsgFrameException,
			RemoteException {
	}

	private void init() throws MsgFrameException {
		try {
			if( null == producer ){
				//生产者组名：中心名称_集群名称
				String clusterName = getModelInfo().getClusterName();
				// Uses the first configured center only. A null name falls back to
				// "defaultcenter", giving a group such as "defaultcenter_c1".
				String centerName  = ContainerModel.getInstance().getCfg().getCenters().getCenterArray(0).getName();
				if(null == centerName){
					centerName = "defaultcenter";
				}
				producer = new TransactionMQProducer(centerName+"_"+clusterName);
				producer.setNamesrvAddr(getUrl());
				// Appending the current time in milliseconds makes the instance name differ
				// between producers created at different moments in the same group.
				producer.setInstanceName(centerName+"_"+System.currentTimeMillis());
				producer.setTransactionCheckListener(checkListener);
				producer.start();
				LOG.error("事务消息生产者启动成功！producerGroup:" + centerName+"_"+clusterName);
				Destinations destinations = ContainerModel.getInstance().getCfg().getDestinations();
				Destination[]   topicList =destinations.getTopicArray();
				Destination[]   queueList =destinations.getQueueArray();
				if(topicList!=null){
					for(Destination topic:topicList){
						// Each configured destination is created as a topic with its configured
						// number of queues, with MixAll.DEFAULT_TOPIC as the key. Queues take the
						// same path below because the broker only knows topics. A destination that
						// findDestination cannot resolve throws, and the catch below handles it.
						producer.createTopic(MixAll.DEFAULT_TOPIC, topic.getName(), ContainerModel.getInstance().findDestination(topic.getName()).getDestination().getNumber());
					}
				}
				if(queueList!=null){
					for(Destination queue:queueList){
						producer.createTopic(MixAll.DEFAULT_TOPIC, queue.getName(), ContainerModel.getInstance().findDestination(queue.getName()).getDestination().getNumber());
					}
				}
			}
		} catch (Exception e) {
			LOG.error("事务消息客户端启动失败", e);
			// Shuts down a producer that was already started before the failure, then fails the
			// constructor through MsgFrameException.
			if( null != producer ){
				producer.shutdown();
			}
			throw new MsgFrameException("事务消息客户端启动失败", e);
		}
	}
	
	@Override
	public SendResult sendMessageInTransaction(final MsgFMessage msg, final LocalTransactionExecuter executor)
	        throws Exception {
		final Message rmsg = MessageCovertUtil.transRocketMQMessage(destinationInfo,msg);
		// The null third argument is the value the executor receives as its argument for the local
		// transaction branch.
		return producer.sendMessageInTransaction(rmsg, executor, null);
	}

	@Override
	public com.aliyun.openservices.ons.api.SendResult sendMessageInTransaction(
			MsgFMessage msg,
			com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter executor)
					throws Exception {
		return null;
	}
}
