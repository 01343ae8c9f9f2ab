/*
 * Drives the library's RocketMQ producer and consumer models against the embedded broker and
 * checks results in two ways. One is through the library's subscribers, via MsgFrameTestSupport's
 * received-payload helpers; the other is through what RocketMQBroker's reader finds stored. Each
 * test sends payloads made by unique(...) and looks only for those, because topics and the
 * received record are shared across tests. startBroker runs once before any test so the broker and
 * the RMQ_TX destination exist. Producer and consumer models are built fresh per call from a
 * broker model and a destination name.
 */
package com.ai.aif.msgframe.rocketmq;

import static com.ai.aif.msgframe.MsgFrameTestSupport.awaitReceived;
import static com.ai.aif.msgframe.MsgFrameTestSupport.broker;
import static com.ai.aif.msgframe.MsgFrameTestSupport.count;
import static com.ai.aif.msgframe.MsgFrameTestSupport.message;
import static com.ai.aif.msgframe.MsgFrameTestSupport.payload;
import static com.ai.aif.msgframe.MsgFrameTestSupport.subscribe;
import static com.ai.aif.msgframe.MsgFrameTestSupport.unique;
import static com.ai.aif.msgframe.rocketmq.RocketMQBroker.awaitStored;
import static com.ai.aif.msgframe.rocketmq.RocketMQBroker.queueCount;
import static com.ai.aif.msgframe.rocketmq.RocketMQBroker.stored;
import static com.ai.aif.msgframe.rocketmq.RocketMQBroker.storedPayloads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.MsgFrameTestSupport;
import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IConsumerBatchProcessor;
import com.ai.aif.msgframe.common.IConsumerProcessor;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.consumer.mq.rocketmq.RocketMQConsumerModel;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQProducerModel;
import com.ai.aif.msgframe.producer.mq.rocketmq.RocketMQTranMsgForProducer;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RocketMQResources;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.TransactionCheckListenerImpl;
import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.MessageExt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every RocketMQ job against the 3.2.6 name server and broker of RocketMQBroker. */
public class RocketMQTest {

    @BeforeClass
    public static void startBroker() throws Exception {
        // Returns at once if another test class in the same JVM already started the broker.
        RocketMQBroker.start();
        // the transaction producer creates every configured destination as a topic
        producer("RMQ_TX").getTxProducer();
    }

    /**
     * Builds a new producer model on each call against the broker model named rocketmq, with only
     * the destination name set.
     */
    private static RocketMQProducerModel producer(String destination) {
        return new RocketMQProducerModel(broker("rocketmq"), new DestinationInfo(destination, null));
    }

    /**
     * Takes the broker model as a parameter so pullSubscribeAsksForAtMostMaxNums can pass one of
     * its own.
     */
    private static RocketMQConsumerModel consumer(BrokerModel broker, String destination) {
        return new RocketMQConsumerModel(broker, new DestinationInfo(destination, null));
    }

