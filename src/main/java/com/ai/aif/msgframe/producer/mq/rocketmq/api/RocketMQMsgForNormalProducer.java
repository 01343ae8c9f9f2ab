/*
 * Sends framework messages through RocketMQ in four ways: oneway or synchronous when no listener
 * is given, asynchronous with a callback when one is, a reply send to a "_reply" topic, and an
 * ordered send that ties a key to one queue. Each path first converts the MsgFMessage with
 * MessageCovertUtil, using the model's destination info. It then takes a started DefaultMQProducer
 * from the shared RocketMQResources cache, keyed by the model's subject and cluster. Client,
 * remoting, broker and interrupt failures are rethrown as RemoteException carrying the model's
 * description.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.StringUtils;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQProducerModel;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.remoting.exception.RemotingException;

import java.rmi.RemoteException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQMsgForNormalProducer extends BaseProducer<RocketMQProducerModel> implements IMsgForNormalProducer {
    private static final Logger logger = LoggerFactory.getLogger(RocketMQMsgForNormalProducer.class);

    public RocketMQMsgForNormalProducer(RocketMQProducerModel modelInfo) {
        super(modelInfo);
    }

    /**
     * One process-wide cache, so every producer object with the same subject and cluster sends
     * through the same DefaultMQProducer.
     */
    private static final RocketMQResources resources = RocketMQResources.getInstance();

    /*
    *1、创建Message并设值
    *2、Message封装为rocketmq专用message
    *3、从池里获取producer实例
    *4、发送消息
    */
    @Override
    public void send(final MsgFMessage message, final CompletionListener completionListener) throws MsgFrameException,
            RemoteException {

        try {
            // Conversion and producer lookup both throw MsgFrameException, which none of the catch
            // blocks below handles, so it reaches the caller unwrapped.
            final Message rmsg = MessageCovertUtil.transRocketMQMessage(getModelInfo().getDestinationInfo(), message);
            DefaultMQProducer defaultMQProducer = resources.getProducerByCache(getModelInfo());
            //如果完成监听不为空，则说明是客户需要消息发送被告知结果，径用send callback方式
            if (null == completionListener) {
                //如果为单工模式，消息丢失（不做框架层失败回调处理）
                if (StringUtils.isNotBlank(message.getSendMode()) && SendMode.ONEWAY.getValue().equals(message.getSendMode())) {
                    // Oneway is chosen only when the send mode is non-blank and equals the ONEWAY
                    // value. A null, blank or any other mode falls through to the synchronous
                    // branch.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Oneway方式发送消息开始,MsgFMessage={},Rocketmq Message={}", message, rmsg);
                    }
                    // sendOneway does not wait for a broker response, so there is no SendResult
                    // and no failure after hand-off is reported to the caller.
                    defaultMQProducer.sendOneway(rmsg);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Oneway方式发送消息结束,MsgFMessage={},Rocketmq Message={}", message, rmsg);
                    }

                    return;
                } else {//如果为同步发送模式
                    if (logger.isDebugEnabled()) {
                        logger.debug("Sync方式发送消息开始,MsgFMessage={},Rocketmq Message={}", message, rmsg);
                    }

                    // Blocks until the broker answers. The SendResult is only logged at debug
                    // level and not returned, and a broker rejection surfaces as
                    // MQBrokerException, which the catch below maps to RemoteException.
                    SendResult sendResult = defaultMQProducer.send(rmsg);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Sync方式发送消息结束,MsgFMessage={},Rocketmq Message={}，sendResult={}", message, rmsg, sendResult);
                    }
                }
            } else {
                // Returns at once and reports the outcome later through completionListener.
                // Exceptions thrown while handing the message over still reach the catch blocks
                // below.
                defaultMQProducer.send(rmsg, new SendCallback() {
                    @Override
                    public void onException(Throwable throwable) {
                        // The listener only accepts an Exception, so a non-Exception Throwable
                        // such as an Error is replaced by a generic Exception and the original is
                        // not passed on.
                        if (throwable instanceof Exception) {
                            completionListener.onException(message, (Exception) throwable);
                        } else
                            completionListener.onException(message, new Exception("unknown Exception"));
                    }

                    @Override
                    public void onSuccess(SendResult result) {
                        // The result text is stored on the same message object before onCompletion
                        // runs, so the listener can read it from the "RocketMQ_SendResult" header.
                        message.setHeaderAttribute("RocketMQ_SendResult", result.toString());
                        completionListener.onCompletion(message);
                    }
                });
            }
        } catch (MQClientException e) {
            // All four catch blocks wrap the failure the same way, so callers cannot tell a client
            // error from a broker rejection except through the cause.
            logger.error("发送消息异常", e);
            throw new RemoteException("reocketmq网络交互异常,网络信息" + getModelInfo(), e);
        } catch (RemotingException e) {
            logger.error("发送消息异常", e);
            throw new RemoteException("reocketmq网络交互异常,网络信息" + getModelInfo(), e);
		} catch (MQBrokerException e) {
			logger.error("发送消息异常", e);
			throw new RemoteException("reocketmq网络交互异常,网络信息" + getModelInfo(), e);
		} catch (InterruptedException e) {
			logger.error("发送消息异常", e);
			throw new RemoteException("reocketmq网络交互异常,网络信息" + getModelInfo(), e);
		}

    }


    /*
    *1、创建rmsg
    *2、主题拼上“_reply”
    *3、发送消息
    *4、捕获异常，封装rpc异常并抛出（通知调用方连接有问题）
    */
    @Override
    public void replySend(final MsgFMessage message) throws MsgFrameException, RemoteException {
        // Conversion runs outside the try, so its MsgFrameException propagates directly. Any
        // failure inside the try, including one from producer creation, is wrapped in
        // RemoteException.
        final Message rmsg = MessageCovertUtil.transRocketMQMessage(getModelInfo().getDestinationInfo(), message);

        try {
            //对返回主题拼上“_reply”
            rmsg.setTopic(rmsg.getTopic() + "_reply");
            // For example, topic "ORDER" becomes "ORDER_reply". Only the converted copy is
            // renamed. The producer still comes from the cache entry keyed by the model's subject,
            // not by the reply topic.
            resources.getProducerByCache(getModelInfo()).send(rmsg);
        } catch (Exception e) {
            throw new RemoteException("发送消息异常，异常节点信息：" + getModelInfo().toString(), e);
        }
    }

    @Override
    public void sendOrderMsg(MsgFMessage message, String key) throws MsgFrameException, RemoteException {
        try {
            // Equal keys give equal hash codes, so they land on the same queue while the queue
            // count stays the same. A null key throws NullPointerException, which none of the
            // catches handle.
            final int keyHashCode = key.intern().hashCode();
            Message rmsg = MessageCovertUtil.transRocketMQMessage(getModelInfo().getDestinationInfo(), message);
            // keyHashCode is passed as the selector argument and arrives in select as an Integer.
            resources.getProducerByCache(getModelInfo()).send(rmsg, new MessageQueueSelector() {
                @Override
                public MessageQueue select(List<MessageQueue> mqs, Message rmsg, Object param) {
                    Integer id = (Integer) param;
                    // 哈希值可能为负，取非负余数
                    int index = Math.floorMod(id, mqs.size());
                    return mqs.get(index);
                }
            }, keyHashCode);
        } catch (MQClientException e) {
            // Unlike in send, these failures are not logged here before being wrapped.
            throw new RemoteException("reocketmq网络交互异常,网络信息" + getModelInfo(), e);
        } catch (RemotingException e) {
            throw new RemoteException("reocketmq网络交互异常,网络信息" + getModelInfo(), e);
		} catch (MQBrokerException e) {
			throw new RemoteException("reocketmq网络交互异常,网络信息" + getModelInfo(), e);
		} catch (InterruptedException e) {
			throw new RemoteException("reocketmq网络交互异常,网络信息" + getModelInfo(), e);
		}
    }
}
