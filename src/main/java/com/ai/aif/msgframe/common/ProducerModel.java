/*
 * Factory that hands out the normal producer and the transactional producer for one model.
 */
package com.ai.aif.msgframe.common;

/**
 * 生产者模型：提供普通生产者与事务生产者<br>
 */
public interface ProducerModel {

    IMsgForNormalProducer getNormalProducer() throws Exception;

    IMsgForTxProducer getTxProducer() throws Exception;
}
