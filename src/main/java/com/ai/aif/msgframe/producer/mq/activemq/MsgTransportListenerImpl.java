/*
 * Transport listener attached to an ActiveMQ producer connection that reports connection state to
 * the owning model's broker, passing -1 when the link is interrupted and 0 when it resumes.
 * Commands and transport exceptions are ignored.
 */
package com.ai.aif.msgframe.producer.mq.activemq;

import java.io.IOException;

import org.apache.activemq.transport.TransportListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * activemq生产者传输监听实现类<br>
 */
class MsgTransportListenerImpl implements TransportListener{

    private static final Logger LOG = LoggerFactory.getLogger(MsgTransportListenerImpl.class);

    private ActiveMQProducerModel activeMQModel;

    public MsgTransportListenerImpl(ActiveMQProducerModel model) {
        this.activeMQModel = model;
    }

    public void onCommand(Object command) {

    }

    public void onException(IOException error) {

    }

    public void transportInterupted() {
        try{
            // An Exception thrown by the broker is caught and logged, so the interruption message
            // below is still logged afterwards.
            activeMQModel.getBroker().handleRequest(-1,activeMQModel);
        }catch(Exception e){
            LOG.error("activemq资源隔离失败，"+activeMQModel.getUrl(),e);
        }
        LOG.error("transportInterupted,生产者与服务器"+activeMQModel.getUrl()+"连接发生中断......");
    }

    public void transportResumed() {
        try{
            activeMQModel.getBroker().handleRequest(0,activeMQModel);
        }catch(Exception e){
            LOG.error("activemq资源隔离恢复失败，"+activeMQModel.getUrl(),e);
        }
        LOG.error("transportInterupted,生产者与服务器"+activeMQModel.getUrl()+"重新连接成功......");
    }
}
