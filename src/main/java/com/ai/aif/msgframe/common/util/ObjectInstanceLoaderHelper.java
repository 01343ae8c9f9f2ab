/*
 * Process-wide cache from a class name to one instance made through the no-argument constructor.
 * AConsumerProviderModel uses it to resolve processors named in subscriptions, so every consumer
 * shares one instance per name.
 */
package com.ai.aif.msgframe.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按类名创建并缓存实例，同一类名始终得到同一实例<br>
 */
public final class ObjectInstanceLoaderHelper {

    private static final Map<String, Object> OBJECT_CACHE = new ConcurrentHashMap<String, Object>();

    private ObjectInstanceLoaderHelper() {
    }

    public static Object getCacheObjectByClassName(String className)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Double-checked lookup: the lock-free get serves hits, and the second get inside the lock
        // keeps two threads from both constructing the same class.
        Object object = OBJECT_CACHE.get(className);
        if (object == null) {
            synchronized (OBJECT_CACHE) {
                object = OBJECT_CACHE.get(className);
                if (object == null) {
                    // Loads through the thread context class loader and initializes the class.
                    // Failures propagate and nothing is cached, so the next call tries again.
                    object = Class.forName(className, true, Thread.currentThread().getContextClassLoader()).newInstance();
                    OBJECT_CACHE.put(className, object);
                }
            }
        }
        return object;
    }
}
