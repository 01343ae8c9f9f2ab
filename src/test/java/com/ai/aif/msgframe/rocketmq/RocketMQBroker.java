/*
 * Starts an embedded name server and broker for the tests, then offers static helpers that read
 * back what the broker has stored. start() builds a child-first class loader over the selected
 * jars and the test classes, and runs a second copy of this class inside it. That way the broker's
 * classes resolve against the older jars, while the rest of the test JVM keeps its own. Once that
 * copy returns, start() opens one pull consumer in the outer class. queueCount, stored,
 * storedPayloads and awaitStored all share that consumer, so they work only after start() has run.
 */
package com.ai.aif.msgframe.rocketmq;

import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.MsgFrameTestSupport;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.broker.BrokerPathConfigHelper;
import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullStatus;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A RocketMQ 3.2.6 name server (127.0.0.1:19876) and broker (127.0.0.1:19911), started once per
 * test JVM. The library's client is 3.5.8, a jar that carries its own copies of the common and
 * remoting classes; the 3.2.6 broker needs its own, so it runs in a class loader that takes the
 * RocketMQ, netty and fastjson classes (and this class) from the 3.2.6 jars first. Shared by the
 * RocketMQ and ONS tests, with a reader of what the broker stores.
 */
public class RocketMQBroker implements Runnable {

    /**
     * This is the address the inner copy's broker registers with and the one the reader connects
     * to. Its port must match the name server's listen port set in run().
     */
    public static final String NAMESRV = "127.0.0.1:19876";

    /** A consumer outside the library that reads what the broker stores. */
    private static DefaultMQPullConsumer reader;

