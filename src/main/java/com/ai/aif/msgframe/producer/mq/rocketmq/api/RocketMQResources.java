/*
 * Keeps a process-wide cache of started DefaultMQProducer instances inside a lazily created
 * singleton. getProducerByCache builds a key from the upper-cased subject and cluster. On the
 * first request it creates, configures and starts a producer under the map lock, and on later
 * requests it returns the cached one. clearConnResources shuts all producers down and empties the
 * map, so the next request creates new ones.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQProducerModel;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQResources {

    private static final Logger log = LoggerFactory.getLogger(RocketMQResources.class);
    //消息生产者对象池
    private Map<String, DefaultMQProducer> PRODUCER_MAP;


    private RocketMQResources() {
        // A ConcurrentHashMap. Only the path that creates a producer takes the lock. The first
        // containsKey and the get in the else branch read without a lock.
        PRODUCER_MAP = new ConcurrentHashMap<String, DefaultMQProducer>();
    }

    /**
     * The holder class is initialized only on the first getInstance call, and JVM class
     * initialization creates the instance exactly once.
     */
    private static class LazyHolder {
        private static final RocketMQResources INSTANCE = new RocketMQResources();
    }

    public static final RocketMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * 创建生产者，从池里获取，如果没有,则创建.
     * @param model
     * @return 生产者实例
     * @throws MsgFrameException
     */
    DefaultMQProducer getProducerByCache(RocketMQProducerModel model) throws MsgFrameException {
        //初始化生产者

        //获取PRODUCER_主题_集群名称_GROUP
        String key = "PRODUCER_" + model.getSubject().toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
        // For example, subject "order" with cluster "c1" gives key "PRODUCER_ORDER_C1_GROUP". A
        // null subject or cluster throws NullPointerException.
        DefaultMQProducer producer = null;
        if (!PRODUCER_MAP.containsKey(key)) {
            synchronized (PRODUCER_MAP) {
                //双重锁检测
                if (!PRODUCER_MAP.containsKey(key)) {
                    log.info("创建DefaultMQProducer  :" + key);
                    // The group name leaves out the cluster, so two clusters with the same subject
                    // get separate producers that share the group "PRODUCER_ORDER_GROUP", each
                    // pointing at its own broker's name server.
                    producer = new DefaultMQProducer("PRODUCER_" + model.getSubject().toUpperCase() + "_" + "GROUP");
                    producer.setNamesrvAddr(model.getBroker().getUrl());
                    producer.setInstanceName(key + System.currentTimeMillis());
                    producer.setMaxMessageSize(model.getMaxMessageSize());
                    producer.setCompressMsgBodyOverHowmuch(model.getCompressMsgBodyOverHowmuch());
                    try {
                        producer.start();
                    } catch (MQClientException e) {
                        // Nothing is stored when start fails, so the next call for this key tries
                        // to create the producer again.
                        throw new MsgFrameException("创建producer对象失败" + model, e);
                    }
                    // The producer is stored only after start succeeds, so lock-free readers never
                    // get a producer that has not started.
                    PRODUCER_MAP.put(key, producer);
                }
                producer = PRODUCER_MAP.get(key);
            }
        } else {
            producer = PRODUCER_MAP.get(key);
        }
        return producer;
    }

    public boolean clearConnResources() throws MsgFrameException {
        for (DefaultMQProducer producer : PRODUCER_MAP.values()) {
            try {
                producer.shutdown();
            } catch (Exception e) {
                // A failed shutdown is logged, and the loop goes on to stop the remaining
                // producers.
                log.error("生产者" + producer.getNamesrvAddr() + "停止失败", e);
            }
        }
        PRODUCER_MAP.clear();
        return true;
    }
}
