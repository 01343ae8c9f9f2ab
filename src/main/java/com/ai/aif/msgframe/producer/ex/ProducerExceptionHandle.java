/*
 * Default producer-side exception handler: processException writes the failed message, its topic
 * and the throwable with its stack trace to the error log, and does nothing else.
 */
package com.ai.aif.msgframe.producer.ex;

import com.ai.aif.msgframe.common.exception.IExceptionPersitence;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息发送端默认异常处理实现<br>
 */
public class ProducerExceptionHandle implements IExceptionPersitence{

	private final static Logger log = LoggerFactory.getLogger(ProducerExceptionHandle.class);
	
	@Override
	public void processException(MsgFMessage message,String topic, Throwable ex) {
		
		log.error("发送端发生错误,错误消息："+message+" 消息主题："+topic+" 异常信息：",ex);
	}

}
