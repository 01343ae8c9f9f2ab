/*
 * Builds a RocketMQ pull scheduler for one subject. When started, it registers a per-queue
 * callback that reads the stored offset, pulls a batch of messages, converts them to MsgFMessage
 * and hands them to processors. A batch goes either to the explicitly configured processor objects
 * or, if there are none, to cached instances named by getSubclass(). The scheduler is created in
 * the constructor but configured only in start(), so nothing is pulled until start() runs. Every
 * pull ends by moving the queue offset and setting the delay before the next pull.
 */
package com.ai.aif.msgframe.consumer.mq.rocketmq;

import com.ai.aif.msgframe.common.IConsumerBatchProcessor;
import com.ai.aif.msgframe.common.IConsumerProcessor;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;
import com.ai.aif.msgframe.consumer.mq.PullConsumerScheduleService;
import com.alibaba.rocketmq.client.consumer.MQPullConsumer;
import com.alibaba.rocketmq.client.consumer.MQPullConsumerScheduleService;
import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.consumer.PullTaskCallback;
import com.alibaba.rocketmq.client.consumer.PullTaskContext;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.asiainfo.msgframe.Subscribes;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RocketMQPullConsumerScheduleService extends PullConsumerScheduleService {

    private static final Logger log = LoggerFactory.getLogger(RocketMQPullConsumerScheduleService.class);
    /**
     * Wrapped RocketMQ scheduler, one per instance; getScheduleService exposes it so the resource
     * registry can log its group and shut it down.
     */
    private final MQPullConsumerScheduleService scheduleService;

    public RocketMQPullConsumerScheduleService(String groupName, RocketMQConsumerModel model, String subExpression, Subscribes.Subscribe scribe) {
        super(model, subExpression, scribe);
        // The group name becomes the consumer group of the underlying pull consumer.
        scheduleService = new MQPullConsumerScheduleService(groupName);
    }

    @Override
    public void start() {
        // Queue-type subjects use clustering, so group members split the messages; other subjects
        // use broadcasting, so every consumer receives each message.
        scheduleService.setMessageModel(isQueueType() ? MessageModel.CLUSTERING : MessageModel.BROADCASTING);
        scheduleService.getDefaultMQPullConsumer().setNamesrvAddr(getUrl());
        // 每个消费者使用唯一的instanceName
        scheduleService.getDefaultMQPullConsumer().setInstanceName(System.currentTimeMillis() + "");
        // The callback is registered under the subject name, and the scheduler invokes it
        // separately for each message queue of that topic.
        scheduleService.registerPullTaskCallback(getSubjectName(), new PullTaskCallback() {

            @SuppressWarnings("incomplete-switch")
            @Override
            public void doPullTask(MessageQueue mq, PullTaskContext context) {
                MQPullConsumer consumer = context.getPullConsumer();
                try {
                    // The false flag reads the locally held offset rather than going to the offset
                    // store.
                    long offset = consumer.fetchConsumeOffset(mq, false);
                    // A negative result means no offset is stored yet, so the first pull starts at
                    // the beginning of the queue.
                    if (offset < 0) {
                        offset = 0;
                    }
                    // Requests at most getMaxNums() messages, so a limit of 10 asks the broker for
                    // up to 10 per pull.
                    PullResult pullResult = consumer.pull(mq, getSubExpression(), offset, getMaxNums());
                    if(log.isDebugEnabled()) {
                        log.debug("接收到消息成功，pullResult={}", pullResult);
                    }
                    // Only FOUND is handled; any other status skips processing but still reaches
                    // the offset update below.
                    switch (pullResult.getPullStatus()) {
                        case FOUND:
                            // The whole batch is converted first so that batch processors receive
                            // every message at once.
                            List<MsgFMessage> msgList = new ArrayList<MsgFMessage>();
                            for (MessageExt msg : pullResult.getMsgFoundList()) {
                                MsgFMessage message = MessageCovertUtil.transRocketMQMessage(msg);
                                if (log.isDebugEnabled()) {
                                    log.debug("接收到消息，source MessageExt={},MsgFMessage={}", msg, message);
                                }
                                msgList.add(message);
                            }
                            // Explicitly set processors take precedence; the class-name fallback
                            // is used only when this array is null or empty.
                            Object[] consumerProcessors = getConsumerProcessor();
                            if (null != consumerProcessors && consumerProcessors.length > 0) {
                                // Each processor sees every message in the batch. An object
                                // implementing both interfaces is treated as a single-message
                                // processor, and one implementing neither is skipped.
                                for (Object processor : consumerProcessors) {
                                    if (processor instanceof IConsumerProcessor) {
                                        for (MsgFMessage msg : msgList) {
                                            if (log.isDebugEnabled()) {
                                                log.debug("开始处理消息，MsgFMessage={}", msg);
                                            }
                                            getModel().processMsg(msg, (IConsumerProcessor) processor);
                                        }
                                    } else if (processor instanceof IConsumerBatchProcessor) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("开始批量处理消息，消息数量={}", msgList.size());
                                        }
                                        getModel().processBatchMsg(msgList, (IConsumerBatchProcessor) processor);
                                    }
                                }
                            } else {
                                // Class names are resolved to cached instances and dispatched
                                // exactly like the explicit processors above.
                                for (String className : getSubclass()) {
                                    Object processor = ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);
                                    if (processor instanceof IConsumerProcessor) {
                                        for (MsgFMessage msg : msgList) {
                                            if (log.isDebugEnabled()) {
                                                log.debug("开始处理消息，MsgFMessage={}", msg);
                                            }
                                            getModel().processMsg(msg, (IConsumerProcessor) processor);
                                        }
                                    } else if (processor instanceof IConsumerBatchProcessor) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("开始批量处理消息，消息数量={}", msgList.size());
                                        }
                                        getModel().processBatchMsg(msgList, (IConsumerBatchProcessor) processor);
                                    }
                                }
                            }
                    }
                    // If a processor throws, control jumps to the catch before this line, so the
                    // offset is unchanged and the same messages are pulled again.
                    consumer.updateConsumeOffset(mq, pullResult.getNextBeginOffset());
                    // The delay is set only after a successful pass; after an exception the
                    // context keeps whatever delay it already had.
                    context.setPullNextDelayTimeMillis(getPullNextDelayTimeMillis());
                } catch (Exception e) {
                    // Errors are logged and not rethrown, so one failing queue does not end the
                    // callback.
                    log.error("拉数据失败，监听信息：" + getModel(), e);
                }

            }
        });
        try {
            scheduleService.start();
        } catch (MQClientException e) {
            // A start failure is only logged; the caller gets no exception.
            log.error("消费者监听失败，监听信息：" + getModel(), e);
        }
    }

    public MQPullConsumerScheduleService getScheduleService() {
        return scheduleService;
    }
}
