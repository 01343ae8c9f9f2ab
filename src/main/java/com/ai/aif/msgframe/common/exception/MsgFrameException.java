/*
 * Checked exception of the framework. The two-argument constructor keeps the cause, which is how
 * MessageCovertUtil wraps serialization errors.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * 消息框架异常<br>
 */
public class MsgFrameException extends Exception {

    private static final long serialVersionUID = 1L;

    public MsgFrameException(String message) {
        super(message);
    }

    public MsgFrameException(String message, Throwable cause) {
        super(message, cause);
    }
}
