/*
 * Sends RocketMQ half (prepared) messages and later commits or rolls them back. The constructor
 * builds and starts a TransactionMQProducer for one cluster and applies the HALFPRODUCER
 * parameters. It also registers the given check listener and creates a topic for each configured
 * topic and queue destination. send marks the message as prepared and returns its SendResult. The
 * caller must pass that result to commitMessage or rollbackMessage to end the transaction. All
 * three methods share the producer built in init.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.IHalfMsgForProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.RocketMqUtil;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RqClientParamParser;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageAccessor;
import com.alibaba.rocketmq.common.message.MessageConst;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Destination;
import com.asiainfo.msgframe.Destinations;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQTranMsgForProducer implements IHalfMsgForProducer
{
    private static final Logger LOG = LoggerFactory.getLogger(RocketMQTranMsgForProducer.class);
    
    private TransactionMQProducer producer;
    
    private Clusters.Cluster cluster;
    
    public RocketMQTranMsgForProducer(final Clusters.Cluster cluster, final TransactionCheckListener tcl) throws MsgFrameException
    {
        init(cluster, tcl);
    }
    
    private void init(final Clusters.Cluster cluster, final TransactionCheckListener tcl) throws MsgFrameException
    {
        this.cluster = cluster;
        
        // producerGroup的命名规则为：容器名_组名
        String centerName = ContainerModel.getInstance().getCfg().getCenters().getCenterArray(0).getName();
        // Only the first configured center is read, so at least one center must exist; a center
        // with no name falls back to the default. The producer group then becomes center_cluster,
        // e.g. "crm_c1".
        if (null == centerName)
        {
            centerName = "defaultcenter";
        }
        // 创建生产者
        producer = new TransactionMQProducer(centerName + "_" + cluster.getName());
        // Only the cluster's first URL is used as the name server address.
        producer.setNamesrvAddr(cluster.getUrlArray(0).getStringValue());
        // The millisecond suffix makes instance names differ between producers started at
        // different times, e.g. "crm_1700000000000".
        producer.setInstanceName(centerName + "_" + System.currentTimeMillis());
        // 初始化生产者参数
        
        try
        {

            Map<String, HashMap<String, String>> paramMap = RqClientParamParser.allParamMap;
            Map<String, String> producerMap = paramMap.get("HALFPRODUCER");

            // The HALFPRODUCER parameters and the check listener are set before start(), so they
            // are in place when the producer starts. The broker calls the listener for half
            // messages whose transaction stays undecided.
            RocketMqUtil.map2Object(producerMap, producer);
            // 设置事务回查接口
            producer.setTransactionCheckListener(tcl);

        }
        catch (Exception e1)
        {
            LOG.error("加载rocketmq失败！", e1);
            throw new MsgFrameException("加载rocketmq失败！,失败原因：", e1);
        }
        // 启动生产者
        try
        {
            producer.start();
            LOG.info("half消息生产者启动成功！producerGroup:" + centerName + "_" + cluster.getName());
            
            Destinations destinations = ContainerModel.getInstance().getCfg().getDestinations();
            Destination[] topicList = destinations.getTopicArray();
            Destination[] queueList = destinations.getQueueArray();
            if (topicList != null)
            {
                for (Destination topic : topicList)
                {
                    // Creates each destination's topic from the default topic, with the queue
                    // count taken from that destination's number setting.
                    producer.createTopic(MixAll.DEFAULT_TOPIC,
                            topic.getName(),
                            ContainerModel.getInstance()
                                    .findDestination(topic.getName())
                                    .getDestination()
                                    .getNumber());
                }
            }
            if (queueList != null)
            {
                for (Destination queue : queueList)
                {
                    // Queue destinations are created as RocketMQ topics in the same way as topic
                    // destinations.
                    producer.createTopic(MixAll.DEFAULT_TOPIC,
                            queue.getName(),
                            ContainerModel.getInstance()
                                    .findDestination(queue.getName())
                                    .getDestination()
                                    .getNumber());
                }
            }
        }
        catch (MQClientException e)
        {
            LOG.error("初始化half消息生产者失败", e);
            // The producer was already started, so it is shut down before the error is thrown; the
            // object never becomes usable.
            producer.shutdown();
            throw new MsgFrameException("初始化half消息生产者失败,失败原因：", e);
        }
        
    }
    
    @Override
    public SendResult send(String topic, MsgFMessage message) throws MsgFrameException
    {
        DestinationInfo destinationInfo = new DestinationInfo(topic, message.getFilterTag());
        Message msg = MessageCovertUtil.transRocketMQMessage(destinationInfo, message);
        // Sent as a half (prepared) message: the broker keeps it undelivered until commitMessage or
        // rollbackMessage ends its transaction with the result returned here.
        MessageAccessor.putProperty(msg, MessageConst.PROPERTY_TRANSACTION_PREPARED, "true");
        // The producer group tells the broker which group to ask when it checks this half
        // message's transaction.
        MessageAccessor.putProperty(msg, MessageConst.PROPERTY_PRODUCER_GROUP, producer.getProducerGroup());
        try
        {
            // This is a plain send, not sendMessageInTransaction, so no local transaction runs
            // here; the outcome waits for commitMessage or rollbackMessage.
            return producer.send(msg);
        }
        catch (Exception e)
        {
            throw new MsgFrameException("发送half消息失败", e);
        }
    }
    
    @Override
    public boolean commitMessage(SendResult sendResult)
    {
        // Commit and rollback end the half message's transaction on the broker: commit delivers
        // it, rollback discards it. A failure is logged and answered with false.
        try
        {
            LOG.info("提交事务：" + sendResult);
            // endTransaction finds the half message from the ids in sendResult; the null argument
            // means no local exception is reported.
            producer.getDefaultMQProducerImpl().endTransaction(sendResult, LocalTransactionState.COMMIT_MESSAGE, null);
            return true;
        }
        catch (Exception e)
        {
            LOG.error("提交half异步消息失败:", e);
            return false;
        }
        
    }
    
    @Override
    public boolean rollbackMessage(SendResult sendResult)
    {
        
        try
        {
            LOG.info("回滚事务：" + sendResult);
            // The same call as commit, with ROLLBACK_MESSAGE, so the broker drops the half message
            // instead of delivering it.
            producer.getDefaultMQProducerImpl().endTransaction(sendResult, LocalTransactionState.ROLLBACK_MESSAGE, null);
            return true;
        }
        catch (Exception e)
        {
            LOG.error("提交half异步消息失败:", e);
            return false;
        }
    }
}
