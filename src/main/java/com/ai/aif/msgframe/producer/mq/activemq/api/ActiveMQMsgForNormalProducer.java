/*
 * Sends framework messages to ActiveMQ through a JMS MessageProducer bound to the model's real
 * queue name, as a queue or a topic depending on the destination type. Replies go to a second
 * destination named after the first with a _reply suffix. Each message is converted by
 * MessageCovertUtil and sent persistent, with an optional per-message priority and live time. Both
 * JMS producers are created on first use from a session supplied by ActiveMQResources and kept for
 * later sends, and the optional completion listener hears of success, or of the failure before the
 * exception is rethrown.
 */
package com.ai.aif.msgframe.producer.mq.activemq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;

import java.rmi.RemoteException;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * activemq正式生产者实现<br>
 */
public class ActiveMQMsgForNormalProducer extends BaseProducer<ActiveMQProducerModel> implements IMsgForNormalProducer {

    private MessageProducer producer;

    private MessageProducer replyProducer;

    /**
     * Live time in seconds, used when a message sets none; 0 becomes a JMS time-to-live of 0,
     * which in JMS means the message never expires.
     */
    private long defaultLiveTime = 0;

    private int defaultPriority = Message.DEFAULT_PRIORITY;

    public ActiveMQMsgForNormalProducer(ActiveMQProducerModel model) {
        super(model);
    }

    @Override
    public void send(MsgFMessage message, CompletionListener completionListener) throws MsgFrameException, RemoteException {

        try {
            // Only ONEWAY is refused; a blank send mode or any other value goes on to a normal
            // synchronous send.
            if(StringUtils.isNotBlank(message.getSendMode()) && SendMode.ONEWAY.getValue().equals(message.getSendMode())){
                throw new MsgFrameException("send exception:Oneway delivery mode for activemq does not support temporarily");
            }

            // Parsed values apply to this message only; a message with no live time or priority
            // gets the defaults. A non-numeric string throws NumberFormatException, which is
            // reported as a RemoteException.
            long liveTime = defaultLiveTime;
            int priority = defaultPriority;
            if(StringUtils.isNotBlank(message.getLiveTimes())){
                liveTime = Long.parseLong(message.getLiveTimes());
            }

            if(StringUtils.isNotBlank(message.getPriority())){
                priority = Integer.parseInt(message.getPriority());
            }

            // The live time is read as seconds and turned into milliseconds for JMS, so a live
            // time of "30" gives 30 * 1000 = 30000 ms; with no priority set, the JMS default
            // priority of 4 is used.
            getProducer().send(MessageCovertUtil.transActiveMQMessage(message),DeliveryMode.PERSISTENT,priority,liveTime * 1000);

            // The listener hears of success only after send has returned without an exception.
            if(null != completionListener){
            	//发送成功
            	completionListener.onCompletion(message);
            }
        } catch (MsgFrameException mfEx){
        	//异常回调
        	if(null != completionListener){
            	completionListener.onException(message,mfEx);
            }
        	
            // Framework errors, including the ONEWAY refusal, are rethrown as a new
            // MsgFrameException with the same text and cause, which keeps them apart from the
            // RemoteException thrown for every other failure.
            throw new MsgFrameException(mfEx.getMessage(),mfEx);
        } catch (Exception e) {
        	//异常回调
        	if(null != completionListener){
            	completionListener.onException(message,e);
            }
        	
            // Every other failure, such as a JMS send error, a number that will not parse or a
            // producer that cannot be created, reaches the caller as RemoteException with this
            // producer in its text.
            throw new RemoteException("activemq网络错误"+this,e);
        }
    }

    @Override
    public void replySend(MsgFMessage message) throws MsgFrameException, RemoteException {
        try {
            // Replies use the plain send(Message), so the producer's own delivery mode, priority
            // and time-to-live apply, not the message's live time or priority.
            getReplyProducer().send(MessageCovertUtil.transActiveMQMessage(message));
        } catch (RemoteException e) {
            // A RemoteException here can only come from getReplyProducer and is wrapped once more;
            // JMS send errors become MsgFrameException, the reverse of how send maps them.
            throw new RemoteException("activemq网络错误"+this,e);
        } catch (JMSException e) {
            throw new MsgFrameException("消息发送异常", e);
        }

    }

    @Override
    public void sendOrderMsg(MsgFMessage message, String key) throws MsgFrameException, RemoteException {
    }


    /**
     * A created producer gets a new session on the model's shared connection from
     * ActiveMQResources; that session is non-transacted with auto acknowledge.
     */
    private MessageProducer getProducer() throws RemoteException {
        if(producer == null){
            try {
                Session session = ActiveMQResources.getInstance().createSession(getModelInfo());
                producer = session.createProducer(getModelInfo().getDestinationInfo().isQueueType() ? session.createQueue(getRealQueue()) : session.createTopic(getRealQueue()));
            }catch (Exception e) {
                throw new RemoteException("activemq网络错误"+getModelInfo(),e);
            }
        }

        return producer;
    }

    private MessageProducer getReplyProducer() throws RemoteException {
        if(replyProducer == null){
            try {
                Session session = ActiveMQResources.getInstance().createSession(getModelInfo());
                // The reply name is the real queue name plus "_reply", so queue orders gives
                // orders_reply, with the same queue-or-topic choice as getProducer.
                replyProducer = session.createProducer(getModelInfo().getDestinationInfo().isQueueType() ? session.createQueue(getModelInfo().getRealQueue() +"_reply") :
                        session.createTopic(getModelInfo().getRealQueue() +"_reply"));
            }catch (Exception e) {
                throw new RemoteException("activemq网络错误"+getModelInfo(),e);
            }
        }

        return replyProducer;
    }
}