    /**
     * Synchronized and guarded by reader, so every test class can call it and only the first call
     * starts anything. reader is set only after run() returns, so a start that throws leaves
     * reader null and a later call runs the whole start again.
     */
    public static synchronized void start() throws Exception {
        if (reader != null) {
            return;
        }
        // 3.2.6 brokers have no VIP channel (listen port - 2), which 3.5.8 clients use by default
        System.setProperty("com.rocketmq.sendMessageWithVIPChannel", "false");
        // Jars are picked by file name alone. test-classes is included so the new loader can
        // define its own copy of RocketMQBroker, which the reflective start below needs. Every jar
        // that does not match stays with the parent loader only.
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            String name = new File(entry).getName();
            if (name.matches("rocketmq-.*-3\\.2\\.6\\.jar|netty-all-.*\\.jar|fastjson-.*\\.jar|test-classes")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        // Loads child-first only for the listed packages and this class. Every other name, such as
        // java.*, JUnit or the library's own classes, goes to the parent in the usual parent-first
        // way.
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), RocketMQBroker.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.alibaba.rocketmq.") && !name.startsWith("io.netty.")
                        && !name.startsWith("com.alibaba.fastjson.") && !name.equals(RocketMQBroker.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Taking the per-name lock and checking findLoadedClass first keeps a second
                // lookup of the same name from defining the class again, which would throw a
                // LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c == null) {
                        try {
                            c = findClass(name);
                        } catch (ClassNotFoundException notIn326) {
                            return super.loadClass(name, resolve);
                        }
                    }
                    return c;
                }
            }
        };
        ((Runnable) loader.loadClass(RocketMQBroker.class.getName()).getDeclaredConstructor().newInstance()).run();
        // By this point run() has been called on a copy of this class created through the new
        // loader. The call works through a cast to Runnable, a type both loaders share. So both
        // servers are up here, and this reader uses the outer loader's client classes.
        reader = new DefaultMQPullConsumer("RMQ_TEST_READER");
        reader.setNamesrvAddr(NAMESRV);
        reader.start();
    }

    /**
     * Counts the queues listed by the route the reader fetches for the topic from the name server.
     */
    public static int queueCount(String topic) throws Exception {
        return reader.fetchSubscribeMessageQueues(topic).size();
    }

    /** The messages stored on the topic, queue by queue. */
    public static List<MessageExt> stored(String topic) throws Exception {
        List<MessageExt> stored = new ArrayList<>();
        for (MessageQueue mq : reader.fetchSubscribeMessageQueues(topic)) {
            // Pulls from offset 0 and asks for at most 64 messages per queue, so a queue holding
            // more than that is only partly returned. The list is ordered by queue, and by offset
            // within each queue. Any status other than FOUND adds nothing for that queue.
            PullResult result = reader.pull(mq, "*", 0, 64);
            if (result.getPullStatus() == PullStatus.FOUND) {
                stored.addAll(result.getMsgFoundList());
            }
        }
        return stored;
    }

    /**
     * Each stored message goes through the library's converter and then the tests' own payload
     * extraction, so the result compares directly with the payloads that were sent.
     */
    public static List<Serializable> storedPayloads(String topic) throws Exception {
        List<Serializable> payloads = new ArrayList<>();
        for (MessageExt ext : stored(topic)) {
            payloads.add(MsgFrameTestSupport.payload(MessageCovertUtil.transRocketMQMessage(ext)));
        }
        return payloads;
    }

    /** Waits until the payload is stored on the topic. */
    public static void awaitStored(String topic, Serializable payload) throws Exception {
        // Polls every 100 ms for up to 100 rounds, roughly 10 s. The final assertion checks once
        // more so that a failure names both the payload and the topic.
        for (int i = 0; i < 100 && !storedPayloads(topic).contains(payload); i++) {
            Thread.sleep(100);
        }
        assertTrue(payload + " stored on " + topic, storedPayloads(topic).contains(payload));
    }

    /** Runs inside the 3.2.6 class loader. */
    @Override
    public void run() {
        // The name server starts before the broker because the broker registers with NAMESRV when
        // it starts. Both keep their files under one new temp directory, so each JVM begins with
        // an empty store.
        try {
            // the broker's own start-up class sets this; without it the broker registers no topics
            System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
            String tmp = Files.createTempDirectory("rocketmq").toString();

            NamesrvConfig namesrvConfig = new NamesrvConfig();
            namesrvConfig.setKvConfigPath(tmp + "/kvConfig.json");
            NettyServerConfig namesrvServer = new NettyServerConfig();
            // Must equal the port in NAMESRV.
            namesrvServer.setListenPort(19876);
            NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvServer);
            namesrv.initialize();
            namesrv.start();

            BrokerConfig brokerConfig = new BrokerConfig();
            brokerConfig.setBrokerName("broker-a");
            brokerConfig.setBrokerClusterName("DefaultCluster");
            brokerConfig.setBrokerId(0);
            brokerConfig.setNamesrvAddr(NAMESRV);
            brokerConfig.setBrokerIP1("127.0.0.1");
            brokerConfig.setAutoCreateTopicEnable(true);
            NettyServerConfig brokerServer = new NettyServerConfig();
            brokerServer.setListenPort(19911);
            MessageStoreConfig store = new MessageStoreConfig();
            store.setStorePathRootDir(tmp + "/store");
            store.setStorePathCommitLog(tmp + "/store/commitlog");
            store.setHaListenPort(19912);
            // 16 * 1024 * 1024 = 16,777,216 bytes per commit-log file.
            store.setMapedFileSizeCommitLog(16 * 1024 * 1024);
            store.setMapedFileSizeConsumeQueue(200000);
            // A static setting on the helper, made before the controller is built; within this
            // loader only this broker uses it.
            BrokerPathConfigHelper.setBrokerConfigPath(tmp + "/config/broker.properties");
            BrokerController broker = new BrokerController(brokerConfig, brokerServer, new NettyClientConfig(), store);
            broker.initialize();
            broker.start();
        } catch (Exception e) {
            // Wrapped in an unchecked exception because run() cannot declare checked ones. Since
            // start() calls run() directly through the cast, the exception leaves start()
            // unchanged and reader stays null.
            throw new IllegalStateException("RocketMQ broker did not start", e);
        }
    }
}
