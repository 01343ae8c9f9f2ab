/*
 * Converts MsgFMessage to and from the message types of ActiveMQ, Kafka, Aliyun ONS, RabbitMQ and
 * RocketMQ. Every conversion uses the same body, the Java serialization of the whole MsgFMessage
 * made by toBytes, and decoding goes back through toMessage. The public methods differ only in how
 * they wrap that body and in which checked exception an IOException becomes. It becomes
 * JMSException for ActiveMQ, MsgFrameException for Kafka, ONS and RocketMQ, and stays a plain
 * IOException for RabbitMQ.
 */
package com.ai.aif.msgframe.common.util;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.util.JMSExceptionSupport;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * MsgFMessage与各mq消息之间的转换，消息体为MsgFMessage的java序列化<br>
 */
public final class MessageCovertUtil {

    /** activemq消息中用来把应答与请求配对的属性 */
    public static final String MSG_MESSAGE_ID = "msg_message_id";

    private MessageCovertUtil() {
    }

    /**
     * The id is also copied into the msg_message_id string property, so it can be read without
     * deserializing the body.
     */
    public static Message transActiveMQMessage(MsgFMessage message) throws JMSException {
        ActiveMQBytesMessage bytesMessage = new ActiveMQBytesMessage();
        bytesMessage.writeBytes(toJmsBytes(message));
        bytesMessage.setStringProperty(MSG_MESSAGE_ID, message.getMessageId());
        return bytesMessage;
    }

    /**
     * Sizes the array from getBodyLength, reads the body in one call, then deserializes it. A body
     * holding some other serialized type fails with ClassCastException in toMessage.
     */
    public static MsgFMessage transActiveMQMessage(ActiveMQBytesMessage message) throws JMSException {
        byte[] body = new byte[(int) message.getBodyLength()];
        message.readBytes(body);
        try {
            return toMessage(body);
        } catch (IOException e) {
            throw JMSExceptionSupport.create("消息反序列化失败", e);
        }
    }

    /**
     * The record has no key, so Kafka's partitioner chooses the partition.
     */
    public static ProducerRecord<String, byte[]> transKafkaMessage(String subject, MsgFMessage message) throws MsgFrameException {
        return new ProducerRecord<String, byte[]>(subject, toFrameBytes(message));
    }

    public static com.aliyun.openservices.ons.api.Message transOnsMessage(DestinationInfo destinationInfo, MsgFMessage message)
            throws MsgFrameException {
        // The destination's topic and filter tag become the ONS topic and tag.
        return new com.aliyun.openservices.ons.api.Message(destinationInfo.getTopic(), destinationInfo.getFilterTag(), toFrameBytes(message));
    }

    public static byte[] transRabbitMQMessage(MsgFMessage message) throws IOException {
        return toBytes(message);
    }

    public static MsgFMessage transRabbitMQMessage(byte[] body) throws IOException {
        return toMessage(body);
    }

    public static com.alibaba.rocketmq.common.message.Message transRocketMQMessage(DestinationInfo destinationInfo, MsgFMessage message)
            throws MsgFrameException {
        // The destination's topic and filter tag become the RocketMQ topic and tags.
        return new com.alibaba.rocketmq.common.message.Message(destinationInfo.getTopic(), destinationInfo.getFilterTag(), toFrameBytes(message));
    }

    public static MsgFMessage transRocketMQMessage(MessageExt message) throws MsgFrameException {
        try {
            // Only the body is used; the other fields of MessageExt are not read.
            return toMessage(message.getBody());
        } catch (IOException e) {
            throw new MsgFrameException("消息反序列化失败", e);
        }
    }

    /**
     * toJmsBytes and toFrameBytes are the same wrapper of toBytes, differing only in the exception
     * type, to fit each caller's throws clause.
     */
    private static byte[] toJmsBytes(MsgFMessage message) throws JMSException {
        try {
            return toBytes(message);
        } catch (IOException e) {
            throw JMSExceptionSupport.create("消息序列化失败", e);
        }
    }

    private static byte[] toFrameBytes(MsgFMessage message) throws MsgFrameException {
        try {
            return toBytes(message);
        } catch (IOException e) {
            throw new MsgFrameException("消息序列化失败", e);
        }
    }

    private static byte[] toBytes(MsgFMessage message) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream flushes its buffered data into bos, which is why
        // toByteArray is called only after the try block.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(message);
        }
        return bos.toByteArray();
    }

    private static MsgFMessage toMessage(byte[] body) throws IOException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(body))) {
            return (MsgFMessage) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("消息类型不存在：" + e.getMessage(), e);
        }
    }
}
