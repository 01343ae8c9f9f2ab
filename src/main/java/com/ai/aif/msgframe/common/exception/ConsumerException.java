/*
 * Checked exception for consumer-side failures; it has only the implicit no-argument constructor.
 */
package com.ai.aif.msgframe.common.exception;

/**
 * 消费端异常<br>
 */
public class ConsumerException extends Exception {

    private static final long serialVersionUID = 1L;
}
