/*
 * Runs the pull side of an ActiveMQ subscription. One task is scheduled once, after the pull
 * delay, on a pool sized by the pull thread count, and it keeps calling receive on the consumer
 * handed over by ActiveMQConsumerModel. Each message is converted and passed to processor
 * instances or, when none are set, to processors loaded from class names. It is then committed or
 * rolled back on the shared session. The loop ends only when the consumer throws
 * javax.jms.IllegalStateException, after which the pool is shut down.
 */
package com.ai.aif.msgframe.consumer.mq.activemq;

import com.ai.aif.msgframe.common.IConsumerBatchProcessor;
import com.ai.aif.msgframe.common.IConsumerProcessor;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.thread.ThreadFactoryImpl;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.asiainfo.msgframe.Subscribes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQPullConsumerScheduleService extends PullConsumerScheduleService {
	private static final Logger log = LoggerFactory
			.getLogger(ActiveMQPullConsumerScheduleService.class);
	/**
	 * Owned by the model; unsubscribe closing it is what ends the loop.
	 */
	private MessageConsumer messageConsumer;
	/**
	 * The model's shared session; JMS commit and rollback act on everything received in it since
	 * the last commit or rollback.
	 */
	private Session pullSession;
	
	
	private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

	public ActiveMQPullConsumerScheduleService(MessageConsumer messageConsumer,Session session, AConsumerProviderModel model,
			String subExpression, Subscribes.Subscribe scribe) {
		super(model, subExpression, scribe);
		this.messageConsumer = messageConsumer;
		this.pullSession = session;
		log.info("开始创建ActiveMQPullConsumerScheduleService"+getModel());
	}

	@Override
	public void start() {
		scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(this.getPullThreadNums(), new ThreadFactoryImpl(
				"PullMsgThread-" + this.getSubjectName()));
		
		// Runs once after the pull delay; the task then loops, passing over a message that
		// fails, until the consumer is closed, and then shuts the pool down.
		scheduledThreadPoolExecutor.schedule(new Runnable() {
			@Override
			public void run() {
						Message message=null;
						
						while (true) {
						try {
							// Waits up to 5000 ms; a null return just starts the next wait, so an
							// idle destination keeps the loop polling.
							message = messageConsumer.receive(5000);
								if(message!=null){
									MsgFMessage msg = MessageCovertUtil
											.transActiveMQMessage((ActiveMQBytesMessage) message);
									
									Object[] consumerProcessors=ActiveMQPullConsumerScheduleService.this.getConsumerProcessor();
									
									
									Object consumeResult=null;
									
									// Processor instances take precedence over class names; every
									// matching processor runs, and only the last result decides
									// the commit; a class that cannot be loaded rolls back.
									if(null!=consumerProcessors&&consumerProcessors.length>0){
										for(Object consumerProcessor:consumerProcessors){
											if(consumerProcessor instanceof IConsumerProcessor){
												consumeResult = ActiveMQPullConsumerScheduleService.this.getModel().processMsg(msg, (IConsumerProcessor)consumerProcessor);
											}else if(consumerProcessor instanceof IConsumerBatchProcessor){
												// A batch processor gets a one-element list, because
												// messages are pulled one at a time.
												List<MsgFMessage> msgList=new ArrayList<>();
												msgList.add(msg);
												consumeResult = ActiveMQPullConsumerScheduleService.this.getModel().processBatchMsg(msgList, (IConsumerBatchProcessor) consumerProcessor);
											}
										}
									}else{
										
										// Class names are resolved through the cached-instance
										// loader; when loading fails, the break means later
										// classes never see this message.
										for(String className:ActiveMQPullConsumerScheduleService.this.getSubclass()){
											try {
												Object processor = ObjectInstanceLoaderHelper
														.getCacheObjectByClassName(className);
												if(processor instanceof IConsumerProcessor){
													consumeResult = ActiveMQPullConsumerScheduleService.this.getModel().processMsg(msg, (IConsumerProcessor)processor);
												}else if(processor instanceof IConsumerBatchProcessor){
													List<MsgFMessage> msgList=new ArrayList<>();
													msgList.add(msg);
													consumeResult = ActiveMQPullConsumerScheduleService.this.getModel().processBatchMsg(msgList, (IConsumerBatchProcessor) processor);
												}
												
												
												
											} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
												e.printStackTrace();
												consumeResult = Boolean.FALSE;
												break;
											}
											
										}
									}
									
									
									
									
									// Example: with processors returning false and then true, the
									// message commits, because only the last result counts; null
									// also commits. Without both flags, nothing is committed or
									// rolled back here.
									if(ActiveMQPullConsumerScheduleService.this.scribe.getIsTrans()&&ActiveMQPullConsumerScheduleService.this.pullSession.getTransacted()) {
										//如果是事务消息
										if(null!=consumeResult&&consumeResult instanceof Boolean&&!((Boolean)consumeResult)) {
											ActiveMQPullConsumerScheduleService.this.pullSession.rollback();
										}else {
											ActiveMQPullConsumerScheduleService.this.pullSession.commit();
										}
									}
								}
						} catch (javax.jms.IllegalStateException e) {
							// 消费者已关闭（取消订阅）：停止拉取并释放线程池
							scheduledThreadPoolExecutor.shutdown();
							return;
						} catch (Exception e) {
							// Any other failure, such as a processor exception or a
							// ClassCastException for a non-bytes message, is printed and rolled
							// back on a transacted session, and the loop continues.
							e.printStackTrace();
							ActiveMQConsumerModel.rollback(pullSession);
						}
						}
			}
		}, this.getPullNextDelayTimeMillis(), TimeUnit.MILLISECONDS);
	}
}
