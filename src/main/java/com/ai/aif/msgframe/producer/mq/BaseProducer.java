/*
 * Base for provider producers that answers each IModelInfo query by forwarding it to the model
 * given to the constructor, so a producer always reports what its model reports. getModelInfo
 * returns the typed model so subclasses can reach provider-specific methods such as the
 * destination type.
 */
package com.ai.aif.msgframe.producer.mq;

import com.ai.aif.msgframe.common.IModelInfo;

/**
 * 生产者基类，模型信息相关方法委托给所持有的模型<br>
 */
public abstract class BaseProducer<T extends IModelInfo> implements IModelInfo{

	private T modelInfo;

	/**
	 * The model is not checked; a null model fails with a NullPointerException on the first
	 * forwarded getter call, not here.
	 */
	public BaseProducer(T modelInfo) {
		this.modelInfo = modelInfo;
	}

	@Override
	public String getSubject() {
		return modelInfo.getSubject();
	}

	@Override
	public String getClusterName() {
		return modelInfo.getClusterName();
	}

	@Override
	public String getTag() {
		return modelInfo.getTag();
	}

	@Override
	public int getIndex() {
		return modelInfo.getIndex();
	}

	@Override
	public String getUrl() {
		return modelInfo.getUrl();
	}
	
	@Override
    public String getRealQueue() {
		return modelInfo.getRealQueue();
	}

	@Override
	public int getCompressMsgBodyOverHowmuch() {
		return modelInfo.getCompressMsgBodyOverHowmuch();
	}

	@Override
	public int getMaxMessageSize() {
		return modelInfo.getMaxMessageSize();
	}

	public T getModelInfo() {
		return modelInfo;
	}
}
