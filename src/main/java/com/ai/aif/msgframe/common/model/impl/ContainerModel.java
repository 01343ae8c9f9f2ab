/*
 * Process-wide singleton that parses msgframe.xml from the classpath once, on the first
 * getInstance call, and indexes its topics and queues by name. DestinationInfo looks destinations
 * up here when it is built. If the file can't be opened or parsed, the first call throws
 * ExceptionInInitializerError wrapping the IllegalStateException, and later calls get
 * NoClassDefFoundError.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.util.ResourceUtil;
import com.asiainfo.msgframe.Destination;
import com.asiainfo.msgframe.Msgframe;
import com.asiainfo.msgframe.MsgframeDocument;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息框架容器：加载类路径上的msgframe.xml配置<br>
 */
public class ContainerModel {

    /** 类路径上的配置文件 */
    public static final String CONFIG_FILE = "msgframe.xml";

    private final Msgframe cfg;

    /**
     * Filled only in the constructor, so the reads done by findDestination need no locking.
     */
    private final Map<String, DestinationModel> destinations = new HashMap<String, DestinationModel>();

    private ContainerModel() {
        try (InputStream is = ResourceUtil.parseToInputstream(CONFIG_FILE)) {
            cfg = MsgframeDocument.Factory.parse(is).getMsgframe();
        } catch (Exception e) {
            throw new IllegalStateException("加载消息框架配置" + CONFIG_FILE + "失败", e);
        }
        // Queues are put after topics, so a queue that shares a topic's name replaces that topic
        // in the map.
        for (Destination topic : cfg.getDestinations().getTopicArray()) {
            destinations.put(topic.getName(), new DestinationModel(topic, false));
        }
        for (Destination queue : cfg.getDestinations().getQueueArray()) {
            destinations.put(queue.getName(), new DestinationModel(queue, true));
        }
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on first access, once and thread-safely, with no
     * locking on later calls.
     */
    private static class LazyHolder {
        private static final ContainerModel INSTANCE = new ContainerModel();
    }

    public static ContainerModel getInstance() {
        return LazyHolder.INSTANCE;
    }

    public Msgframe getCfg() {
        return cfg;
    }

    /**
     * 按名称查找主题或队列，未配置时返回null
     */
    public DestinationModel findDestination(String name) {
        return destinations.get(name);
    }
}
