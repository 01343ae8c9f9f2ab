/*
 * Caches RabbitMQ connection factories by broker URL and open connections by a subject, cluster
 * and URL key, in static maps shared by all producers. On a miss, getConnection builds the
 * connection through getConnectionFactory, using the broker URL, user and password. Both lookups
 * use double-checked locking: an unlocked containsKey, then a second check under the map's monitor
 * before creating. This creates only one factory or connection per key. Entries are never removed.
 */
package com.ai.aif.msgframe.producer.mq.rabbitma.api;

import com.ai.aif.msgframe.producer.mq.rabbitmq.RabbitMQProducerModel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rabbitmq 资源控制类
 */
public class RabbitMQResources
{
    private static final Logger LOG = LoggerFactory.getLogger(RabbitMQResources.class);
    /**
     * Both caches are ConcurrentHashMaps; puts happen under the map's lock, and the first
     * containsKey and the else-branch get run without it.
     */
    private static final Map<String, ConnectionFactory> CONNECTION_FACTORY_MAP = new ConcurrentHashMap<String, ConnectionFactory>();
    
    /**
     * Keyed by subject_cluster_url, while factories are keyed by broker URL only. Models with
     * different keys but the same broker URL therefore share one factory, and the first caller's
     * user and password stay with that URL.
     */
    private static final Map<String, Connection> CONN_MAP = new ConcurrentHashMap<String, Connection>();
    
    private RabbitMQResources()
    {
    }
    
    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, during class initialisation,
     * which the JVM runs once.
     */
    private static class LazyHolder
    {
        private static final RabbitMQResources INSTANCE = new RabbitMQResources();
    }
    
    public static final RabbitMQResources getInstance()
    {
        return LazyHolder.INSTANCE;
    }
    
    /**
     * 获取connectionfactory
     * @param url 
     * @return
     */
    private ConnectionFactory getConnectionFactory(String url, String user, String password)
    {
        ConnectionFactory connectionFactory = null;
        if (!CONNECTION_FACTORY_MAP.containsKey(url))
        {
            synchronized (CONNECTION_FACTORY_MAP)
            {
                if (!CONNECTION_FACTORY_MAP.containsKey(url))
                {
                    connectionFactory = new ConnectionFactory();
                    // setHost takes only a host name, so the port stays the factory default.
                    connectionFactory.setHost(url);
                    connectionFactory.setUsername(user);
                    connectionFactory.setPassword(password);
                    CONNECTION_FACTORY_MAP.put(url, connectionFactory);
                    LOG.info("创建连接工厂成功，连接工厂信息：" + url);
                }
                // Re-reading inside the lock picks up a factory another thread put between the
                // unlocked check and taking the lock.
                connectionFactory =CONNECTION_FACTORY_MAP.get(url);
            }
        }
        else
        {
            connectionFactory =CONNECTION_FACTORY_MAP.get(url);
        }
        return connectionFactory;
    }
    
    /**
     * 获取connection
     * @param model
     * @return
     * @throws Exception
     */
    public Connection getConnection(RabbitMQProducerModel model) throws Exception
    {
        Connection conn = null;
        // Example: subject "orders", cluster "c1", url "h" give the key "orders_c1_h".
        String connKey = model.getSubject() + "_" + model.getClusterName() + "_" + model.getUrl();
        if (!CONN_MAP.containsKey(connKey))
        {
            synchronized (CONN_MAP)
            {
                if (!CONN_MAP.containsKey(connKey))
                {
                    // If newConnection throws, nothing is put and the exception propagates, so a
                    // later call tries again.
                    conn = getConnectionFactory(model.getBroker().getUrl(), model.getUser(), model.getPassword()).newConnection();
                    LOG.info("创建连接成功，连接信息：" + model);
                    CONN_MAP.put(connKey, conn);
                }
                conn = CONN_MAP.get(connKey);
            }
        }
        else
        {
            conn = CONN_MAP.get(connKey);
        }
        return conn;
    }
}
