/*
 * Singleton pool of ActiveMQ connections for consumer models, keyed by subject, cluster name and
 * broker url, so models with the same key share one started connection. getConnection creates and
 * starts a connection on first use, createSession opens a session on it, and stopConnection
 * removes and closes it. Every map access holds the CONN_MAP lock, while the close itself runs
 * after the lock is released.
 */
package com.ai.aif.msgframe.consumer.mq.activemq.api;

import com.ai.aif.msgframe.consumer.mq.activemq.ActiveMQConsumerModel;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * activemq消费端资源相关：每个消费者模型一个连接<br>
 */
public class ActiveMQResources {

    private final static Logger log = LoggerFactory.getLogger(ActiveMQResources.class);

    /** key subject_cluster_url  */
    private final static Map<String, ActiveMQConnection> CONN_MAP = new HashMap<String, ActiveMQConnection>();

    private ActiveMQResources() {
    }

    public ActiveMQConnection getConnection(ActiveMQConsumerModel model) throws JMSException {
        synchronized (CONN_MAP) {
            ActiveMQConnection conn = CONN_MAP.get(connKey(model));
            if (conn == null) {
                conn = (ActiveMQConnection) new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER,
                        ActiveMQConnection.DEFAULT_PASSWORD, model.getBroker().getUrl()).createConnection();
                // Started before it is cached, so every caller receives a connection that already
                // delivers messages.
                conn.start();
                log.info("创建连接成功，连接信息：" + model);
                CONN_MAP.put(connKey(model), conn);
            }
            return conn;
        }
    }

    /**
     * 订阅要求事务时创建事务会话，监听器据处理结果提交或回滚
     */
    public Session createSession(ActiveMQConsumerModel model) throws JMSException {
        // A null Subscribe gives a non-transacted session with auto acknowledge.
        boolean transacted = model.getScribe() != null && model.getScribe().getIsTrans();
        return getConnection(model).createSession(transacted, transacted ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE);
    }

    public void stopConnection(ActiveMQConsumerModel model) throws JMSException {
        ActiveMQConnection conn;
        synchronized (CONN_MAP) {
            // Removing under the lock means a later getConnection for the same key builds a new
            // connection. Because the connection is shared, closing it ends it for every model
            // with that key.
            conn = CONN_MAP.remove(connKey(model));
        }
        // A key with no connection is a no-op, and closing outside the lock keeps a slow close
        // from blocking other lookups.
        if (conn != null) {
            conn.close();
            log.info("关闭连接成功，连接信息：" + model);
        }
    }

    private static String connKey(ActiveMQConsumerModel model) {
        // For example, subject orders, cluster c1 and url u1 give the key orders_c1_u1.
        return model.getSubject() + "_" + model.getClusterName() + "_" + model.getUrl();
    }

    /**
     * Holder idiom: the JVM creates the single instance on first getInstance call, without locking
     * later.
     */
    private static class LazyHolder {
        private static final ActiveMQResources INSTANCE = new ActiveMQResources();
    }

    public static final ActiveMQResources getInstance() {
        return LazyHolder.INSTANCE;
    }
}
