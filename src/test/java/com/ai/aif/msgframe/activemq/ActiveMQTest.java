/*
 * Runs the ActiveMQ producer and consumer models against a broker that is started once for the
 * class. The tests cover sends, request and reply, push and pull subscriptions, unsubscribe, and
 * isolation after the transport drops. startBroker must run first: it starts the broker and also a
 * plain JMS connection, which the tests use to send and read messages outside the library and so
 * check the models from the outside. The consumer's connection is looked up through the
 * ActiveMQResources singleton rather than held by the test. The isolation test stops and restarts
 * the broker and reassigns both static fields, so stopBroker closes whichever ones are current.
 */
package com.ai.aif.msgframe.activemq;

import static com.ai.aif.msgframe.MsgFrameTestSupport.awaitReceived;
import static com.ai.aif.msgframe.MsgFrameTestSupport.broker;
import static com.ai.aif.msgframe.MsgFrameTestSupport.count;
import static com.ai.aif.msgframe.MsgFrameTestSupport.message;
import static com.ai.aif.msgframe.MsgFrameTestSupport.subscribe;
import static com.ai.aif.msgframe.MsgFrameTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.MsgFrameTestSupport;
import com.ai.aif.msgframe.MsgFrameTestSupport.Listener;
import com.ai.aif.msgframe.common.IConsumerProcessor;
import com.ai.aif.msgframe.common.IModelInfo;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.consumer.mq.activemq.ActiveMQConsumerModel;
import com.ai.aif.msgframe.consumer.mq.activemq.api.ActiveMQResources;
import com.ai.aif.msgframe.producer.mq.activemq.ActiveMQProducerModel;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQBytesMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Every ActiveMQ job against an embedded, non-persistent ActiveMQ 5.18 broker on 127.0.0.1:61716. */
public class ActiveMQTest {

    /**
     * One URL serves both the broker's connector and the plain client, so the two always meet on
     * the same port.
     */
    private static final String TCP = "tcp://127.0.0.1:61716";

    /**
     * Not final because the isolation test replaces it with a new broker after a restart.
     */
    private static BrokerService brokerService;

    /**
     * Started as soon as it is made, since a JMS connection delivers nothing to its consumers
     * until start is called.
     */
    private static Connection plain;

    @BeforeClass
    public static void startBroker() throws Exception {
        brokerService = start();
        plain = new ActiveMQConnectionFactory(TCP).createConnection();
        plain.start();
    }

    /**
     * The broker is non-persistent and has no JMX, so nothing survives a stop. waitUntilStarted
     * makes sure the connector accepts clients before this method returns.
     */
    private static BrokerService start() throws Exception {
        BrokerService service = new BrokerService();
        service.setPersistent(false);
        service.setUseJmx(false);
        service.addConnector(TCP);
        service.start();
        service.waitUntilStarted();
        return service;
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        plain.close();
        brokerService.stop();
    }

    private static ActiveMQProducerModel producer(String destination) {
        // Each call builds a new model on the cluster that MsgFrameTestSupport.broker returns for
        // activemq, with no tag.
        return new ActiveMQProducerModel(broker("activemq"), new DestinationInfo(destination, null));
    }

    private static ActiveMQConsumerModel consumer(String destination) {
        return new ActiveMQConsumerModel(broker("activemq"), new DestinationInfo(destination, null));
    }

    /** A consumer outside the library, on the plain tcp url. */
    private static MessageConsumer plainConsumer(String destination, boolean queue) throws Exception {
        // The session is auto-acknowledge and not transacted, so a message is acknowledged when
        // receive returns it and does not come again to this consumer.
        Session session = plain.createSession(false, Session.AUTO_ACKNOWLEDGE);
        return session.createConsumer(queue ? session.createQueue(destination) : session.createTopic(destination));
    }

    /** The sessions open on the connection of the consumer model. */
    private static int sessions(ActiveMQConsumerModel model) throws Exception {
        // getSessions is not public on ActiveMQConnection, so it is reached by reflection. The
        // size of the list it returns is the number of open sessions, which the request test
        // compares before and after its receives.
        Method getSessions = ActiveMQConnection.class.getDeclaredMethod("getSessions");
        getSessions.setAccessible(true);
        return ((List<?>) getSessions.invoke(ActiveMQResources.getInstance().getConnection(model))).size();
    }

