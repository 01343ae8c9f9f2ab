/*
 * Process-wide singleton, created lazily through a holder class, that caches ActiveMQ connection
 * factories by broker url and started connections by subject, cluster and url. Producer models
 * call getConnection so that each key shares one connection, and producers call createSession to
 * open a new non-transacted, auto-acknowledge session on that connection. Both caches check, lock
 * and check again, so concurrent callers create at most one entry per key, and the shown code
 * never removes an entry.
 */
package com.ai.aif.msgframe.producer.mq.activemq.api;

import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * activemq client端资源相关<br>
 */
public class ActiveMQResources {

    private final static Logger log = LoggerFactory.getLogger(ActiveMQResources.class);

    /**
     * One factory per broker url. Reads outside the lock go to a ConcurrentHashMap, and only
     * creation is synchronized.
     */
    private final static Map<String,ActiveMQConnectionFactory> CONNECTION_FACTORY_MAP = new ConcurrentHashMap<String, ActiveMQConnectionFactory>();

    /** key subject_cluster_url  */
    private final static Map<String,ActiveMQConnection> CONN_MAP = new ConcurrentHashMap<String, ActiveMQConnection>();

    private ActiveMQResources(){}

    private ActiveMQConnectionFactory getConnectionFactory(String url){
        ActiveMQConnectionFactory connectionFactory = null;

        if(!CONNECTION_FACTORY_MAP.containsKey(url)){
            synchronized (CONNECTION_FACTORY_MAP) {
                if(!CONNECTION_FACTORY_MAP.containsKey(url)){
                    // The factory is built with ActiveMQConnection's default user and password
                    // constants.
                    ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER,
                            ActiveMQConnection.DEFAULT_PASSWORD,
                            url);
                    CONNECTION_FACTORY_MAP.put(url,factory);

                    log.info("创建连接工厂成功，连接工厂信息："+url);
                }

                connectionFactory = CONNECTION_FACTORY_MAP.get(url);
            }
        }else{
            connectionFactory = CONNECTION_FACTORY_MAP.get(url);
        }

        return connectionFactory;
    }

    public ActiveMQConnection getConnection(ActiveMQProducerModel model) throws JMSException {
        ActiveMQConnection conn = null;
        // Key example: subject orders, cluster c1 and url u1 give orders_c1_u1, and models that
        // match in all three share one connection.
        String connKey = model.getSubject()+"_"+model.getClusterName()+"_"+model.getUrl();
        if(!CONN_MAP.containsKey(connKey)){
            synchronized (CONN_MAP) {
                if(!CONN_MAP.containsKey(connKey)){
                    // The factory is looked up by the broker's url, while the key above uses the
                    // model's url.
                    conn =  (ActiveMQConnection)getConnectionFactory(model.getBroker().getUrl()).createConnection();
                    // Sends on this connection time out after 2000 ms. The connection is started
                    // before it is cached, so if creation or start throws, nothing is stored and
                    // the next call tries again.
                    conn.setSendTimeout(2000);
                    conn.start();

                    log.info("创建连接成功，连接信息："+model);
                    CONN_MAP.put(connKey,conn);
                }

                conn = CONN_MAP.get(connKey);
            }
        }else{
            conn = CONN_MAP.get(connKey);
        }

        return conn;
    }

    public Session createSession(ActiveMQProducerModel model) throws JMSException{
        // Each call opens a new session; sessions are not cached, so a caller keeps the one it
        // receives.
        return getConnection(model).createSession(false,Session.AUTO_ACKNOWLEDGE);
    }

    private static class LazyHolder {
        private static final ActiveMQResources INSTANCE = new ActiveMQResources();
    }

    /**
     * The holder class loads on the first call, and JVM class initialization builds INSTANCE
     * exactly once.
     */
    public static final ActiveMQResources getInstance() {
        return ActiveMQResources.LazyHolder.INSTANCE;
    }
}
