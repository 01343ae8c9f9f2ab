package com.ai.aif.msgframe;

import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IConsumerBatchProcessor;
import com.ai.aif.msgframe.common.IConsumerProcessor;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.ReceiveMsgFObjectMessage;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.asiainfo.msgframe.Clusters;
import com.asiainfo.msgframe.Subscribes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the tests share: the broker models and subscriptions of src/test/resources/msgframe.xml,
 * and a processor that records every payload it is handed.
 */
public final class MsgFrameTestSupport {

    /** Payloads seen by Recorder, in order, across all tests; each test sends unique payloads. */
    public static final List<Serializable> RECEIVED = new CopyOnWriteArrayList<>();

    /**
     * Guarded by the synchronized broker method.
     */
    private static final Map<String, BrokerModel> BROKERS = new HashMap<>();

    private MsgFrameTestSupport() {
    }

    /** One broker model per cluster, shared as a caller shares it. */
    public static synchronized BrokerModel broker(String clusterName) {
        // The same cluster name always gives the same BrokerModel, so consumers registered by one
        // test stay visible to the next.
        return BROKERS.computeIfAbsent(clusterName, name -> {
            for (Clusters.Cluster cluster : ContainerModel.getInstance().getCfg().getClusters().getClusterArray()) {
                if (cluster.getName().equals(name)) {
                    // Index 0 uses the cluster's first url.
                    return new BrokerModel(cluster, 0);
                }
            }
            throw new IllegalArgumentException("no cluster " + name);
        });
    }

    public static Subscribes.Subscribe subscribe(String name) {
        for (Subscribes.Subscribe subscribe : ContainerModel.getInstance().getCfg().getSubscribes().getSubscribeArray()) {
            if (name.equals(subscribe.getName())) {
                return subscribe;
            }
        }
        throw new IllegalArgumentException("no subscribe " + name);
    }

    public static String unique(String prefix) {
        // The random suffix keeps payloads unique, so counts in RECEIVED are not skewed by other
        // tests.
        return prefix + "-" + UUID.randomUUID();
    }

    public static MsgFMessage message(Serializable payload) {
        // Payloads are wrapped in ReceiveMsgFObjectMessage so that payload() can cast back.
        return new ReceiveMsgFObjectMessage(payload);
    }

    public static Serializable payload(MsgFMessage message) {
        // Any other message type throws ClassCastException.
        return ((ReceiveMsgFObjectMessage) message).getMsg();
    }

    public static long count(Serializable payload) {
        // Matches by equals, so exact counts need unique payloads.
        return RECEIVED.stream().filter(payload::equals).count();
    }

    /** Waits until Recorder has seen the payload at least the given number of times. */
    public static void awaitReceived(Serializable payload, int times, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 50 ms and needs at least the given count, so duplicates do not fail it.
        while (count(payload) < times && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Counted again after the deadline, so an arrival during the last sleep still passes.
        assertTrue(payload + " seen " + count(payload) + " times, expected " + times, count(payload) >= times);
    }

    /** Records each payload and answers true; subscribed by class name or as an instance. */
    public static class Recorder implements IConsumerProcessor {

        @Override
        public Object process(MsgFMessage message) {
            RECEIVED.add(payload(message));
            return Boolean.TRUE;
        }
    }

    /** Records what a send reports to its completion listener. */
    public static class Listener implements CompletionListener {
        public final List<MsgFMessage> completed = new CopyOnWriteArrayList<>();
        public final List<Exception> failed = new CopyOnWriteArrayList<>();

        @Override
        public void onCompletion(MsgFMessage message) {
            completed.add(message);
        }

        @Override
        public void onException(MsgFMessage message, Exception exception) {
            // Only the exception is kept, not the message.
            failed.add(exception);
        }
    }

    /** The batch form of Recorder. */
    public static class BatchRecorder implements IConsumerBatchProcessor {

        @Override
        public Object process(List<MsgFMessage> messages) {
            messages.forEach(m -> RECEIVED.add(payload(m)));
            return Boolean.TRUE;
        }
    }
}
