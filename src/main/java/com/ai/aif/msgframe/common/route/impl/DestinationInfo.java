/*
 * Routing target built from a topic name and a filter tag. The constructor resolves the topic
 * through ContainerModel, which loads msgframe.xml first if it isn't loaded yet. model stays null
 * when the name isn't configured.
 */
package com.ai.aif.msgframe.common.route.impl;

import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.model.impl.DestinationModel;

/**
 * 路由目的地：主题名、过滤标签，以及配置中的目的地<br>
 */
public class DestinationInfo {

    private final String topic;

    private final String filterTag;

    private final DestinationModel model;

    public DestinationInfo(String topic, String filterTag) {
        this.topic = topic;
        this.filterTag = filterTag;
        this.model = ContainerModel.getInstance().findDestination(topic);
    }

    public String getTopic() {
        return topic;
    }

    public String getFilterTag() {
        return filterTag;
    }

    public DestinationModel getModel() {
        return model;
    }

    /**
     * Needs a configured topic, since model is null otherwise.
     */
    public boolean isQueueType() {
        return model.isQueueType();
    }
}
