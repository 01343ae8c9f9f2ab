/*
 * Subscribes this model to a RabbitMQ destination in one of two ways. In push mode a
 * DefaultConsumer callback turns each delivery body into a MsgFMessage and hands it to processMsg;
 * in pull mode a RabbitMQPullConsumerScheduleService takes messages on its own thread. Every
 * subscribe call opens a new channel on the connection that RabbitMQResources returns for this
 * model. When the destination is not a queue, that channel first declares a durable fanout
 * exchange named by getRealQueue(). Queue destinations consume that named queue directly, while
 * fanout destinations bind a fresh server-named queue so each subscriber gets its own copy. Errors
 * while subscribing are logged and not rethrown.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IConsumerProcessor;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.rabbitmq.api.RabbitMQResources;
import com.asiainfo.msgframe.Subscribes;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*********************************************************
 * 消息订阅的具体实现MQ模式
 *    
 */
@SuppressWarnings("serial")
public class RabbitMQConsumerModel extends AConsumerProviderModel implements ConsumerModel{

	public RabbitMQConsumerModel(BrokerModel brokerCfg, DestinationInfo destinationInfo){
		super(brokerCfg, destinationInfo);
	}
	
	private static final Logger log = LoggerFactory.getLogger(RabbitMQConsumerModel.class);
	
	private static final RabbitMQResources RESOURCES = RabbitMQResources.getInstance();
	
	
	/**
	 * Pull variant that takes processor class names; the scheduled service turns these names into
	 * cached instances as each message arrives.
	 */
	@Override
	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
		try{	
			Channel channel = getChannel(scribe, tags);
			// Declared durable, not exclusive and not auto-delete, so the queue and the messages
			// sent while no consumer is there survive. For a fanout destination this also declares
			// a queue under the exchange's name, which nothing binds here.
			channel.queueDeclare(getRealQueue(), true, false, false, null);
			
			//go thread pull msg
			PullConsumerScheduleService taskSchedule = new RabbitMQPullConsumerScheduleService(channel, this, tags, scribe);
			// The names must be set before start(), because the scheduled task reads them once it
			// begins pulling.
			taskSchedule.setSubclass(subclass);
			taskSchedule.start();
			
		}catch(Exception e){
			log.error("订阅消息失败："+this, e);
		}
	}

	/**
	 * Push variant that takes processor class names; autoAck is true, so the broker counts a
	 * message as delivered once it is sent, whether or not processMsg succeeds.
	 */
	@Override
	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, String... subclass) {
		try{	
			Channel channel = getChannel(scribe, tags);
			channel.queueDeclare(getRealQueue(), true, false, false, null);
			
			// With a queue destination, consumers of the same durable queue share its messages, so
			// each message reaches only one of them.
			if(getDestinationInfo().isQueueType()){
				Consumer consumer = new DefaultConsumer(channel) {
				    @Override
					public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
				    	// Only the body is converted; the envelope and AMQP properties are
				    	// ignored.
				    	MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
				    	
					    processMsg(msg, subclass);
					}
				};
				channel.basicConsume(getRealQueue(), true, consumer);
			}else{
				// queueDeclare() with no arguments makes a server-named, exclusive, auto-delete,
				// non-durable queue, so this subscriber gets every fanout message only while its
				// connection lives.
				String queue = channel.queueDeclare().getQueue();
				channel.queueBind(queue, getRealQueue(), "");
				
				Consumer consumer = new DefaultConsumer(channel) {
				    @Override
					public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
				    	MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
				    	
					    processMsg(msg, subclass);
					}
				};
				channel.basicConsume(queue, true, consumer);
			}
		}catch(Exception e){
			log.error("RabbitMQ消费者启动异常", e);
		}
	}

	/**
	 * Callers get null for any message id and timeout.
	 */
	@Override
	public Serializable receive(String messageId, int timeout) throws MsgFrameException, ConsumerException {
      //目前没有同步消费功能
		return null;
	}

	/**
	 * Returns a channel owned by the calling subscription. For a fanout destination the exchange
	 * is declared here, so it exists before the subscribe methods bind a queue to it.
	 */
	private Channel getChannel(Subscribes.Subscribe scribe, String tags) throws Exception{
		Connection conn = RabbitMQResources.getInstance().getConnection(this);
		Channel channel = conn.createChannel();
		if(!getDestinationInfo().isQueueType()){
			channel.exchangeDeclare(getRealQueue(), "fanout", true, false, null);
		}
		
		return channel;
	}

	/**
	 * Always throws, so a RabbitMQ subscription cannot be removed through this model.
	 */
	@Override
	public void unsubscribe(ConsumerModel model, String tags) throws MsgFrameException {
		throw new MsgFrameException("RabbitMQ暂不支持消费订阅定制功能");
	}

	/**
	 * Same as the class-name pull variant, but with processor instances; the pull loop uses these
	 * in preference to class names whenever the array is non-empty.
	 */
	@Override
	public void pullSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... processors) {
		try{	
			Channel channel = getChannel(scribe, tags);
			channel.queueDeclare(getRealQueue(), true, false, false, null);
			
			//go thread pull msg
			PullConsumerScheduleService taskSchedule = new RabbitMQPullConsumerScheduleService(channel, this, tags, scribe);
			taskSchedule.setConsumerProcessor(processors);
			taskSchedule.start();
			
		}catch(Exception e){
			log.error("订阅消息失败："+this, e);
		}
	}

	/**
	 * Same as the class-name push variant, with processor instances passed straight to processMsg.
	 */
	@Override
	public void pushSubscribe(String tags, Subscribes.Subscribe scribe, IConsumerProcessor... processors) {
		try{	
			Channel channel = getChannel(scribe, tags);
			channel.queueDeclare(getRealQueue(), true, false, false, null);
			
			if(getDestinationInfo().isQueueType()){
				Consumer consumer = new DefaultConsumer(channel) {
				    @Override
					public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
				    	MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
				    	
					    processMsg(msg, processors);
					}
				};
				channel.basicConsume(getRealQueue(), true, consumer);
			}else{
				// A private queue per subscriber, as in the class-name push variant, so each one
				// receives every message published to the exchange.
				String queue = channel.queueDeclare().getQueue();
				channel.queueBind(queue, getRealQueue(), "");
				
				Consumer consumer = new DefaultConsumer(channel) {
				    @Override
					public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
				    	MsgFMessage msg = MessageCovertUtil.transRabbitMQMessage(body);
				    	
					    processMsg(msg, processors);
					}
				};
				channel.basicConsume(queue, true, consumer);
			}
		}catch(Exception e){
			log.error("RabbitMQ消费者启动异常", e);
		}
	}
}