    @Test
    public void sendsSyncOnewayAndAsyncToASubscriber() throws Exception {
        // The subscriber is named by class, so the consumer model creates the Recorder itself. The
        // subscription is made before any send on this topic.
        consumer(broker("rocketmq"), "RMQ_TOPIC").pushSubscribe("*", subscribe("plain"), MsgFrameTestSupport.Recorder.class.getName());
        IMsgForNormalProducer producer = producer("RMQ_TOPIC").getNormalProducer();

        String sync = unique("rmq-sync");
        producer.send(message(sync), null);
        String oneway = unique("rmq-oneway");
        MsgFMessage onewayMsg = message(oneway);
        // A oneway send gets no result back, so only its delivery to the subscriber shows that it
        // arrived.
        onewayMsg.setSendMode(SendMode.ONEWAY.getValue());
        producer.send(onewayMsg, null);
        String async = unique("rmq-async");
        List<String> results = new CopyOnWriteArrayList<>();
        // Only the async send has a listener; the sync and oneway sends pass null.
        producer.send(message(async), new CompletionListener() {
            @Override
            public void onCompletion(MsgFMessage message) {
                results.add(message.getHeaderAttribute("RocketMQ_SendResult"));
            }

            @Override
            public void onException(MsgFMessage message, Exception exception) {
                results.add("failed: " + exception);
            }
        });

        // Waits up to 30 s for each payload to be received once.
        awaitReceived(sync, 1, 30000);
        awaitReceived(oneway, 1, 30000);
        awaitReceived(async, 1, 30000);
        // Exactly one callback is expected. onCompletion stores the send-result header, which must
        // contain SEND_OK. onException stores a "failed:" entry, which fails the check and shows
        // the exception in the message.
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).contains("SEND_OK"));
    }

    @Test
    public void replyLandsOnTheReplyTopicAndOrderedMessagesOnOneQueueInOrder() throws Exception {
        String reply = unique("rmq-reply");
        producer("RMQ_TOPIC").getNormalProducer().replySend(message(reply));
        // Checked straight after replySend returns, with no wait, so the message must already be
        // stored on the _reply topic by then.
        assertTrue(storedPayloads("RMQ_TOPIC_reply").contains(reply));

        List<Serializable> sent = new ArrayList<>();
        List<Serializable> consumed = new CopyOnWriteArrayList<>();
        consumer(broker("rocketmq"), "RMQ_ORDER").pushSubscribe("*", subscribe("plain"),
                (IConsumerProcessor) m -> consumed.add(payload(m)));
        IMsgForNormalProducer producer = producer("RMQ_ORDER").getNormalProducer();
        // All eight messages use the same key, so they must land on one queue; the distinct
        // queue-id count of 1 below checks this.
        for (int i = 0; i < 8; i++) {
            sent.add(unique("rmq-order-" + i));
            producer.sendOrderMsg(message(sent.get(i)), "one key");
        }
        // With a single queue, stored() lists messages by offset, so equality here means they were
        // stored in send order.
        assertEquals(sent, storedPayloads("RMQ_ORDER"));
        assertEquals(1, stored("RMQ_ORDER").stream().map(MessageExt::getQueueId).distinct().count());
        // Waits up to 300 × 100 ms, about 30 s, for all eight to be consumed; the equality after
        // that checks consumption order as well.
        for (int i = 0; i < 300 && consumed.size() < sent.size(); i++) {
            Thread.sleep(100);
        }
        assertEquals(sent, consumed);
    }

    @Test
    public void transactionCommitDeliversAndRollbackDiscards() throws Exception {
        String committed = unique("rmq-tx-commit");
        String rolledBack = unique("rmq-tx-rollback");
        // Each executor settles its message at send time: commit makes the message visible,
        // rollback discards it.
        LocalTransactionExecuter commit = (msg, arg) -> LocalTransactionState.COMMIT_MESSAGE;
        LocalTransactionExecuter rollback = (msg, arg) -> LocalTransactionState.ROLLBACK_MESSAGE;
        producer("RMQ_TX").getTxProducer().sendMessageInTransaction(message(committed), commit);
        producer("RMQ_TX").getTxProducer().sendMessageInTransaction(message(rolledBack), rollback);
        awaitStored("RMQ_TX", committed);
        assertFalse(storedPayloads("RMQ_TX").contains(rolledBack));
    }

    @Test
    public void halfMessagesWaitForCommitOrRollback() throws Exception {
        // Sends half messages on the broker model's cluster and leaves commit or rollback to
        // explicit calls below.
        RocketMQTranMsgForProducer half = new RocketMQTranMsgForProducer(broker("rocketmq").getCluster(), new TransactionCheckListenerImpl());
        String committed = unique("rmq-half-commit");
        String rolledBack = unique("rmq-half-rollback");
        SendResult toCommit = half.send("RMQ_HALF", message(committed));
        SendResult toRollBack = half.send("RMQ_HALF", message(rolledBack));
        assertNotNull(toCommit);
        // After a 500 ms pause, the half message must still be absent from the stored messages
        // before it is committed.
        Thread.sleep(500);
        assertFalse(storedPayloads("RMQ_HALF").contains(committed));

        // Each end call takes the SendResult of its own half message.
        assertTrue(half.commitMessage(toCommit));
        assertTrue(half.rollbackMessage(toRollBack));
        awaitStored("RMQ_HALF", committed);
        assertFalse(storedPayloads("RMQ_HALF").contains(rolledBack));
    }

    @Test
    public void falseOrThrownResultMakesTheMessageComeAgain() throws Exception {
        String payload = unique("rmq-again");
        AtomicInteger deliveries = new AtomicInteger();
        // The first delivery returns false, the second throws, and the third returns true. Every
        // delivery is recorded first, so three deliveries of the payload are expected.
        consumer(broker("rocketmq"), "RMQ_RETRY").pushSubscribe("*", subscribe("plain"), (IConsumerProcessor) m -> {
            MsgFrameTestSupport.RECEIVED.add(payload(m));
            if (deliveries.incrementAndGet() == 2) {
                throw new IllegalStateException("second delivery fails");
            }
            return deliveries.get() > 2;
        });
        consumer(broker("rocketmq"), "RMQ_RETRY_BY_NAME").pushSubscribe("*", subscribe("plain"), FailsOnce.class.getName());
        String byName = unique("rmq-again-by-name");
        // Sends one payload to each topic. The lambda subscriber should see its payload 3 times,
        // and FailsOnce should see its payload twice.
        for (String[] destinationAndPayload : new String[][] {{"RMQ_RETRY", payload}, {"RMQ_RETRY_BY_NAME", byName}}) {
            MsgFMessage msg = message(destinationAndPayload[1]);
            msg.setReconsumePeriodLevel("1");
            producer(destinationAndPayload[0]).getNormalProducer().send(msg, null);
        }
        // Counts accumulate in the shared record across deliveries, so reaching 3 means all three
        // attempts ran.
        awaitReceived(payload, 3, 60000);
        awaitReceived(byName, 2, 60000);
    }

    /** Records each payload and throws the first time it is handed one; subscribed by class name. */
    public static class FailsOnce implements IConsumerProcessor {

        @Override
        public Object process(MsgFMessage message) {
            // The count is read before recording, so only the first delivery of a payload throws.
            // Because the record is shared by all consumers, this relies on the payload not having
            // been received before.
            boolean first = count(payload(message)) == 0;
            MsgFrameTestSupport.RECEIVED.add(payload(message));
            if (first) {
                throw new IllegalStateException("first delivery fails");
            }
            return Boolean.TRUE;
        }
    }

    /** Records the size of each batch it is handed. */
    public static class SizeRecorder implements IConsumerBatchProcessor {
        /**
         * Static because the consumer creates this class by name, so the test cannot reach the
         * instance. It gathers sizes from every model that uses the class.
         */
        static final List<Integer> SIZES = new CopyOnWriteArrayList<>();

        @Override
        public Object process(List<MsgFMessage> messages) {
            SIZES.add(messages.size());
            // Hands the messages themselves to the shared batch recorder, so awaitReceived can
            // find their payloads.
            return new MsgFrameTestSupport.BatchRecorder().process(messages);
        }
    }

    @Test
    public void pullSubscribeAsksForAtMostMaxNums() throws Exception {
        // a broker model of its own, so that the queue count that pulling asks for is known: two models
        BrokerModel pullBroker = new BrokerModel(broker("rocketmq").getCluster(), 0);
        RocketMQConsumerModel single = consumer(pullBroker, "RMQ_PULL");
        RocketMQConsumerModel batch = consumer(pullBroker, "RMQ_PULL_BATCH");
        List<String> batchPayloads = new ArrayList<>();
        // All messages are sent before either pull subscription starts.
        for (int i = 0; i < 6; i++) {
            batchPayloads.add(unique("rmq-pull-batch"));
            producer("RMQ_PULL_BATCH").getNormalProducer().send(message(batchPayloads.get(i)), null);
        }
        String singlePayload = unique("rmq-pull");
        producer("RMQ_PULL").getNormalProducer().send(message(singlePayload), null);

        // The single-message model gets a Recorder instance; the batch model gets a batch
        // processor by class name. Both use the pull2 subscription settings.
        single.pullSubscribe("*", subscribe("pull2"), new MsgFrameTestSupport.Recorder());
        batch.pullSubscribe("*", subscribe("pull2"), SizeRecorder.class.getName());
        awaitReceived(singlePayload, 1, 30000);
        for (String payload : batchPayloads) {
            awaitReceived(payload, 1, 30000);
        }
        // a 3.2.6 broker answers a pull of n with at most n - 1 messages (at least 1): asking for
        // maxNums = 2 gives batches of 1, asking for one more would give batches of 2
        assertTrue(SizeRecorder.SIZES.toString(), SizeRecorder.SIZES.stream().allMatch(size -> size < 2));
        // Both models subscribed on pullBroker, so its consumer list holds what both pull
        // subscriptions created. The test requires that size to equal RMQ_PULL's queue count.
        assertEquals(pullBroker.getConsumers().size(), queueCount("RMQ_PULL"));
    }

    @Test
    public void unsubscribeStopsTheConsumerAndClearedProducersStartAgain() throws Exception {
        RocketMQConsumerModel model = consumer(broker("rocketmq"), "RMQ_UNSUB");
        model.pushSubscribe("*", subscribe("plain"), new MsgFrameTestSupport.Recorder());
        String first = unique("rmq-unsub");
        producer("RMQ_UNSUB").getNormalProducer().send(message(first), null);
        awaitReceived(first, 1, 30000);

        // Unsubscribes the same model that subscribed. clearConnResources then drops the cached
        // connection resources, so the next producer call has to start afresh.
        model.unsubscribe(model, "*");
        RocketMQResources.getInstance().clearConnResources();
        String second = unique("rmq-unsub");
        producer("RMQ_UNSUB").getNormalProducer().send(message(second), null);
        // The message being stored shows that the producer works again after being cleared.
        awaitStored("RMQ_UNSUB", second);
        // The 2 s pause gives a consumer that was still running time to deliver; a count of 0
        // shows that none did.
        Thread.sleep(2000);
        assertEquals(0, count(second));
    }
}
