/*
 * Base for pull-mode schedulers. It binds one consumer model, its subscription expression and the
 * Subscribe config, and subclasses implement start. Subject, url and queue type are read through
 * the model on each call. Thread count, batch size and delay are read from the Subscribe element
 * on each call. Handlers are set after construction through setSubclass or setConsumerProcessor,
 * and both stay null until then.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.asiainfo.msgframe.Subscribes;

/**
 * 拉模式消费调度：订阅配置给出拉取线程数、每次最多拉取的消息数与拉取间隔<br>
 */
public abstract class PullConsumerScheduleService {

    private final AConsumerProviderModel model;

    private final String subExpression;

    protected Subscribes.Subscribe scribe;

    /** 处理消息的类名，未设置处理器实例时使用 */
    private String[] subclass;

    /** 处理器实例：IConsumerProcessor或IConsumerBatchProcessor */
    private Object[] consumerProcessor;

    public PullConsumerScheduleService(AConsumerProviderModel model, String subExpression, Subscribes.Subscribe scribe) {
        this.model = model;
        this.subExpression = subExpression;
        this.scribe = scribe;
    }

    public abstract void start();

    public AConsumerProviderModel getModel() {
        return model;
    }

    public String getSubExpression() {
        return subExpression;
    }

    public String getSubjectName() {
        return model.getSubject();
    }

    public String getUrl() {
        return model.getUrl();
    }

    public boolean isQueueType() {
        return model.isQueueType();
    }

    public int getPullThreadNums() {
        return scribe.getPullThreadNums();
    }

    public int getMaxNums() {
        return scribe.getMaxNums();
    }

    public int getPullNextDelayTimeMillis() {
        return scribe.getPullNextDelayTimeMillis();
    }

    public String[] getSubclass() {
        return subclass;
    }

    public void setSubclass(String[] subclass) {
        // The array is stored as given, so later changes the caller makes to it show through.
        this.subclass = subclass;
    }

    public Object[] getConsumerProcessor() {
        return consumerProcessor;
    }

    public void setConsumerProcessor(Object[] consumerProcessor) {
        // Stored as given; elements are expected to be IConsumerProcessor or
        // IConsumerBatchProcessor, though nothing here checks that.
        this.consumerProcessor = consumerProcessor;
    }
}
