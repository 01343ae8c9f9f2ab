/*
 * Base for broker-specific consumers. Constructing one registers it in its BrokerModel's consumer
 * list, and subclasses pass each received message to processMsg or processBatchMsg. Handlers come
 * either as class names, each resolved to one shared cached instance, or as instances. With
 * several handlers, each sees the same message in order and only the last result is returned.
 */
package com.ai.aif.msgframe.consumer.mq;

import com.ai.aif.msgframe.common.ConsumerModel;
import com.ai.aif.msgframe.common.IConsumerBatchProcessor;
import com.ai.aif.msgframe.common.IConsumerProcessor;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.BaseModelInfo;
import com.ai.aif.msgframe.common.model.impl.BrokerModel;
import com.ai.aif.msgframe.common.route.impl.DestinationInfo;
import com.ai.aif.msgframe.common.util.ObjectInstanceLoaderHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息消费端mq模型抽象类：注册到所在broker，并把消息交给处理器<br>
 */
public abstract class AConsumerProviderModel extends BaseModelInfo implements ConsumerModel {

    private static final Logger log = LoggerFactory.getLogger(AConsumerProviderModel.class);

    public AConsumerProviderModel(BrokerModel broker, DestinationInfo bo) {
        super(broker, bo);
        // Runs during construction, so the broker lists this model before any subclass constructor
        // has finished.
        broker.getConsumers().add(this);
    }

    /**
     * 按类名取缓存的处理器依次处理消息，返回最后一个处理器的结果；类加载失败时记录日志并返回false（消息未处理）
     */
    public Object processMsg(MsgFMessage msg, String... classNames) {
        Object consumeResult = null;
        for (String className : classNames) {
            try {
                Object processor = ObjectInstanceLoaderHelper.getCacheObjectByClassName(className);
                // A loaded class that isn't an IConsumerProcessor is skipped and leaves the result
                // unchanged; for example, names [A, B] where B is no processor return A's result.
                if (processor instanceof IConsumerProcessor) {
                    consumeResult = ((IConsumerProcessor) processor).process(msg);
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                log.error("加载消息处理类失败：" + className, e);
                // Stops at the first class that fails to load, so later handlers don't run, even
                // though earlier ones may already have processed the message.
                return Boolean.FALSE;
            }
        }
        return consumeResult;
    }

    /**
     * 处理器依次处理消息，返回最后一个处理器的结果
     */
    public Object processMsg(MsgFMessage msg, IConsumerProcessor... processors) {
        // With an empty array, both processMsg forms return null.
        Object consumeResult = null;
        for (IConsumerProcessor processor : processors) {
            consumeResult = processor.process(msg);
        }
        return consumeResult;
    }

    public Object processBatchMsg(List<MsgFMessage> msgs, IConsumerBatchProcessor processor) {
        return processor.process(msgs);
    }
}
