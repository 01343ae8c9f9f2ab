/*
 * Publishes messages to RabbitMQ over one channel per producer, opened on the first send from a
 * connection shared through RabbitMQResources. Queue destinations go through the default exchange
 * with the queue name as routing key. Other destinations go to a fanout exchange of that name with
 * an empty routing key. The channel is created, and its queue or exchange declared, under the
 * object's lock, so concurrent first sends create it only once. Ordered and reply sends have empty
 * bodies and send nothing.
 */
package com.ai.aif.msgframe.producer.mq.rabbitma.api;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForNormalProducer;
import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.util.MessageCovertUtil;
import com.ai.aif.msgframe.producer.mq.BaseProducer;
import com.ai.aif.msgframe.producer.mq.rabbitmq.RabbitMQProducerModel;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.rmi.RemoteException;

public class RabbitMQMsgForNormalProducer extends BaseProducer<RabbitMQProducerModel> implements IMsgForNormalProducer
{
    /**
     * One shared instance, so producers whose models give the same connection key reuse one
     * connection.
     */
    private static final RabbitMQResources RESOURCES = RabbitMQResources.getInstance();
    
    private Channel channel;
    
    
    public RabbitMQMsgForNormalProducer(RabbitMQProducerModel modelInfo)
    {
        super(modelInfo);
    }
    
    @Override
    public void send(MsgFMessage message, CompletionListener completionListener) throws Exception
    {
        if (getModelInfo().getDestinationInfo().isQueueType())
        {
            // The empty exchange name is the AMQP default exchange, which routes by queue name, so
            // this lands directly in the queue named by getRealQueue(); no message properties are
            // set.
            getChannel().basicPublish("", getRealQueue(), null, MessageCovertUtil.transRabbitMQMessage(message));
        }
        else
        {
            // Here getRealQueue() names the exchange; a fanout exchange ignores the routing key
            // and copies the message to every bound queue.
            getChannel().basicPublish(getRealQueue(), "", null, MessageCovertUtil.transRabbitMQMessage(message));
        }
    }
    
    @Override
    public void sendOrderMsg(MsgFMessage message, String key) throws MsgFrameException, RemoteException
    {
    }
    
    @Override
    public void replySend(MsgFMessage message) throws MsgFrameException, RemoteException
    {
    }
    
    /**
     * 获取channel对象
     * @return channel对象
     * @throws RemoteException
     */
    private synchronized Channel getChannel() throws RemoteException
    {
        if (channel == null)
        {
            try
            {
                // Reused across producers; only the channel belongs to this producer.
                Connection conn = RESOURCES.getConnection(getModelInfo());
                // Kept only once its declaration succeeds, so a failed one is made again on the
                // next send.
                Channel declared = conn.createChannel();
                if (getModelInfo().getDestinationInfo().isQueueType())
                {
                    // The queue is declared durable, non-exclusive and not auto-delete, so it
                    // stays, with its messages, when its last consumer leaves.
                    declared.queueDeclare(getRealQueue(), true, false, false, null);
                }
                else
                {
                    // The exchange is declared fanout, durable and not auto-delete, with no extra
                    // arguments.
                    declared.exchangeDeclare(getRealQueue(), "fanout", true, false, null);
                }
                channel = declared;
            }
            catch (Exception e)
            {
                // Any failure, including opening the connection, becomes a RemoteException and
                // leaves channel null, so the next send tries again from the start.
                throw new RemoteException("activemq网络错误" + getModelInfo(), e);
            }
        }
        return channel;
    }
}
