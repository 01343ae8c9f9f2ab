/*
 * Pairs one broker with one destination and answers IModelInfo from the two. Subject, tag and
 * queue type come from the DestinationInfo. Url and index come from the BrokerModel. Cluster name,
 * credentials, compression threshold and size limit come from the broker's cluster config. Nothing
 * is copied, so every getter reads the current objects.
 */
package com.ai.aif.msgframe.common.model;

import com.ai.aif.msgframe.common.IModelInfo;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;

/**
 * 模型信息：一个目的地在一个broker上<br>
 */
public class BaseModelInfo implements IModelInfo {

    private final BrokerModel broker;

    private final DestinationInfo destinationInfo;

    public BaseModelInfo(BrokerModel broker, DestinationInfo destinationInfo) {
        this.broker = broker;
        this.destinationInfo = destinationInfo;
    }

    public BrokerModel getBroker() {
        return broker;
    }

    public DestinationInfo getDestinationInfo() {
        return destinationInfo;
    }

    /**
     * Delegates through DestinationInfo to the configured DestinationModel, so it requires the
     * topic to be declared in msgframe.xml.
     */
    public boolean isQueueType() {
        return destinationInfo.isQueueType();
    }

    public String getUser() {
        return broker.getCluster().getUser();
    }

    public String getPassword() {
        return broker.getCluster().getPassword();
    }

    @Override
    public String getSubject() {
        return destinationInfo.getTopic();
    }

    @Override
    public String getClusterName() {
        return broker.getCluster().getName();
    }

    @Override
    public String getTag() {
        return destinationInfo.getFilterTag();
    }

    @Override
    public int getIndex() {
        return broker.getIndex();
    }

    @Override
    public String getUrl() {
        return broker.getUrl();
    }

    /**
     * The real queue name is simply the subject.
     */
    @Override
    public String getRealQueue() {
        return getSubject();
    }

    @Override
    public int getCompressMsgBodyOverHowmuch() {
        return broker.getCluster().getCompressMsgBodyOverHowmuch();
    }

    @Override
    public int getMaxMessageSize() {
        return broker.getCluster().getMaxMessageSize();
    }

    /**
     * Appears in log lines such as ActiveMQResources' connection messages; user and password are
     * left out.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[subject=" + getSubject() + ",tag=" + getTag() + ",cluster=" + getClusterName()
                + ",url=" + getUrl() + "]";
    }
}
