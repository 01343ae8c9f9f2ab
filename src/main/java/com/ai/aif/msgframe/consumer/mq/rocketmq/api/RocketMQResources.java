/*
 * Keeps one process-wide registry of RocketMQ client objects for consumers. Push and pull
 * consumers are stored under a key built from subject, tags and cluster name. Each is created at
 * most once per key, by double-checked locking on its map, and then handed to a callback that
 * subscribes it. A started producer stored per model key serves as the MQAdmin for receive
 * operations. clearConnResources shuts down and removes the consumers for one key, or all push and
 * pull consumers when the model or tags are null.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.consumer.mq.ISubscribeCallBack;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQConsumerModel;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQPullConsumerScheduleService;
import com.alibaba.rocketmq.client.MQAdmin;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQResources {

	private static final Logger log = LoggerFactory.getLogger(RocketMQResources.class);

    /**
     * Consumer
     */
    private final Map<String, PullConsumerScheduleService> PULL_CONSUMER_MAP = new ConcurrentHashMap<String, PullConsumerScheduleService>();
    /**
     * Push consumers keyed by the consumer group name built in startPushConsumer.
     */
    private final Map<String, DefaultMQPushConsumer> PUSH_CONSUMER_MAP = new ConcurrentHashMap<String, DefaultMQPushConsumer>();
    /**
     * Started producers keyed by the model's unique key plus "_receive", returned as MQAdmin.
     */
    private final Map<String, MQAdmin> RECEIVE_CONSUMER_MAP = new ConcurrentHashMap<String, MQAdmin>();

    private RocketMQResources() {

    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that creation happen once.
     */
    private static class LazyHolder {

        private static final RocketMQResources INSTANCE = new RocketMQResources();
    }

    public static final RocketMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    public MQAdmin getReceiveMQAdmin(RocketMQConsumerModel model) throws MQClientException {
        // The same key is also used as the producer group name.
        String key = model.generationUniqueKey() + "_receive";
        MQAdmin admin = null;
        // The unlocked check is the fast path; the second check inside the lock stops two threads
        // from starting two producers for one key.
        if (!RECEIVE_CONSUMER_MAP.containsKey(key)) {
            synchronized (RECEIVE_CONSUMER_MAP) {
                if (!RECEIVE_CONSUMER_MAP.containsKey(key)) {
                    DefaultMQProducer producer = new DefaultMQProducer(key);
                    producer.setNamesrvAddr(model.getUrl());
                    log.info("创建receive DefaultMQProducer  :" + producer.getProducerGroup());
                    // The producer is started before it is stored. If start throws, nothing is
                    // stored and the MQClientException reaches the caller.
                    producer.start();
                    RECEIVE_CONSUMER_MAP.put(key, producer);
                }
                admin = RECEIVE_CONSUMER_MAP.get(key);
            }
        } else {
            admin = RECEIVE_CONSUMER_MAP.get(key);
        }
        return admin;
    }

    public void startPushConsumer(RocketMQConsumerModel model, String tags, ISubscribeCallBack<DefaultMQPushConsumer> callBack) {
        // For example, subject "order", tags "*" and cluster "c1" give
        // CONSUMER_ORDER_ALL_C1_GROUP; the key is also the consumer group name and the prefix of
        // the instance name.
        String key = "CONSUMER_" + model.getSubject().toUpperCase() + "_"
                + tags.replace("*", "ALL").toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";

        DefaultMQPushConsumer consumer = null;
        // An existing key returns at once without calling the callback, so repeat subscriptions
        // for the same subject, tags and cluster add no consumer.
        if (!PUSH_CONSUMER_MAP.containsKey(key)) {
            synchronized (PUSH_CONSUMER_MAP) {
                if (!PUSH_CONSUMER_MAP.containsKey(key)) {
                    consumer = new DefaultMQPushConsumer(key);
                    // The timestamp suffix gives consumers created at different times distinct
                    // instance names within the process.
                    consumer.setInstanceName(key + System.currentTimeMillis());
                    // When the group has no stored offset, consumption starts from the first
                    // offset in the queue.
                    consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
                    consumer.setNamesrvAddr(model.getUrl());
                    consumer.setMessageModel(model.isQueueType() ? MessageModel.CLUSTERING : MessageModel.BROADCASTING);
                    log.info("创建DefaultMQPushConsumer  :" + consumer.getConsumerGroup());
                    // The entry is stored before the callback runs, so if the callback throws, the
                    // consumer stays registered and later calls with this key do nothing.
                    PUSH_CONSUMER_MAP.put(key, consumer);
                    callBack.startSubscribe(consumer);
                }
            }
        }
    }

    public void startPullConsumer(RocketMQConsumerModel model, String tags, ISubscribeCallBack<RocketMQPullConsumerScheduleService> callBack) {
        // Uses the same key format as push consumers, so clearConnResources can find both kinds
        // with one key.
        String key = "CONSUMER_" + model.getSubject().toUpperCase() + "_"
                + tags.replace("*", "ALL").toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";

        RocketMQPullConsumerScheduleService consumer = null;
        if (!PULL_CONSUMER_MAP.containsKey(key)) {
            synchronized (PULL_CONSUMER_MAP) {
                if (!PULL_CONSUMER_MAP.containsKey(key)) {
                    // The key becomes the consumer group name, and the tags become the
                    // subscription expression passed to pull.
                    consumer = new RocketMQPullConsumerScheduleService(key, model, tags, model.getScribe());
                    log.info("创建DefaultMQPullConsumer  :" + consumer.getScheduleService().getDefaultMQPullConsumer().getConsumerGroup());
                    PULL_CONSUMER_MAP.put(key, consumer);
                    callBack.startSubscribe(consumer);
                    PULL_CONSUMER_MAP.put(key, consumer);
                }
            }
        }
    }

    /**
     * Returns true on every path that completes.
     */
    public boolean clearConnResources(ConsumerModel model, String tags) throws MsgFrameException {
        if (model != null && tags != null) {
            // Rebuilds the key exactly as the start methods do, so it matches their entries.
            String key = "CONSUMER_" + model.getSubject().toUpperCase() + "_" + tags.replace("*", "ALL").toUpperCase() + "_" + model.getClusterName().toUpperCase() + "_GROUP";
            // 推送消费者
            DefaultMQPushConsumer pushConsumer = PUSH_CONSUMER_MAP.get(key);
            if (pushConsumer != null) {
                // Shutdown runs before removal; if it throws, the entry stays in the map.
                pushConsumer.shutdown();
                PUSH_CONSUMER_MAP.remove(key);
            }
            // 拉取消费者
            PullConsumerScheduleService pullConsumer = PULL_CONSUMER_MAP.get(key);
            // Only RocketMQ pull schedulers are shut down and removed; any other entry under this
            // key stays.
            if (pullConsumer != null && pullConsumer instanceof RocketMQPullConsumerScheduleService) {
            	((RocketMQPullConsumerScheduleService) pullConsumer).getScheduleService().shutdown();
                PULL_CONSUMER_MAP.remove(key);
            }
        } else {
            // 停掉所有消费者
            for (final PullConsumerScheduleService consumer : PULL_CONSUMER_MAP.values()) {
                // The try/catch around each consumer lets the loop continue after one shutdown
                // fails.
                try {
                    if (consumer instanceof RocketMQPullConsumerScheduleService) {
                    	((RocketMQPullConsumerScheduleService) consumer).getScheduleService().shutdown();
                    }
                } catch (Exception e) {
                    log.error("消费者" + consumer.getSubjectName() + "_" + consumer.getUrl() + "停止失败", e);
                }
            }
            // The map is cleared even when some shutdowns failed, so failed consumers are no
            // longer tracked.
            PULL_CONSUMER_MAP.clear();

            for (DefaultMQPushConsumer consumer : PUSH_CONSUMER_MAP.values()) {
                try {
                    consumer.shutdown();
                    consumer.suspend();
                } catch (Exception e) {
                    log.error("消费者" + consumer.getConsumerGroup() + "_" + consumer.getNamesrvAddr() + "停止失败", e);
                }
            }
            PUSH_CONSUMER_MAP.clear();
        }
        return true;
    }
}
