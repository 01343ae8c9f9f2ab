/*
 * Reads rocketmqConfig.xml once, during class initialization, into allParamMap. Each client
 * element's type attribute maps to a map from child element name to text content. parse builds the
 * DOM with external general and parameter entities and external DTD loading turned off.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import com.ai.aif.msgframe.common.exception.MsgFrameException;
import com.ai.aif.msgframe.common.util.ResourceUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RqClientParamParser {

    /**
     * LOG 记录异常打印
     */
    private static final Logger LOG = LoggerFactory.getLogger(RqClientParamParser.class);

    /**
     * For example, a client element with type "producer" and a child retry with text "3" gives
     * allParamMap.get("producer").get("retry") equal to "3". A later client with the same type
     * replaces an earlier one.
     */
    public static final Map<String, HashMap<String, String>> allParamMap;

    //解析工厂
    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

    static {
        // A parser instance is created here only to call parse while the class is being
        // initialized.
        RqClientParamParser parser = new RqClientParamParser();
        Document document = null;
        try {
            InputStream is = ResourceUtil.parseToInputstream("com/ai/aif/msgframe/common/util/rocketmqConfig.xml");
            document = parser.parse(is);
        } catch (Exception e) {
            // The failure is logged and not rethrown here, so document keeps its null value.
            LOG.error("处理异常-xml解析dom对象初始化异常", e);
        }

        Element rootElement = document.getDocumentElement();

        // 获取所有client节点
        NodeList nodeList = rootElement.getElementsByTagName("client");
        NodeList childNodes = null;
        Map<String, HashMap<String, String>> paramMap = new HashMap<String, HashMap<String, String>>();
        if (nodeList != null) {
            String type = null;
            // 获取每个client子节点
            for (int i = 0; i < nodeList.getLength(); i++) {
                HashMap<String, String> attrMap = new HashMap<String, String>();
                Element element = (Element) nodeList.item(i);
                type = element.getAttribute("type");

                // getElementsByTagName matches client elements at any depth, not only direct
                // children of the root.
                childNodes = element.getChildNodes();

                // 获取child下的各个节点，并保存到map中
                for (int j = 0; j < childNodes.getLength(); j++) {
                    // Text and comment nodes are skipped. For a nested element, getTextContent
                    // joins the text of all its descendants, and a repeated child name keeps the
                    // last value.
                    if (childNodes.item(j).getNodeType() == Node.ELEMENT_NODE)
                        attrMap.put(childNodes.item(j).getNodeName(), childNodes.item(j).getTextContent());
                }

                paramMap.put(type, attrMap);
            }

        }
        allParamMap = paramMap;
    }

    public Document parse(InputStream is) throws MsgFrameException {
        try {
            // 禁止解析外部实体
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            return builder.parse(is);

        } catch (Exception e) {
            LOG.error("初始化xml解析类异常", e);
            throw new MsgFrameException("xml解析类异常：", e);

        }

    }


}
