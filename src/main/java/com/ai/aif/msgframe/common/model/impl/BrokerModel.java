/*
 * One broker of a configured cluster, chosen by its index among the cluster's url entries. It also
 * holds the consumer models registered on it and the set of models currently isolated.
 * AConsumerProviderModel adds itself to consumers in its constructor, and handleRequest moves
 * models in and out of the isolated set. Both collections are concurrent, so registration and
 * isolation may come from different threads.
 */
package com.ai.aif.msgframe.common.model.impl;

import com.ai.aif.msgframe.common.IModelInfo;
import com.asiainfo.msgframe.Clusters;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集群中的一个broker：集群配置里第index个地址，以及注册在其上的消费者模型<br>
 */
public class BrokerModel {

    private static final Logger LOG = LoggerFactory.getLogger(BrokerModel.class);

    private final Clusters.Cluster cluster;

    private final int index;

    private final List<IModelInfo> consumers = new CopyOnWriteArrayList<IModelInfo>();

    /** 已隔离（暂停服务）的模型 */
    private final Set<IModelInfo> isolated = ConcurrentHashMap.newKeySet();

    public BrokerModel(Clusters.Cluster cluster, int index) {
        this.cluster = cluster;
        this.index = index;
    }

    public Clusters.Cluster getCluster() {
        return cluster;
    }

    public int getIndex() {
        return index;
    }

    public String getUrl() {
        // index selects an entry of the cluster's url array; index 0 takes the first configured
        // url.
        return cluster.getUrlArray(index).getStringValue();
    }

    public List<IModelInfo> getConsumers() {
        return consumers;
    }

    /**
     * -1隔离模型（与broker的连接中断），0恢复模型（连接恢复）
     */
    public void handleRequest(int request, IModelInfo model) {
        // Any request code other than -1 or 0 is ignored. Isolating the same model twice leaves a
        // single entry, and membership follows equals, which BaseModelInfo doesn't override, so it
        // compares identity.
        if (request == -1) {
            isolated.add(model);
            LOG.warn("隔离模型：" + model);
        } else if (request == 0) {
            isolated.remove(model);
            LOG.info("恢复模型：" + model);
        }
    }

    public boolean isIsolated(IModelInfo model) {
        return isolated.contains(model);
    }
}
