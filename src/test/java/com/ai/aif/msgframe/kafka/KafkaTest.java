/*
 * Starts a single-node KRaft Kafka broker once for the class and checks the library's Kafka
 * producer. A normal send reaches the topic with the same bytes that MessageCovertUtil produces,
 * and a ONEWAY send is refused without creating a producer. Whether a producer exists is read from
 * the JVM's MBean server, where each KafkaProducer registers its metrics under its client id. The
 * broker's storage must be formatted before KafkaRaftServer starts, so the configuration is first
 * written to a file that the format step reads.
 */
package com.ai.aif.msgframe.kafka;

import static com.ai.aif.msgframe.MsgFrameTestSupport.broker;
import static com.ai.aif.msgframe.MsgFrameTestSupport.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.producer.mq.kafka.KafkaProducerModel;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.ObjectName;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Kafka producer job against a single-node KRaft broker on 127.0.0.1:19092, in this JVM. */
public class KafkaTest {

    private static KafkaRaftServer server;

    @BeforeClass
    public static void startBroker() throws Exception {
        // A fresh temp directory on each run, so the format below always finds empty log
        // directories.
        Path dir = Files.createTempDirectory("kafka");
        Properties p = new Properties();
        // One process acts as both broker and controller; the voter id 1 matches node.id, and the
        // controller listens on port 19093.
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        p.put("controller.quorum.voters", "1@127.0.0.1:19093");
        p.put("listeners", "PLAINTEXT://127.0.0.1:19092,CONTROLLER://127.0.0.1:19093");
        p.put("advertised.listeners", "PLAINTEXT://127.0.0.1:19092");
        p.put("controller.listener.names", "CONTROLLER");
        p.put("inter.broker.listener.name", "PLAINTEXT");
        p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.put("log.dirs", dir.resolve("logs").toString());
        // The replication factors and in-sync minimums of the internal topics are set to 1,
        // because a single broker cannot meet any higher value.
        p.put("num.partitions", "1");
        p.put("offsets.topic.replication.factor", "1");
        p.put("transaction.state.log.replication.factor", "1");
        p.put("transaction.state.log.min.isr", "1");
        p.put("share.coordinator.state.topic.replication.factor", "1");
        p.put("share.coordinator.state.topic.min.isr", "1");
        // With no initial rebalance delay, the test consumer gets its partition without waiting.
        p.put("group.initial.rebalance.delay.ms", "0");
        // KAFKA_TOPIC is created on first use, since nothing here creates it.
        p.put("auto.create.topics.enable", "true");
        Path file = dir.resolve("server.properties");
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            p.store(out, null);
        }
        // Formats the log directories with a random cluster id, reading the same properties that
        // were stored above.
        StorageTool.execute(new String[] {"format", "-t", Uuid.randomUuid().toString(), "-c", file.toString()}, System.out);
        server = new KafkaRaftServer(KafkaConfig.fromProps(p), Time.SYSTEM);
        server.startup();
    }

    @AfterClass
    public static void stopBroker() {
        server.shutdown();
    }

    private static KafkaProducerModel model(String topic) {
        return new KafkaProducerModel(broker("kafka"), new DestinationInfo(topic, null));
    }

    /** Whether the model's KafkaProducer has been created: each registers its metrics by client.id. */
    private static boolean producerCreated(KafkaProducerModel model) throws Exception {
        // The model gives its producer the client id of its unique key plus _Producer; an empty
        // query result means no producer has registered metrics under that id.
        return !ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName(
                "kafka.producer:type=producer-metrics,client-id=" + model.generationUniqueKey() + "_Producer"), null).isEmpty();
    }

    @Test
    public void sentMessageIsReadBackFromTheSubjectsTopic() throws Exception {
        List<MsgFMessage> completed = new ArrayList<>();
        MsgFMessage msg = message("kafka payload");
        KafkaProducerModel model = model("KAFKA_TOPIC");
        model.getNormalProducer().send(msg, new CompletionListener() {
            @Override
            public void onCompletion(MsgFMessage message) {
                completed.add(message);
            }

            @Override
            public void onException(MsgFMessage message, Exception exception) {
                fail(exception.toString());
            }
        });
        // The listener has already been called by the time send returns.
        assertEquals(List.of(msg), completed);
        assertTrue(producerCreated(model));

        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:19092");
        props.put("group.id", "kafka-test");
        // earliest makes a new group read from the start of the topic, so the record is found even
        // though it was sent before the consumer subscribed.
        props.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new ByteArrayDeserializer())) {
            consumer.subscribe(List.of("KAFKA_TOPIC"));
            // Polls for up to 60 s. The first record found must match, and the test returns as
            // soon as it is checked.
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    // The record's value must equal the bytes that a fresh conversion of the same
                    // message gives.
                    assertArrayEquals(MessageCovertUtil.transKafkaMessage("KAFKA_TOPIC", msg).value(), record.value());
                    return;
                }
            }
        }
        fail("no record on KAFKA_TOPIC");
    }

    @Test
    public void onewayIsRefusedBeforeAnyProducerIsCreated() throws Exception {
        KafkaProducerModel model = model("MF_TOPIC");
        MsgFMessage msg = message("oneway");
        msg.setSendMode(SendMode.ONEWAY.getValue());
        try {
            model.getNormalProducer().send(msg, null);
            fail("oneway is refused");
        } catch (MsgFrameException expected) {
            // The refusal comes before any KafkaProducer is built: none is registered for this
            // model.
            assertFalse(producerCreated(model));
        }
    }
}
