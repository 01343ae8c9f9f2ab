/*
 * Checks the RabbitMQ producer and consumer models against a local server, using a plain client
 * connection to declare, publish and read outside the library. connect deletes the test queues
 * first, so each run declares them afresh with the library's arguments. Queue sends are read back
 * with basicGet, and topic sends through a fanout exchange bound to a queue named by the server.
 * Subscriptions are checked through MsgFrameTestSupport's recorders. unsubscribe throws, and
 * receive returns null.
 */
package com.ai.aif.msgframe.rabbitmq;

import static com.ai.aif.msgframe.MsgFrameTestSupport.awaitReceived;
import static com.ai.aif.msgframe.MsgFrameTestSupport.broker;
import static com.ai.aif.msgframe.MsgFrameTestSupport.message;
import static com.ai.aif.msgframe.MsgFrameTestSupport.payload;
import static com.ai.aif.msgframe.MsgFrameTestSupport.subscribe;
import static com.ai.aif.msgframe.MsgFrameTestSupport.unique;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.MsgFrameTestSupport;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.rabbitmq.RabbitMQConsumerModel;
import com.ai.aif.msgframe.producer.mq.rabbitmq.RabbitMQProducerModel;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.GetResponse;

import java.rmi.RemoteException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Producer and consumer jobs against the RabbitMQ server on 127.0.0.1:5672 (guest/guest) that
 * .ci/rabbitmq installs and starts.
 */
public class RabbitMQTest {

    private static Connection plain;

