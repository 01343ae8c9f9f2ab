/*
 * Copies string settings onto a client object's bean properties, matched by property name.
 */
package com.ai.aif.msgframe.common.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.Map;

/**
 * rocketmq客户端参数工具类<br>
 */
public final class RocketMqUtil {

    private RocketMqUtil() {
    }

    /**
     * 把参数表中的值按属性名设置到对象上，例如sendMsgTimeout=10000调用setSendMsgTimeout(10000)
     */
    public static void map2Object(Map<String, String> map, Object object) throws Exception {
        // Map keys without a matching writable property are skipped, and so are properties missing
        // from the map. Each value is trimmed and converted by the JavaBeans editor for its type;
        // for example, " 10000 " for an int property becomes 10000.
        for (PropertyDescriptor pd : Introspector.getBeanInfo(object.getClass()).getPropertyDescriptors()) {
            String value = map.get(pd.getName());
            if (value != null && pd.getWriteMethod() != null) {
                // A property present in the map needs a type that PropertyEditorManager has an
                // editor for, such as primitives or String.
                PropertyEditor editor = PropertyEditorManager.findEditor(pd.getPropertyType());
                editor.setAsText(value.trim());
                pd.getWriteMethod().invoke(object, editor.getValue());
            }
        }
    }
}
