/*
 * Reports interruptions and resumptions of a consumer model's ActiveMQ connection to that model's
 * broker, passing -1 and 0 respectively, and logs each event; command and exception callbacks do
 * nothing.
 */
package com.ai.aif.msgframe.consumer.mq.activemq;

import java.io.IOException;

import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MsgTransportListenerImpl implements TransportListener {

	private static final Logger LOG = LoggerFactory
			.getLogger(MsgTransportListenerImpl.class);
	
	/**
	 * The model whose broker and URL every callback uses.
	 */
	private ActiveMQConsumerModel activeMQModel;
	
	public MsgTransportListenerImpl(ActiveMQConsumerModel model){
		activeMQModel = model;
	}
	
	public void onCommand(Object o) {
		
	}

	public void onException(IOException e) {
		
	}

	/**
	 * 连接中断,网络异常或服务器挂掉
	 */
	public void transportInterupted() {
		try {
			// If this call fails, the failure is logged and the interruption is still logged
			// below.
			activeMQModel.getBroker().handleRequest(-1, activeMQModel);
		} catch (Exception e) {
			LOG.error("activemq消费者资源隔离失败，"+activeMQModel.getUrl(),e);
		}
		LOG.error("transportInterupted,消费者与服务器"+activeMQModel.getUrl()+"连接发生中断......");

	}

	/**
	 * 连接恢复,网络连接恢复或服务器启动恢复
	 */
	public void transportResumed() {
		try {
			activeMQModel.getBroker().handleRequest(0, activeMQModel);
		} catch (Exception e) {
			LOG.error("activemq资源隔离恢复失败，"+activeMQModel.getUrl(),e);
		}
		LOG.error("transportInterupted,消费者与服务器"+activeMQModel.getUrl()+"重新连接成功......");
	}

}
