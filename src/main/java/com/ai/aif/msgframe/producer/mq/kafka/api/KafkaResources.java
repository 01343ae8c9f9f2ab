/*
 * Keeps one Kafka client per destination key for the whole JVM, in a singleton created through a
 * holder class. getProducerByCache derives the key from the model. The first time a key is seen,
 * it builds a KafkaProducer with gzip compression, String keys and byte-array values. Later calls
 * get the cached client, and nothing here closes or removes clients.
 */
package com.ai.aif.msgframe.producer.mq.kafka.api;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.producer.mq.kafka.KafkaProducerModel;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaResources {
    /**
     * A ConcurrentHashMap, so the unsynchronized containsKey and get fast path may read it while
     * another thread writes under the lock.
     */
    private Map<String, Producer<String, byte[]>> PRODUCER_MAP = new ConcurrentHashMap<>();
    private static final Logger log = LoggerFactory.getLogger(KafkaResources.class);


    /**
     * Holder idiom: the class loader creates INSTANCE on the first getInstance call, and class
     * initialisation makes that creation thread-safe without explicit locking.
     */
    private static class LazyHolder {
        private static final KafkaResources INSTANCE = new KafkaResources();
    }

    public final static KafkaResources getInstance() {
        return LazyHolder.INSTANCE;
    }

    public Producer<String, byte[]> getProducerByCache(KafkaProducerModel model)
            throws MsgFrameException {
        String key = model.generationUniqueKey();
        Producer<String, byte[]> producer = null;
        // Double-checked: the outer check skips the lock once a key exists, and the inner check
        // under the lock stops two threads that both missed from building two clients for one key.
        if (!PRODUCER_MAP.containsKey(key)) {
            synchronized (PRODUCER_MAP) {
                if (!PRODUCER_MAP.containsKey(key)) {
                    Properties props = new Properties();
                    // bootstrap.servers is the setting KafkaProducer uses to find the cluster; the
                    // next entry carries the same URL under another name.
                    props.put("bootstrap.servers", model.getUrl());
                    props.put("metadata.broker.list", model.getUrl());
                    // Client id is the cache key plus '_Producer', for example
                    // 'orders_12345_Producer', which ties the log line below to one cache entry.
                    props.put("client.id", model.generationUniqueKey()+"_Producer");
                    props.put("compression.type","gzip");
                    props.put("key.serializer",
                            "org.apache.kafka.common.serialization.StringSerializer");
                    props.put("value.serializer",
                            "org.apache.kafka.common.serialization.ByteArraySerializer");
                    // If the constructor throws, nothing is put in the map, so the next call for
                    // this key tries again.
                    Producer<String, byte[]> kafkaProducer = new KafkaProducer<>(props);
                    log.info("创建producer :" + props.getProperty("client.id"));
                    PRODUCER_MAP.put(key, kafkaProducer);
                }
                // Read under the lock so a thread that lost the race still returns the client the
                // winning thread stored.
                producer = PRODUCER_MAP.get(key);
            }
        } else {
            producer = PRODUCER_MAP.get(key);
        }
        return producer;
    }


}
