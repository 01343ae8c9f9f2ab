/*
 * Runs the pull side of a RabbitMQ subscription on a channel supplied by the consumer model.
 * start() creates a scheduled pool and schedules one task after getPullNextDelayTimeMillis(). That
 * task registers a QueueingConsumer and then blocks on nextDelivery in an endless loop. Each
 * delivery is converted to a MsgFMessage and passed to the model, either through the processor
 * instances set on this service or, when none are set, through instances looked up from the class
 * names in getSubclass(). Queue destinations read the named queue; fanout destinations bind a
 * private server-named queue to the exchange.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq;

import com.ai.aif.msgframe.common.IConsumerBatchProcessor;
import com.ai.aif.msgframe.common.IConsumerProcessor;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class RabbitMQPullConsumerScheduleService extends
		PullConsumerScheduleService {
	
	private static final Logger log = LoggerFactory.getLogger(RabbitMQPullConsumerScheduleService.class);

	private Channel channel;
	
	/**
	 * Each start() call schedules a single task on a new pool, so a pool larger than one does not
	 * add pulling threads.
	 */
	private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
	
	public RabbitMQPullConsumerScheduleService(Channel channel, AConsumerProviderModel model,
			String subExpression, Subscribes.Subscribe scribe) {
		super(model, subExpression, scribe);
		this.channel = channel;
		log.info("开始创建ActiveMQPullConsumerScheduleService" + getModel());
	}

	@Override
	public void start() {
		//任务只延迟执行一次，之后在任务内循环阻塞拉取消息
		scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(
				getPullThreadNums(), 
				new ThreadFactoryImpl("PullMsgThread-"+getSubjectName()));
		// schedule() runs the task once rather than periodically; the loop inside the task keeps
		// that thread pulling.
		scheduledThreadPoolExecutor.schedule(new Runnable(){
			@Override
			public void run() {
				try {
					String realQueue = getModel().getRealQueue();
					QueueingConsumer consumer = new QueueingConsumer(channel);
					if(isQueueType()){
						// autoAck is true, so a message that fails processing below is not
						// redelivered.
						channel.basicConsume(realQueue, true, consumer);
					}else{
						// A server-named, exclusive, auto-delete queue, giving this puller its own
						// copy of every fanout message.
						String queue = channel.queueDeclare().getQueue();
						channel.queueBind(queue, realQueue, "");
						channel.basicConsume(queue, true, consumer);
					}
					
					// A message whose conversion or processing fails is logged and the loop goes
					// on. It ends, with a log, once the channel shuts down or the consume is
					// cancelled.
					while(true){
						try {
							QueueingConsumer.Delivery delivery = consumer.nextDelivery();
							MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(delivery.getBody());
				    		Object[] consumerProcessors = getConsumerProcessor();
				    		Object consumeResult = null;
				    		// Every processor is called in order with the same message;
				    		// consumeResult ends up holding only the last result.
				    		if(null != consumerProcessors && consumerProcessors.length > 0){
				    			for(Object consumerProcessor : consumerProcessors){
				    				if(consumerProcessor instanceof IConsumerProcessor){
				    					consumeResult = getModel().processMsg(msg, (IConsumerProcessor)consumerProcessor);
				    				}else if(consumerProcessor instanceof IConsumerBatchProcessor){
				    					// A batch processor still gets one message per call,
				    					// wrapped in a single-element list.
				    					List<MsgFMessage> msgList = new ArrayList<MsgFMessage>();
				    					msgList.add(msg);
				    					consumeResult = getModel().processBatchMsg(msgList, (IConsumerBatchProcessor)consumerProcessor);
				    				}
				    			}
				    		}else{
				    			for(String className : getSubclass()){
				    				try {
				    					// Instances are cached by class name. A class that fails
				    					// to load or instantiate has its stack trace printed and
				    					// is skipped, while the remaining names still get the
				    					// message.
				    					Object processor = ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);
										if(processor instanceof IConsumerProcessor){
											consumeResult = getModel().processMsg(msg, (IConsumerProcessor)processor);
										}else if(processor instanceof IConsumerBatchProcessor){
											List<MsgFMessage> msgList = new ArrayList<MsgFMessage>();
					    					msgList.add(msg);
					    					consumeResult = getModel().processBatchMsg(msgList, (IConsumerBatchProcessor)processor);
										}
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
									} catch (InstantiationException e) {
										e.printStackTrace();
									} catch (IllegalAccessException e) {
										e.printStackTrace();
									}
				    			}
				    		}
						} catch (ShutdownSignalException | ConsumerCancelledException e1) {
							// 通道关闭或消费被取消后不能再取消息，结束拉取
							log.error("拉取消息结束，通道已关闭"+RabbitMQPullConsumerScheduleService.this, e1);
							return;
						} catch (Exception e1) {
							log.error("处理消息失败，失败原因"+RabbitMQPullConsumerScheduleService.this, e1);
						}
					}
					
				} catch (IOException e) {
					// An IOException while registering the consumer ends the task without a retry,
					// so this service pulls nothing afterwards.
					log.error("处理消息失败", e);
				}
			}
		}, getPullNextDelayTimeMillis(), TimeUnit.MILLISECONDS);
	}
}
