/*
 * Consumes ActiveMQ messages for one broker and destination, converting each ActiveMQBytesMessage
 * and passing it to processMsg. The push and pull subscribe methods share one session and
 * consumer, created lazily on the real queue or topic. Push sets a JMS listener on that consumer,
 * and pull hands it to an ActiveMQPullConsumerScheduleService. When the session is transacted and
 * the subscription is transactional, a Boolean false result rolls the message back and any other
 * result commits it. receive opens its own short-lived session to read a reply by message id, and
 * unsubscribe closes the shared consumer and session.
 */
package com.ai.aif.msgframe.consumer.mq.activemq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IConsumerProcessor;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.ReceiveMsgFObjectMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.activemq.api.ActiveMQResources;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQConsumerModel extends AConsumerProviderModel implements ConsumerModel{
	private static final Logger log = LoggerFactory
			.getLogger(ActiveMQConsumerModel.class);
	
	private static final ActiveMQResources RESOURCES = ActiveMQResources.getInstance();

	/**
	 * Created by the first getConsumer call and reused by every later subscribe, until unsubscribe
	 * closes it and sets it back to null.
	 */
	private MessageConsumer consumer;

	/**
	 * Owns consumer; its transacted flag decides whether commit or rollback is ever called on
	 * delivered messages.
	 */
	private Session session;

	/**
	 * One instance per model, so init can remove it before adding it again and the connection
	 * never holds it twice.
	 */
	private final MsgTransportListenerImpl transportListener = new MsgTransportListenerImpl(this);

	public ActiveMQConsumerModel(BrokerModel broker, DestinationInfo bo) {
		super(broker, bo);
	}
	
	/**
	 * Steps: register the transport listener, record the subscription, then set a listener on the
	 * shared consumer; if the consumer cannot be created, the error is only logged and no listener
	 * is set.
	 */
	@Override
	public void pushSubscribe(String tags, final Subscribes.Subscribe scribe, final String ... subclass) {
		// Registers this model's transport listener on the connection; a repeated subscribe
		// replaces it rather than adding another.
		init();
		this.scribe = scribe;
		
		try {
			MessageConsumer mc = this.getConsumer();
			mc.setMessageListener(new MessageListener() {
				
				// Captured when the listener is created, so it stays the delivering session even
				// after unsubscribe clears the field.
				Session listenerSession = session;
				
				@Override
				public void onMessage(Message msg) {
					
					try {
						Object consumeResult = processMsg(MessageCovertUtil
								.transActiveMQMessage((ActiveMQBytesMessage) msg),
								subclass);
						// Example: a processor returning Boolean.FALSE rolls back, while a result
						// of null, true or any other object commits.
						if(ActiveMQConsumerModel.this.scribe.getIsTrans()&&listenerSession.getTransacted()) {
							//如果是事务消息
							if(null!=consumeResult&&consumeResult instanceof Boolean&&!((Boolean)consumeResult)) {
								listenerSession.rollback();
							}else {
								listenerSession.commit();
							}
						}
					} catch (Exception e) {
						// Exceptions are logged, and a transacted session rolls the failed message
						// back so that it is delivered again.
						log.error("处理消息失败，失败原因"+ActiveMQConsumerModel.this,e);
						rollback(listenerSession);
					}
				}
			});
		} catch (Exception e) {
			log.error("订阅消息失败："+this,e);
		} 
	}

	/**
	 * 拉消息，暂时不做分批。
	 */
	@Override
	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final String ... subclass) {
		// Follows the same order as push, but the schedule service pulls messages and loads
		// processors from the given class names.
		init();
		this.scribe = scribe;
		try {
			// The service gets the shared consumer and session, so its commits and unsubscribe's
			// close act on the same objects; if the consumer cannot be created, the error is
			// logged and no service starts.
			PullConsumerScheduleService taskSchedule=new ActiveMQPullConsumerScheduleService(this.getConsumer(),session, this,tags,this.scribe);
			taskSchedule.setSubclass(subclass);
			taskSchedule.start();
		} catch (RemoteException e) {
			log.error("订阅消息失败："+this,e);
		}
		 
	}

	/**
	 * 直接返回结果，没有异步的形式
	 */
	@Override
	public Serializable receive(String messageId,int timeout) throws MsgFrameException, ConsumerException {
		Session replySession=null;
		try {
			// Closed in finally with its session, so each synchronous receive uses its own
			// short-lived session and consumer.
			replySession = RESOURCES.createSession(this);
			MessageConsumer consumer = getReplyConsumer(replySession, messageId);
			// The timeout is in milliseconds, as JMS defines it; a null return means nothing
			// matched in time and becomes the exception below.
			ActiveMQBytesMessage activeMQBytesMessage = (ActiveMQBytesMessage) consumer.receive(timeout);
			if(activeMQBytesMessage==null) throw new MsgFrameException("同步消息："+messageId+"请求超时，超时时间："+timeout);
			ReceiveMsgFObjectMessage receiveMsg = (ReceiveMsgFObjectMessage)MessageCovertUtil.transActiveMQMessage(activeMQBytesMessage);
			return receiveMsg.getMsg();

		} catch (JMSException e) {
			throw new MsgFrameException("ActiveMQ发生错误",e);
		}finally{
			if(replySession!=null)
				try {
					replySession.close();
				} catch (JMSException e) {
					throw new MsgFrameException("ActiveMQ发生错误",e);
				}
		}
	}

	private MessageConsumer getReplyConsumer(Session replySession, String messageId) throws JMSException, MsgFrameException {
		MessageConsumer consumer=null;
		// For real queue Q and id abc, the consumer reads Q_reply with the selector msg_message_id
		// = 'abc'; topics throw before anything is received.
		if(isQueueType()){
			//队列类型，获取reply队列
			consumer = replySession.createConsumer(
					replySession.createQueue(getRealQueue()+"_reply"),
					"msg_message_id = '" + messageId +"'");
		}else{
			throw new MsgFrameException("主题不支持同步消息"+this);
		}
		return consumer;
	}

	/*
	 * Consumer to receive direct messages
	 */
	private MessageConsumer getConsumer() throws RemoteException {
		// The destination type comes from getDestinationInfo(): a queue destination gives a queue
		// consumer and anything else a topic consumer; JMS errors are rethrown as RemoteException.
		if(consumer==null){
			try {
				session = RESOURCES.createSession(this);
				Destination destination;
				//是否是队列
				if(getDestinationInfo().isQueueType()){
					destination=session.createQueue(getRealQueue());
				}else{
					destination=session.createTopic(getRealQueue());
				}
				consumer = session.createConsumer(destination);
			} catch (JMSException e) {
				throw new RemoteException("activemq网络异常"+this,e);
			}
		}
		return consumer;
	}

	private void init(){
		try {
			// A JMSException here is only logged, and subscribing continues without the transport
			// listener.
			ActiveMQConnection conn = RESOURCES.getConnection(this);
			conn.removeTransportListener(transportListener);
			conn.addTransportListener(transportListener);
		} catch (JMSException e) {
			log.error("添加activemq消费者与broker的连接监听失败",e);
		}
	}
	
	/**
	 * 事务会话中处理失败的消息回滚，由broker重新投递
	 */
	static void rollback(Session session) {
		try {
			// Non-transacted sessions are left alone; a failed rollback is only logged, so the
			// listener or pull loop keeps running.
			if(session.getTransacted()) {
				session.rollback();
			}
		} catch (JMSException e) {
			log.error("消息回滚失败",e);
		}
	}

	/**
	 * Push listeners read this at each delivery, so setScribe changes their commit decision; the
	 * pull service keeps the instance passed to it.
	 */
	private Subscribes.Subscribe scribe;

	public Subscribes.Subscribe getScribe() {
		return scribe;
	}

	public void setScribe(Subscribes.Subscribe scribe) {
		this.scribe = scribe;
	}
	
	  /**
	   * Differs from the class-name variant only in passing processor instances, which the
	   * schedule service uses in preference to class names.
	   */
	  @Override
	  public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final IConsumerProcessor ... processors){
			init();
			this.scribe = scribe;
			try {
				PullConsumerScheduleService taskSchedule = new ActiveMQPullConsumerScheduleService(this.getConsumer(),session, this,tags,this.scribe);
				taskSchedule.setConsumerProcessor(processors);
				taskSchedule.start();
			} catch (RemoteException e) {
				log.error("订阅消息失败："+this,e);
			} 
		  
	  }

	@Override
	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, final IConsumerProcessor... processors) {
		init();
		this.scribe = scribe;
		
		try {
			MessageConsumer mc = this.getConsumer();
			mc.setMessageListener(new MessageListener() {
				
				Session listenerSession = session;
				
				@Override
				public void onMessage(Message msg) {
					
					try {
						Object consumeResult = processMsg(MessageCovertUtil
								.transActiveMQMessage((ActiveMQBytesMessage) msg),
								processors);
						if(ActiveMQConsumerModel.this.scribe.getIsTrans()&&listenerSession.getTransacted()) {
							//如果是事务消息
							if(null!=consumeResult&&consumeResult instanceof Boolean&&!((Boolean)consumeResult)) {
								listenerSession.rollback();
							}else {
								listenerSession.commit();
							}
						}
					} catch (Exception e) {
						log.error("处理消息失败，失败原因"+ActiveMQConsumerModel.this,e);
						rollback(listenerSession);
					}
				}
			});
		} catch (Exception e) {
			log.error("订阅消息失败："+this,e);
		} 
		
	}

	@Override
	public void unsubscribe(ConsumerModel model, String tags) throws MsgFrameException {
		try {
			// Closing the consumer makes the pull loop get javax.jms.IllegalStateException and
			// stop. A JMSException skips the remaining steps and leaves the fields set.
			consumer.close();
			session.close();
			RESOURCES.stopConnection(this);
			// Clearing the fields makes the next getConsumer create a fresh session and consumer.
			consumer = null;
			session = null;
		} catch (JMSException e) {
			log.error("消费者停止消费出现异常",e);
		}
	}
	
}
