/*
 * Lazily creates and caches RabbitMQ connection factories and connections in static concurrent
 * maps, reached through the one instance returned by getInstance. getConnection builds a key from
 * the consumer model. On a miss it asks getConnectionFactory for the factory of the broker address
 * and opens a new connection, which later callers with the same key reuse.
 */
package com.ai.aif.msgframe.consumer.mq.rabbitmq.api;

import com.ai.aif.msgframe.consumer.mq.rabbitmq.RabbitMQConsumerModel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RabbitMQ资源管理，主要管理RabbitMQ的连接工厂和连接信息
 */
public class RabbitMQResources {

    private static final Logger log = LoggerFactory.getLogger(RabbitMQResources.class);
    
    /**
     * Keyed by broker address alone, so the user and password from the first call for an address
     * win and later credentials for that address are ignored.
     */
    private static final Map<String, ConnectionFactory> CONNECTION_FACTORY_MAP = new ConcurrentHashMap<String, ConnectionFactory>();
    
    /**
     * Keyed by subject, cluster name and URL. For example, subject "orders", cluster "c1" and URL
     * "hostA" give "orders_c1_hostA".
     */
    private static final Map<String, Connection> CONN_MAP = new ConcurrentHashMap<String, Connection>();
    
    private RabbitMQResources(){
        
    }
    
    /**
     * 获取RabbitMQ连接工厂，相同地址共用一个connectionFactory
     * 
     * @param url 代理地址
     * @param user 用户名
     * @param password 密码
     * @return 返回RabbitMQ连接工厂
     */
    private ConnectionFactory getConnectionFactory(String url,String user,String password) {
        
        ConnectionFactory connectionFactory = null;
        // Double-checked lookup: the unlocked check serves the common hit, and the recheck under
        // the lock keeps two concurrent callers from each creating and storing a factory for one
        // address.
        if (!CONNECTION_FACTORY_MAP.containsKey(url)) {
            synchronized (CONNECTION_FACTORY_MAP) {
                if (!CONNECTION_FACTORY_MAP.containsKey(url)) {
                    connectionFactory = new ConnectionFactory();
                    connectionFactory.setHost(url);
                    connectionFactory.setUsername(user);
                    connectionFactory.setPassword(password);
                    CONNECTION_FACTORY_MAP.put(url, connectionFactory);
                    log.info("创建连接工厂成功，连接工厂信息："+url);
                }
                connectionFactory = CONNECTION_FACTORY_MAP.get(url);
            }
        }
        else{
            connectionFactory = CONNECTION_FACTORY_MAP.get(url);
        }
        return connectionFactory;
    }
    
    /**
     * 获取RabbitMQ连接信息，按主题、集群名和地址缓存连接
     * 
     * @return 返回RabbitMQ连接信息
     */
    public Connection getConnection(RabbitMQConsumerModel model) throws Exception{
        Connection conn = null;
        // Each distinct subject, cluster and URL triple gets its own connection, even when they
        // point at the same broker.
        String connKey = model.getSubject() + "_" + model.getClusterName() + "_" + model.getUrl();
        if (!CONN_MAP.containsKey(connKey)) {
            synchronized (CONN_MAP) {
                if (!CONN_MAP.containsKey(connKey)) {
                    // The factory is looked up by the broker's URL, not model.getUrl(). If
                    // newConnection throws, nothing is cached and the exception reaches the
                    // caller. Because this runs under the CONN_MAP lock, connection opening is
                    // serialized across all keys.
                    conn = getConnectionFactory(model.getBroker().getUrl(),model.getUser(),model.getPassword()).newConnection();
                    log.info("创建连接成功，连接信息："+model);
                    CONN_MAP.put(connKey, conn);
                }
                conn = CONN_MAP.get(connKey);
            }
        } else {
            conn = CONN_MAP.get(connKey);
        }
        return conn;
    }
    
    
    /**
     * The holder class is initialized by the JVM on the first getInstance call, which creates the
     * single instance once without explicit locking.
     */
    private static class LazyHolder {   
        private static final RabbitMQResources INSTANCE = new RabbitMQResources();        
     }   
  
 
    public static final RabbitMQResources getInstance() {   
        return LazyHolder.INSTANCE;   
    }
    
}