    @Test
    public void sendsToQueueAndTopicWithPriorityAndLiveTime() throws Exception {
        MessageConsumer queueConsumer = plainConsumer("AMQ_QUEUE", true);
        MessageConsumer topicConsumer = plainConsumer("AMQ_TOPIC", false);
        Listener listener = new Listener();

        MsgFMessage msg = message(unique("amq-send"));
        // Priority and live time are set as strings. Live time is read as seconds: the expiration
        // check below expects a value 30000 to 60000 ms after the send.
        msg.setPriority("7");
        msg.setLiveTimes("30");
        long before = System.currentTimeMillis();
        IMsgForNormalProducer queueProducer = producer("AMQ_QUEUE").getNormalProducer();
        queueProducer.send(msg, listener);
        Message got = queueConsumer.receive(5000);
        assertNotNull(got);
        assertEquals(7, got.getJMSPriority());
        // JMS expiration is absolute, that is send time plus live time. With live time 30 it must
        // fall between before+30000 and before+60000, which leaves room for a slow send.
        assertTrue(got.getJMSExpiration() >= before + 30000 && got.getJMSExpiration() < before + 60000);
        assertEquals(msg.getMessageId(), got.getStringProperty("msg_message_id"));
        // The listener has recorded exactly one completion, for this message.
        assertEquals(List.of(msg), listener.completed);
        // the next message without priority or live time has the defaults, not the last message's
        queueProducer.send(message("defaults"), null);
        got = queueConsumer.receive(5000);
        // 4 is the JMS default priority and an expiration of 0 means the message never expires, so
        // nothing carried over from the message before.
        assertEquals(4, got.getJMSPriority());
        assertEquals(0, got.getJMSExpiration());

        producer("AMQ_TOPIC").getNormalProducer().send(message("to topic"), null);
        assertNotNull(topicConsumer.receive(5000));

        MsgFMessage oneway = message("oneway");
        // The ActiveMQ producer refuses ONEWAY mode: send throws MsgFrameException, and the
        // listener gets exactly one failure.
        oneway.setSendMode(SendMode.ONEWAY.getValue());
        try {
            producer("AMQ_QUEUE").getNormalProducer().send(oneway, listener);
            fail("oneway is refused");
        } catch (MsgFrameException expected) {
            assertEquals(1, listener.failed.size());
        }
    }

