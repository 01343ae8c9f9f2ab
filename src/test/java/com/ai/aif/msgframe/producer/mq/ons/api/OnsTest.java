/*
 * Sends through the ONS producer models against the RocketMQ broker that RocketMQBroker starts,
 * with an OnsAddressServer on port 18080 pointing the client at that broker's name server. Each
 * model gets the fixed tag onsTag, and results are checked in the broker's store through
 * RocketMQBroker's helpers. The tests cover plain, ordered and transactional sends, the errors for
 * blank credentials, and OnsResources' cache of producers, which is cleared and then filled again
 * by later sends.
 */
package com.ai.aif.msgframe.producer.mq.ons.api;

import static com.ai.aif.msgframe.MsgFrameTestSupport.broker;
import static com.ai.aif.msgframe.MsgFrameTestSupport.message;
import static com.ai.aif.msgframe.MsgFrameTestSupport.unique;
import static com.ai.aif.msgframe.rocketmq.RocketMQBroker.awaitStored;
import static com.ai.aif.msgframe.rocketmq.RocketMQBroker.stored;
import static com.ai.aif.msgframe.rocketmq.RocketMQBroker.storedPayloads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.MsgFrameTestSupport.Listener;
import com.ai.aif.msgframe.common.IMsgForTxProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.producer.mq.ons.OnsProducerModel;
import com.ai.aif.msgframe.rocketmq.RocketMQBroker;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.order.OrderProducer;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;

import java.util.List;
import java.util.concurrent.Callable;

import ons.OnsAddressServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ONS sends through the real ons-client against the RocketMQ 3.2.6 broker of RocketMQBroker; the
 * ONS address lookup is the stand-in stubs/ons/OnsAddressServer on 127.0.0.1:18080.
 */
public class OnsTest {

    private static OnsAddressServer addressServer;

    @BeforeClass
    public static void start() throws Exception {
        RocketMQBroker.start();
        // This takes the broker's name server address, so it is created after
        // RocketMQBroker.start.
        addressServer = new OnsAddressServer(18080, RocketMQBroker.NAMESRV);
    }

    @AfterClass
    public static void stop() {
        addressServer.stop();
    }

    private static OnsProducerModel model(String destination) {
        return new OnsProducerModel(broker("ons"), new DestinationInfo(destination, "onsTag"));
    }

    @Test
    public void sendIsStoredWithTheDestinationsTopicAndTag() throws Exception {
        String payload = unique("ons-send");
        MsgFMessage msg = message(payload);
        Listener listener = new Listener();
        model("ONS_TOPIC").getNormalProducer().send(msg, listener);
        assertEquals(List.of(msg), listener.completed);
        awaitStored("ONS_TOPIC", payload);
        // The tag onsTag from the DestinationInfo is what the broker stores as the message's tags.
        assertEquals("onsTag", stored("ONS_TOPIC").get(0).getTags());
    }

    @Test
    public void orderedSendIsStored() throws Exception {
        String payload = unique("ons-order");
        // The key picks the queue for the ordered send; messages with the same key keep their
        // order.
        model("ONS_ORDER").getNormalProducer().sendOrderMsg(message(payload), "one key");
        awaitStored("ONS_ORDER", payload);
    }

    @Test
    public void transactionCommitDeliversRollbackDoesNotAndOtherCallsAreRefused() throws Exception {
        IMsgForTxProducer tx = model("ONS_TX").getTxProducer();
        String committed = unique("ons-tx-commit");
        String rolledBack = unique("ons-tx-rollback");
        LocalTransactionExecuter commit = (msg, arg) -> TransactionStatus.CommitTransaction;
        LocalTransactionExecuter rollback = (msg, arg) -> TransactionStatus.RollbackTransaction;
        // The executer returns CommitTransaction, so the message becomes deliverable.
        tx.sendMessageInTransaction(message(committed), commit);
        try {
            // A rollback status makes the ONS client throw a RuntimeException, and the message is
            // not stored.
            tx.sendMessageInTransaction(message(rolledBack), rollback);
            fail("the ONS client reports a rolled-back transaction");
        } catch (RuntimeException expected) {
        }
        awaitStored("ONS_TX", committed);
        assertFalse(storedPayloads("ONS_TX").contains(rolledBack));

        // Plain send, commit, rollback and the RocketMQ-typed executer overload are each refused
        // with MsgFrameException.
        for (Callable<?> refused : new Callable<?>[] {() -> { tx.send(null); return null; }, tx::commit, tx::rollback,
                () -> tx.sendMessageInTransaction(message("x"), (com.alibaba.rocketmq.client.producer.LocalTransactionExecuter) null)}) {
            try {
                refused.call();
                fail("refused");
            } catch (MsgFrameException expected) {
            }
        }
    }

    @Test
    public void blankCredentialsAreNamedAndNothingIsCached() throws Exception {
        String[][] cases = {{"ONS_NO_PID", "ProducerId"}, {"ONS_NO_AK", "AccessKey"}, {"ONS_NO_SK", "SecretKey"}};
        for (String[] c : cases) {
            // Each case is tried twice; the second attempt fails the same way, which shows the
            // first left nothing cached.
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    model(c[0]).getNormalProducer().send(message("x"), null);
                    fail(c[0] + " is refused");
                } catch (MsgFrameException expected) {
                    // The message names the blank field (ProducerId, AccessKey or SecretKey) that
                    // each configured destination leaves empty.
                    assertTrue(expected.getMessage(), expected.getMessage().contains(c[1]));
                }
            }
        }
    }

    @Test
    public void clearedProducersAreShutAndLaterSendsStartNewOnes() throws Exception {
        OnsResources resources = OnsResources.getInstance();
        Producer producer = resources.getProducerByCache(model("ONS_TOPIC"));
        OrderProducer orderProducer = resources.getOrderProducerByCache(model("ONS_ORDER"));
        // clearConnResources shuts both the cached plain producer and the cached ordered producer,
        // and reports true.
        assertTrue(resources.clearConnResources());
        assertTrue(producer.isClosed());
        assertTrue(orderProducer.isClosed());

        String payload = unique("ons-after-clear");
        String ordered = unique("ons-order-after-clear");
        model("ONS_TOPIC").getNormalProducer().send(message(payload), null);
        model("ONS_ORDER").getNormalProducer().sendOrderMsg(message(ordered), "one key");
        awaitStored("ONS_TOPIC", payload);
        awaitStored("ONS_ORDER", ordered);
        // A different producer object after the clear shows that the cache was filled again rather
        // than reusing the closed one.
        assertNotSame(producer, resources.getProducerByCache(model("ONS_TOPIC")));
    }
}
