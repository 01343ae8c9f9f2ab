/*
 * Subtype that IMsgForTxProducer.send accepts; it adds no fields of its own.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 事务消息<br>
 */
public class MsgFMessageTX extends MsgFMessage {

    private static final long serialVersionUID = 1L;
}
