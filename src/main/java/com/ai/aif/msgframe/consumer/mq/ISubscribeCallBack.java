/*
 * Generic over the broker client's consumer type, which startSubscribe receives once that consumer
 * exists.
 */
package com.ai.aif.msgframe.consumer.mq;

/**
 * 订阅回调：消费者创建后由调用方完成监听注册与启动<br>
 */
public interface ISubscribeCallBack<T> {

    void startSubscribe(T consumer);
}
