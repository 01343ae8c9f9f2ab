/*
 * Read-only view of where a model points; BaseModelInfo answers each getter from its broker, its
 * cluster config or its destination.
 */
package com.ai.aif.msgframe.common;

/**
 * 消息模型信息：主题、集群与地址等<br>
 */
public interface IModelInfo {

    String getSubject();

    String getClusterName();

    String getTag();

    int getIndex();

    String getUrl();

    String getRealQueue();

    int getCompressMsgBodyOverHowmuch();

    int getMaxMessageSize();
}
