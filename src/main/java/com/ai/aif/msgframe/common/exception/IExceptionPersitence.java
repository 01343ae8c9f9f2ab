/*
 * Hook that is given a failed message, its topic and the throwable it failed with.
 */
package com.ai.aif.msgframe.common.exception;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 异常处理接口<br>
 */
public interface IExceptionPersitence {

    void processException(MsgFMessage message, String topic, Throwable ex);
}
