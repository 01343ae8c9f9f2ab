/*
 * Producer for ordinary messages. It offers an asynchronous send that reports to a
 * CompletionListener, a reply send, and an ordered send that takes an extra key.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.rmi.RemoteException;

/**
 * 普通消息生产者<br>
 */
public interface IMsgForNormalProducer {

    void send(MsgFMessage message, CompletionListener completionListener) throws Exception;

    void replySend(MsgFMessage message) throws MsgFrameException, RemoteException;

    void sendOrderMsg(MsgFMessage message, String key) throws MsgFrameException, RemoteException;
}
