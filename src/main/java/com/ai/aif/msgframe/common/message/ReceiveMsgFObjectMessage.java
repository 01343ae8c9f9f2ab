/*
 * Message that carries a Serializable payload. The payload is fixed at construction and is
 * serialized together with the envelope, so the payload's class must be serializable too.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;

/**
 * 携带对象内容的消息<br>
 */
public class ReceiveMsgFObjectMessage extends MsgFMessage {

    private static final long serialVersionUID = 1L;

    private final Serializable msg;

    public ReceiveMsgFObjectMessage(Serializable msg) {
        this.msg = msg;
    }

    public Serializable getMsg() {
        return msg;
    }
}