    @BeforeClass
    public static void connect() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        // Only the host is set, so the client's default port and guest credentials apply.
        plain = factory.newConnection();
        // earlier runs may have left the test queues declared with other arguments: start from none
        Channel channel = plain.createChannel();
        for (String queue : new String[] {"RBT_QUEUE", "RBT_PUSH", "RBT_PUSH_TOPIC", "RBT_PULL", "RBT_PULL_BATCH", "RBT_KEEP", "RBT_CONFLICT"}) {
            channel.queueDelete(queue);
        }
        channel.close();
    }

    @AfterClass
    public static void close() throws Exception {
        plain.close();
    }

    private static RabbitMQProducerModel producer(String destination) {
        return new RabbitMQProducerModel(broker("rabbitmq"), new DestinationInfo(destination, null));
    }

    private static RabbitMQConsumerModel consumer(String destination) {
        return new RabbitMQConsumerModel(broker("rabbitmq"), new DestinationInfo(destination, null));
    }

    /** Reads the queue outside the library until the payload comes; earlier runs may have left others. */
    private static void awaitOnQueue(Channel channel, String queue, String payload) throws Exception {
        for (int i = 0; i < 100; i++) {
            // With autoAck true, each message is removed as it is read, so stale payloads from
            // earlier runs are consumed and skipped.
            GetResponse response = channel.basicGet(queue, true);
            if (response == null) {
                // The loop sleeps only when the queue is empty, so a queue full of stale messages
                // is drained without waiting; there are at most 100 tries.
                Thread.sleep(50);
            } else if (payload.equals(payload(MessageCovertUtil.transRabbitMQMessage(response.getBody())))) {
                return;
            }
        }
        fail(payload + " not on " + queue);
    }

    @Test
    public void sendsToAQueueAndToAFanoutExchange() throws Exception {
        Channel channel = plain.createChannel();
        String toQueue = unique("rbt-queue");
        producer("RBT_QUEUE").getNormalProducer().send(message(toQueue), null);
        awaitOnQueue(channel, "RBT_QUEUE", toQueue);

        // A fanout exchange copies every message to each bound queue, so the server-named queue
        // bound here with an empty key gets the topic send.
        channel.exchangeDeclare("RBT_TOPIC", "fanout", true, false, null);
        String bound = channel.queueDeclare().getQueue();
        channel.queueBind(bound, "RBT_TOPIC", "");
        String toTopic = unique("rbt-topic");
        producer("RBT_TOPIC").getNormalProducer().send(message(toTopic), null);
        awaitOnQueue(channel, bound, toTopic);
        channel.close();
    }

    @Test
    public void queueOutlivesItsConsumersAndAFailedDeclarationIsMadeAgain() throws Exception {
        Channel channel = plain.createChannel();
        // the last consumer leaving takes neither the queue nor the messages sent after it
        IMsgForNormalProducer producer = producer("RBT_KEEP").getNormalProducer();
        producer.send(message(unique("rbt-keep")), null);
        // A consumer starts and is cancelled at once; the queue and the message sent afterwards
        // are still there, so the last consumer leaving does not delete the queue.
        channel.basicCancel(channel.basicConsume("RBT_KEEP", true, new DefaultConsumer(channel)));
        String kept = unique("rbt-keep");
        producer.send(message(kept), null);
        awaitOnQueue(channel, "RBT_KEEP", kept);

        // a declaration that conflicts fails the send; once the conflict is gone the next send declares again
        channel.queueDeclare("RBT_CONFLICT", false, false, false, null);
        IMsgForNormalProducer conflicting = producer("RBT_CONFLICT").getNormalProducer();
        try {
            conflicting.send(message("refused"), null);
            fail("the queue is declared otherwise");
        } catch (RemoteException expected) {
        }
        channel.queueDelete("RBT_CONFLICT");
        String declared = unique("rbt-conflict");
        // The same producer object declares the queue again on this send, so the failed
        // declaration was not remembered as done.
        conflicting.send(message(declared), null);
        awaitOnQueue(channel, "RBT_CONFLICT", declared);
        channel.close();
    }

    @Test
    public void pushSubscribeOnAQueueAndOnATopic() throws Exception {
        String toQueue = unique("rbt-push");
        consumer("RBT_PUSH").pushSubscribe("", subscribe("plain"), MsgFrameTestSupport.Recorder.class.getName());
        producer("RBT_PUSH").getNormalProducer().send(message(toQueue), null);
        awaitReceived(toQueue, 1, 10000);

        // each subscriber of a topic gets its own copy
        String toTopic = unique("rbt-push-topic");
        // Two calls build two consumer models, and awaitReceived waits until the payload has been
        // recorded twice.
        consumer("RBT_PUSH_TOPIC").pushSubscribe("", subscribe("plain"), new MsgFrameTestSupport.Recorder());
        consumer("RBT_PUSH_TOPIC").pushSubscribe("", subscribe("plain"), new MsgFrameTestSupport.Recorder());
        producer("RBT_PUSH_TOPIC").getNormalProducer().send(message(toTopic), null);
        awaitReceived(toTopic, 2, 10000);
    }

    @Test
    public void pullSubscribeToSingleAndBatchProcessors() throws Exception {
        String single = unique("rbt-pull");
        consumer("RBT_PULL").pullSubscribe("", subscribe("plain"), new MsgFrameTestSupport.Recorder());
        // a message that does not convert is passed over, and pulling goes on
        Channel channel = plain.createChannel();
        // Raw bytes are published through the default exchange, which routes by queue name
        // straight to RBT_PULL.
        channel.basicPublish("", "RBT_PULL", null, new byte[] {1, 2, 3});
        channel.close();
        producer("RBT_PULL").getNormalProducer().send(message(single), null);
        awaitReceived(single, 1, 10000);

        String batch = unique("rbt-pull-batch");
        consumer("RBT_PULL_BATCH").pullSubscribe("", subscribe("plain"), MsgFrameTestSupport.BatchRecorder.class.getName());
        producer("RBT_PULL_BATCH").getNormalProducer().send(message(batch), null);
        awaitReceived(batch, 1, 10000);
    }

    @Test
    public void unsubscribeIsRefusedAndReceiveAnswersNull() throws Exception {
        RabbitMQConsumerModel model = consumer("RBT_QUEUE");
        // receive returns null here rather than throwing.
        assertNull(model.receive("any", 100));
        try {
            // unsubscribe, by contrast, throws MsgFrameException.
            model.unsubscribe(model, "");
            fail("RabbitMQ has no unsubscribe");
        } catch (MsgFrameException expected) {
        }
    }
}
