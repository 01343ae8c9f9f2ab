/*
 * Checks the shared layer with no broker running. A message converted to each broker's form and
 * back keeps its id, priority and header, and configured destinations and cluster settings load
 * with the expected values. Consumer dispatch returns the result of its last processor, and a
 * named client parameter set is applied to a RocketMQ producer. The checked values, such as the
 * cluster url, user and size limit, come from the configuration that ContainerModel loads.
 * Answering's static answer is state shared across calls, which the dispatch test sets before
 * using it.
 */
package com.ai.aif.msgframe.common;

import static com.ai.aif.msgframe.MsgFrameTestSupport.broker;
import static com.ai.aif.msgframe.MsgFrameTestSupport.message;
import static com.ai.aif.msgframe.MsgFrameTestSupport.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.aif.msgframe.MsgFrameTestSupport;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.ai.aif.msgframe.common.util.RocketMqUtil;
import com.ai.aif.msgframe.consumer.mq.rabbitmq.RabbitMQConsumerModel;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.RqClientParamParser;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.junit.Test;

/** The shared layer without a broker: conversions, config, dispatch, client parameters. */
public class CommonLayerTest {

    /**
     * Priority, tag and a header are set so that the round trips check fields beyond the body.
     */
    private static MsgFMessage sample() {
        MsgFMessage msg = message("payload");
        msg.setPriority("7");
        msg.setFilterTag("tagA");
        msg.setHeaderAttribute("h", "v");
        return msg;
    }

    private static void assertSameMessage(MsgFMessage sent, MsgFMessage got) {
        assertEquals("payload", payload(got));
        assertEquals(sent.getMessageId(), got.getMessageId());
        assertEquals("7", got.getPriority());
        assertEquals("v", got.getHeaderAttribute("h"));
    }

    @Test
    public void messagesSurviveEachBrokerForm() throws Exception {
        MsgFMessage sent = sample();

        ActiveMQBytesMessage jms = (ActiveMQBytesMessage) MessageCovertUtil.transActiveMQMessage(sent);
        assertEquals(sent.getMessageId(), jms.getStringProperty("msg_message_id"));
        // reset switches the written bytes message into read mode; without it, reading the body
        // back throws.
        jms.reset();
        assertSameMessage(sent, MessageCovertUtil.transActiveMQMessage(jms));

        assertSameMessage(sent, MessageCovertUtil.transRabbitMQMessage(MessageCovertUtil.transRabbitMQMessage(sent)));

        Message rocket = MessageCovertUtil.transRocketMQMessage(new DestinationInfo("MF_TOPIC", "tagA"), sent);
        assertEquals("MF_TOPIC", rocket.getTopic());
        assertEquals("tagA", rocket.getTags());
        // Only the body is copied into the MessageExt, so the id, priority and header must all
        // travel inside the body.
        MessageExt received = new MessageExt();
        received.setBody(rocket.getBody());
        assertSameMessage(sent, MessageCovertUtil.transRocketMQMessage(received));

        com.aliyun.openservices.ons.api.Message ons = MessageCovertUtil.transOnsMessage(new DestinationInfo("MF_TOPIC", "tagA"), sent);
        assertEquals("MF_TOPIC", ons.getTopic());
        assertEquals("tagA", ons.getTag());
        // For Kafka only the topic is checked: the record carries the topic it was given.
        assertEquals("MF_TOPIC", MessageCovertUtil.transKafkaMessage("MF_TOPIC", sent).topic());
    }

    @Test
    public void configGivesDestinationsAndClusters() {
        DestinationInfo queue = new DestinationInfo("MF_QUEUE", null);
        DestinationInfo topic = new DestinationInfo("MF_TOPIC", "tagA");
        assertTrue(queue.isQueueType());
        assertFalse(topic.isQueueType());
        // getNumber gives the number configured for the destination, which is 2 for MF_TOPIC.
        assertEquals(2, topic.getModel().getDestination().getNumber());
        // A destination that is not in the configuration gives null rather than an exception.
        assertNull(ContainerModel.getInstance().findDestination("NOT_CONFIGURED"));
        assertEquals("testcenter", ContainerModel.getInstance().getCfg().getCenters().getCenterArray(0).getName());

        RabbitMQConsumerModel model = new RabbitMQConsumerModel(broker("rabbitmq"), topic);
        assertEquals("MF_TOPIC", model.getSubject());
        assertEquals("tagA", model.getTag());
        assertEquals("rabbitmq", model.getClusterName());
        assertEquals("127.0.0.1", model.getUrl());
        assertEquals("guest", model.getUser());
        assertEquals(131072, model.getMaxMessageSize());
        // Building a consumer model registers it in its broker's list of consumers.
        assertTrue(broker("rabbitmq").getConsumers().contains(model));
    }

    /** A processor whose answer the test sets. */
    public static class Answering implements IConsumerProcessor {
        /**
         * Static, so an instance loaded by class name returns whatever value the test set.
         */
        static Object answer;

        @Override
        public Object process(MsgFMessage message) {
            return answer;
        }
    }

    @Test
    public void dispatchReturnsTheLastProcessorsResult() throws Exception {
        RabbitMQConsumerModel model = new RabbitMQConsumerModel(broker("rabbitmq"), new DestinationInfo("MF_QUEUE", null));
        String answering = Answering.class.getName();
        String recorder = MsgFrameTestSupport.Recorder.class.getName();

        Answering.answer = Boolean.FALSE;
        // With Recorder first and Answering last, Answering's FALSE wins; swapped, Recorder's TRUE
        // wins.
        assertEquals(Boolean.FALSE, model.processMsg(message("d1"), recorder, answering));
        assertEquals(Boolean.TRUE, model.processMsg(message("d2"), answering, recorder));
        // a class that cannot be loaded leaves the message unprocessed: false, whatever the others answer
        assertEquals(Boolean.FALSE, model.processMsg(message("d3"), recorder, "no.such.Processor"));
        // The loader caches one instance per class name, so two lookups return the same object.
        assertSame(ObjectInstanceLoaderHelper.getCacheObjectByClassName(answering),
                ObjectInstanceLoaderHelper.getCacheObjectByClassName(answering));

        IConsumerProcessor yes = m -> Boolean.TRUE;
        IConsumerProcessor no = m -> Boolean.FALSE;
        // Processor instances behave like class names: yes then no gives no's FALSE.
        assertEquals(Boolean.FALSE, model.processMsg(message("d4"), yes, no));
        // Batch dispatch also returns the processor's result.
        assertEquals(Boolean.FALSE, model.processBatchMsg(java.util.List.of(message("d5")), ms -> Boolean.FALSE));
    }

    @Test
    public void halfProducerSettingsApplyToTheProducer() throws Exception {
        TransactionMQProducer producer = new TransactionMQProducer("g");
        // Copies the HALFPRODUCER parameter set onto the producer's properties, which makes its
        // send timeout 10000.
        RocketMqUtil.map2Object(RqClientParamParser.allParamMap.get("HALFPRODUCER"), producer);
        assertEquals(10000, producer.getSendMsgTimeout());
    }
}
