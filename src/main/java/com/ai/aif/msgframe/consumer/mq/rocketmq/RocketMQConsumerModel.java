/*
 * Subscribes a RocketMQ destination by handing callbacks to the shared RocketMQResources, which
 * supply either a pull schedule service or a push consumer. Each subscribe method first stores the
 * Subscribe settings, which later feed the retry limit and getProcessThreadNums. Pull callbacks
 * give the schedule its subclass names or processors, start it, then create the topic. Push
 * callbacks register an ordered or concurrent listener chosen by the destination config, then
 * subscribe and start the consumer. Both listener kinds convert each MessageExt to a MsgFMessage
 * and pass it to processMsg.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IConsumerProcessor;
import com.ai.aif.msgframe.common.exception.ConsumerException;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.consumer.mq.AConsumerProviderModel;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.rocketmq.api.RocketMQResources;
import com.alibaba.rocketmq.client.MQAdmin;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQConsumerModel extends AConsumerProviderModel implements ConsumerModel {

    private static final Logger log = LoggerFactory.getLogger(RocketMQConsumerModel.class);
    
    /**
     * One resources instance is shared by every model, so consumers started here are tracked in
     * the same place that unsubscribe clears.
     */
    private static final RocketMQResources RESOURCES = RocketMQResources.getInstance();
    
    /**
     * 消息订阅类，用于配置重新消费次数，以及多线程执行过程中的线程数
     */
    private Subscribes.Subscribe scribe;
    
    
    public RocketMQConsumerModel(BrokerModel broker, DestinationInfo bo) {
        super(broker, bo);
    }

    /**
     * Joins the subject with the URL's hash code. If getUrl().hashCode() returns 12345 for subject
     * "orders", the key is "orders_12345".
     */
    public String generationUniqueKey() {
        return getSubject()+"_"+getUrl().hashCode();
    }

    @Override
    public void pullSubscribe(String tags, Subscribes.Subscribe scribe,final String... subclass) {
        // Stored before the consumer starts, so getScribe in callbacks and getProcessThreadNums
        // see these settings.
        this.scribe = scribe;
        RESOURCES.startPullConsumer(this, tags, new ISubscribeCallBack<RocketMQPullConsumerScheduleService>() {
            
            @Override
            public void startSubscribe(RocketMQPullConsumerScheduleService schedule) {
                // The subclass names are set before start() so the schedule has them when it
                // begins pulling.
                schedule.setSubclass(subclass);
                schedule.start();
                try {
                    createTopic(schedule.getScheduleService().getDefaultMQPullConsumer());
                } catch (MQClientException e) {
                    log.error("订阅消息失败,消费者组名："+schedule.getScheduleService().getDefaultMQPullConsumer().getConsumerGroup(), e);
                }
            }
        });
        
    }
    
    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe scribe,final String... subclass) {
        this.scribe = scribe;
        RESOURCES.startPushConsumer(this, tags,new ISubscribeCallBack<DefaultMQPushConsumer>(){

            @Override
            public void startSubscribe(DefaultMQPushConsumer cons) {
            
                // 顺序消息进行处理
                if(getDestinationInfo().getModel().getCfg().getOrder()){
                    // In ordered mode every message in the batch is tried even after one fails,
                    // and SUCCESS is always returned. A failed message is therefore logged and not
                    // redelivered.
                    cons.registerMessageListener(new MessageListenerOrderly() {
                        
                        public ConsumeOrderlyStatus consumeMessage(final List<MessageExt> msgs,
                                ConsumeOrderlyContext context) {
                            // 自动提交消费进度
                            context.setAutoCommit(true);
                            if(log.isDebugEnabled()){
                                log.debug("接收到消息成功，消息数量：{}",msgs.size());
                            }
                            for (MessageExt msg : msgs) {
                                try {
                                    // 捕获所有异常，不再抛出
                                    if(log.isDebugEnabled()){
                                        log.debug("接收到消息，消息内容 MessageExt={},下面开始进行消息反序列化",msg);
                                    }
                                    MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                    if(log.isDebugEnabled()){
                                        log.debug("开始处理消息，MessageExt={},MsgFMessage={}",msg,message);
                                    }
                                    processMsg(message,subclass);
                                } catch (Exception e) {
                                    // Here this is the anonymous listener, so the log shows the
                                    // listener object, not the model.
                                    log.error("{}处理消息失败，失败原因",this,e);
                                }
                            }
                            return ConsumeOrderlyStatus.SUCCESS;
                        }
                    });
                }
                // 无序消息进行处理
                else{
                    cons.registerMessageListener(new MessageListenerConcurrently() {
                        
                        public ConsumeConcurrentlyStatus consumeMessage(final List<MessageExt> msgs,
                                ConsumeConcurrentlyContext context) {
                            // The first message that returns false or throws stops the batch,
                            // and the whole batch is consumed again later.
                            Object consumeResult = null;
                            // consumeResult keeps only the latest message's result; earlier
                            // results are overwritten as the loop goes on.
                            for (MessageExt msg : msgs) {
                                try {
                                    if(log.isDebugEnabled()){
                                        log.debug("接收到消息，消息内容 MessageExt={},下面开始进行消息反序列化",msg);
                                    }
                                    MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                    // A non-numeric level makes parseInt throw; that is caught
                                    // below and the message is treated as not processed.
                                    if(StringUtils.isNotBlank(message.getReconsumePeriodLevel())){
                                        // 设置下次重新消费的延迟级别
                                        context.setDelayLevelWhenNextConsume(Integer.parseInt(message.getReconsumePeriodLevel()));
                                    }
                                    if(log.isDebugEnabled()){
                                        log.debug("开始处理消息，MessageExt={},MsgFMessage={}",msg,message);
                                    }
                                    consumeResult = processMsg(message,subclass);
                                } catch (Exception e) {
                                    log.error("处理消息失败，失败原因"+this,e);
                                    consumeResult = Boolean.FALSE;
                                }
                                // For a batch of three where the second returns false, the third
                                // never reaches processMsg. The method returns RECONSUME_LATER, so
                                // the first is delivered again too.
                                if(Boolean.FALSE.equals(consumeResult)){
                                    break;
                                }
                            }
                            // Only a Boolean false, returned or standing for an exception,
                            // triggers a retry of the whole batch; null or any other return type
                            // counts as success.
                            if(null != consumeResult && consumeResult instanceof Boolean && !(Boolean)consumeResult){
                                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                            }
                            // An empty batch leaves consumeResult null and is acknowledged as
                            // consumed.
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        }
                    });
                }
                log.info("创建DefaultMQPushConsumer  :"+cons.getConsumerGroup());
                try {
                    // Without Subscribe settings the consumer keeps its own default retry limit.
                    if(null != getScribe()){
                        cons.setMaxReconsumeTimes(getScribe().getMaxReconsumeTimes());
                    }
                    String subTopic = getSubject();
                    // If subscribe throws, start() is skipped. The exception is logged and not
                    // rethrown, so the caller is not told that the consumer is not running.
                    cons.subscribe(subTopic, tags);
                    cons.start();
                    log.debug("订阅消息成功，topic={}，tags={}",subTopic,tags);
                } catch (MQClientException e) {
                    log.error("订阅消息失败，消费者组名："+cons.getConsumerGroup(), e);
                } 
            }
        });
    }

    @Override
    public Serializable receive(String messageId, int timeout) throws MsgFrameException,ConsumerException{
        // Synchronous receive is not supported here; any id and timeout give null.
        return null;
    }
    
    /**
     * 以TBW102为模板主题创建当前主题
     * 
     * @param mqAdmin 消息管理接口
     */
    private void createTopic(MQAdmin mqAdmin) throws MQClientException {
        // Creates the subject as a new topic from the default template topic. The queue count
        // equals the broker's consumer count, so 4 configured consumers give 4 queues.
        mqAdmin.createTopic(MixAll.DEFAULT_TOPIC,getSubject(), getBroker().getConsumers().size());
    }

    public Subscribes.Subscribe getScribe() {
        return scribe;
    }

    public void setScribe(Subscribes.Subscribe scribe) {
        this.scribe = scribe;
    }

    public int getProcessThreadNums(){
        // Throws NullPointerException while scribe is null, that is before any subscribe call or
        // after setScribe(null).
        return scribe.getProcessThreadNums();
    }
    
    @Override
    public void pullSubscribe(String tags, Subscribes.Subscribe scribe, final IConsumerProcessor... processors) {
        this.scribe = scribe;
        RESOURCES.startPullConsumer(this, tags, new ISubscribeCallBack<RocketMQPullConsumerScheduleService>() {
            
            @Override
            public void startSubscribe(RocketMQPullConsumerScheduleService schedule) {
                // Processors are set before start() so the schedule has them as soon as it begins
                // pulling.
                schedule.setConsumerProcessor(processors);
                schedule.start();
                try {
                    createTopic(schedule.getScheduleService().getDefaultMQPullConsumer());
                } catch (MQClientException e) {
                    log.error("订阅消息失败,消费者组名："+schedule.getScheduleService().getDefaultMQPullConsumer().getConsumerGroup(), e);
                }
            }
        });
        
    }
    

    @Override
    public void pushSubscribe(String tags, Subscribes.Subscribe scribe,final IConsumerProcessor... processors) {
        this.scribe = scribe;
        RESOURCES.startPushConsumer(this, tags,new ISubscribeCallBack<DefaultMQPushConsumer>(){

            @Override
            public void startSubscribe(DefaultMQPushConsumer cons) {
            
                // 顺序消息进行处理
                if(getDestinationInfo().getModel().getCfg().getOrder()){
                    // As above, ordered batches always report SUCCESS, so a message that fails
                    // here is logged and never redelivered.
                    cons.registerMessageListener(new MessageListenerOrderly() {
                        
                        public ConsumeOrderlyStatus consumeMessage(final List<MessageExt> msgs,
                                ConsumeOrderlyContext context) {
                            // 自动提交消费进度
                            context.setAutoCommit(true);
                            if(log.isDebugEnabled()){
                                log.debug("接收到消息成功，消息数量：{}",msgs.size());
                            }
                            for (MessageExt msg : msgs) {
                                try {
                                    MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                    if(log.isDebugEnabled()){
                                        log.debug("开始处理消息，MessageExt={},MsgFMessage={}",msg,message);
                                    }
                                    // The return value is ignored in ordered mode; a false result
                                    // does not stop the batch.
                                    processMsg(message,processors);
                                } catch (Exception e) {
                                    log.error("处理消息失败，失败原因"+this,e);
                                }
                            }
                            return ConsumeOrderlyStatus.SUCCESS;
                        }
                    });
                }
                // 无序消息进行处理
                else{
                    cons.registerMessageListener(new MessageListenerConcurrently() {
                        
                        public ConsumeConcurrentlyStatus consumeMessage(final List<MessageExt> msgs,
                                ConsumeConcurrentlyContext context) {
                            // Tracks only the most recent message's result, which decides the
                            // batch status below.
                            Object consumeResult = null;
                            for (MessageExt msg : msgs) {
                                try {
                                    MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                    // A non-numeric level makes parseInt throw, which is caught
                                    // below and counts as a failed message.
                                    if(StringUtils.isNotBlank(message.getReconsumePeriodLevel())){
                                        // 设置下次重新消费的延迟级别
                                        context.setDelayLevelWhenNextConsume(Integer.parseInt(message.getReconsumePeriodLevel()));
                                    }
                                    if(log.isDebugEnabled()){
                                        log.debug("开始处理消息，MessageExt={},MsgFMessage={}",msg,message);
                                    }
                                    consumeResult = processMsg(message,processors);
                                } catch (Exception e) {
                                    log.error("处理消息失败，失败原因"+this,e);
                                    // An exception is recorded as false so that the break and the
                                    // retry check treat it like an explicit false.
                                    consumeResult = Boolean.FALSE;
                                }
                                // Stops at the first false result, so later messages in the batch
                                // are left for the redelivery.
                                if(Boolean.FALSE.equals(consumeResult)){
                                    break;
                                }
                            }
                            // As above, the batch is retried when a message returned Boolean false
                            // or threw.
                            if(null != consumeResult && consumeResult instanceof Boolean && !(Boolean)consumeResult){
                                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                            }
                            // Reached for an empty batch, or when the last processed result is not
                            // a Boolean false.
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        }
                    });
                }
                log.info("创建DefaultMQPushConsumer  :"+cons.getConsumerGroup());
                try {
                    // Without Subscribe settings the consumer keeps its own default retry limit.
                    if(null != getScribe()){
                        cons.setMaxReconsumeTimes(getScribe().getMaxReconsumeTimes());
                    }
                    cons.subscribe(getSubject(), tags);
                    // Unlike the subclass overload, no debug log records the successful
                    // subscription.
                    cons.start();
                } catch (MQClientException e) {
                    log.error("订阅消息失败，消费者组名："+cons.getConsumerGroup(), e);
                }
            }
        });
    }

    @Override
    public void unsubscribe(ConsumerModel model,String tags) throws MsgFrameException {
        // Cleanup uses the model passed in, not this instance, so any model's resources can be
        // released through this one.
        RESOURCES.clearConnResources(model,tags);
    }
    
}