    @Test
    public void requestIsAnsweredThroughTheReplyQueue() throws Exception {
        IMsgForNormalProducer requester = producer("AMQ_RPC").getNormalProducer();
        IMsgForNormalProducer replier = producer("AMQ_RPC").getNormalProducer();
        // The replier answers each request under the request's message id, which is the key the
        // receiver waits on below.
        consumer("AMQ_RPC").pushSubscribe("", subscribe("plain"), (IConsumerProcessor) request -> {
            MsgFMessage reply = message("answer to " + MsgFrameTestSupport.payload(request));
            reply.setMessageId(request.getMessageId());
            try {
                replier.replySend(reply);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return Boolean.TRUE;
        });

        MsgFMessage request = message("question");
        requester.send(request, null);
        ActiveMQConsumerModel receiver = consumer("AMQ_RPC");
        // The sessions are counted before any receive, so the later check shows that the receives
        // leave no extra session open.
        int sessions = sessions(receiver);
        // receive waits up to 5000 ms for the reply tied to the request id and returns its payload
        // as a string.
        assertEquals("answer to question", receiver.receive(request.getMessageId(), 5000));

        try {
            // When no matching reply arrives, the 300 ms wait ends in MsgFrameException rather
            // than a null result.
            receiver.receive("no such request", 300);
            fail("a missing reply times out");
        } catch (MsgFrameException expected) {
        }
        assertEquals("each receive closes what it opens", sessions, sessions(receiver));
        try {
            // receive on the topic destination also ends in MsgFrameException.
            consumer("AMQ_TOPIC").receive(request.getMessageId(), 300);
            fail("a topic has no replies");
        } catch (MsgFrameException expected) {
        }
    }

    @Test
    public void pushSubscribeByNameAndTransactedByInstance() throws Exception {
        String byName = unique("amq-push");
        // This subscription is made by class name, so the processor is created from the name,
        // unlike the lambda form used below.
        consumer("AMQ_PUSH").pushSubscribe("", subscribe("plain"), MsgFrameTestSupport.Recorder.class.getName());
        producer("AMQ_PUSH").getNormalProducer().send(message(byName), null);
        awaitReceived(byName, 1, 5000);

        // false rolls the message back, and so does a thrown exception, so it comes again; the
        // true that follows commits it
        String trans = unique("amq-trans");
        AtomicInteger deliveries = new AtomicInteger();
        consumer("AMQ_PUSH_TRANS").pushSubscribe("", subscribe("trans"), (IConsumerProcessor) m -> {
            MsgFrameTestSupport.RECEIVED.add(MsgFrameTestSupport.payload(m));
            // incrementAndGet makes the counter 1 on the first delivery, so the throw hits exactly
            // the second delivery.
            if (deliveries.incrementAndGet() == 2) {
                throw new IllegalStateException("second delivery fails");
            }
            // The first delivery gets false and the third gets true; the second delivery never
            // reaches this line.
            return deliveries.get() > 2;
        });
        producer("AMQ_PUSH_TRANS").getNormalProducer().send(message(trans), null);
        awaitReceived(trans, 3, 15000);
        // The pause gives a fourth redelivery time to arrive before the count is checked, so a
        // commit that failed would show up as a count of 4.
        Thread.sleep(2000);
        assertEquals(3, count(trans));
    }

    @Test
    public void pullSubscribeToSingleAndBatchProcessors() throws Exception {
        String single = unique("amq-pull");
        consumer("AMQ_PULL").pullSubscribe("", subscribe("plain"), new MsgFrameTestSupport.Recorder());
        // a message that does not convert is passed over, and pulling goes on
        Session session = plain.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // These raw bytes are not in the library's message format, so the conversion cannot read
        // them.
        BytesMessage junk = session.createBytesMessage();
        junk.writeBytes(new byte[] {1, 2, 3});
        // The junk is sent before the real message, so the pulling consumer meets it first on the
        // queue.
        session.createProducer(session.createQueue("AMQ_PULL")).send(junk);
        producer("AMQ_PULL").getNormalProducer().send(message(single), null);
        awaitReceived(single, 1, 10000);

        String batch = unique("amq-pull-batch");
        consumer("AMQ_PULL_BATCH").pullSubscribe("", subscribe("plain"), MsgFrameTestSupport.BatchRecorder.class.getName());
        producer("AMQ_PULL_BATCH").getNormalProducer().send(message(batch), null);
        awaitReceived(batch, 1, 10000);

        // a processor class that cannot be loaded rolls the transacted message back, so it comes again
        String trans = unique("amq-pull-trans");
        // The Recorder records the payload, then the unknown class fails to load, so each delivery
        // is rolled back and the payload is recorded at least twice.
        consumer("AMQ_PULL_TRANS").pullSubscribe("", subscribe("trans"), MsgFrameTestSupport.Recorder.class.getName(), "no.such.Processor");
        producer("AMQ_PULL_TRANS").getNormalProducer().send(message(trans), null);
        awaitReceived(trans, 2, 10000);
    }

    @Test
    public void unsubscribeStopsDeliveryAndClosesTheConnection() throws Exception {
        ActiveMQConsumerModel model = consumer("AMQ_UNSUB");
        IMsgForNormalProducer producer = producer("AMQ_UNSUB").getNormalProducer();
        String first = unique("amq-unsub");
        model.pushSubscribe("", subscribe("plain"), new MsgFrameTestSupport.Recorder());
        producer.send(message(first), null);
        awaitReceived(first, 1, 5000);
        // This counts the connections on the broker's only connector before unsubscribe; the
        // consumer model's connection is one of them.
        int connections = brokerService.getTransportConnectors().get(0).getConnections().size();

        // unsubscribe takes the model itself and the same empty key that was used to subscribe.
        model.unsubscribe(model, "");
        String second = unique("amq-unsub");
        producer.send(message(second), null);
        Thread.sleep(1000);
        // Nothing is recorded for the second message, because delivery has stopped and the message
        // stays on the queue.
        assertEquals(0, count(second));
        // Exactly one connection fewer shows that unsubscribe closed the model's connection.
        assertEquals(connections - 1, brokerService.getTransportConnectors().get(0).getConnections().size());
        Message left = plainConsumer("AMQ_UNSUB", true).receive(5000);
        // The message left behind is a bytes message in the library's format, and it converts back
        // to the second payload.
        assertEquals(second, MsgFrameTestSupport.payload(MessageCovertUtil.transActiveMQMessage((ActiveMQBytesMessage) left)));
    }

    @Test
    public void interruptedTransportIsolatesTheModelsUntilResumed() throws Exception {
        ActiveMQProducerModel producer = producer("AMQ_QUEUE");
        producer.getNormalProducer().send(message("before"), null);
        ActiveMQConsumerModel consumer = consumer("AMQ_QUEUE");
        consumer.pushSubscribe("", subscribe("plain"), new MsgFrameTestSupport.Recorder());

        // The plain connection is closed before the broker stops, so it does not lose its
        // transport underneath it.
        plain.close();
        brokerService.stop();
        brokerService.waitUntilStopped();
        // The isolation state is read through broker("activemq"), which marks each model as
        // isolated once its transport fails.
        awaitIsolated(producer, true);
        awaitIsolated(consumer, true);

        // A new BrokerService starts on the same URL. Both static fields are replaced so that
        // later tests and stopBroker use the live objects.
        brokerService = start();
        plain = new ActiveMQConnectionFactory(TCP).createConnection();
        plain.start();
        // The same model objects become un-isolated again; nothing here rebuilds them.
        awaitIsolated(producer, false);
        awaitIsolated(consumer, false);
    }

    private static void awaitIsolated(IModelInfo model, boolean isolated) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s in all, and stops early once the state
        // matches; the assertion after the loop reports the last state seen.
        for (int i = 0; i < 200 && broker("activemq").isIsolated(model) != isolated; i++) {
            Thread.sleep(50);
        }
        assertEquals(isolated, broker("activemq").isIsolated(model));
    }
}
