/*
 * Thread factory that names threads after a prefix and a running number.
 */
package com.ai.aif.msgframe.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 以给定前缀加序号命名线程的线程工厂<br>
 */
public class ThreadFactoryImpl implements ThreadFactory {

    private final AtomicInteger threadIndex = new AtomicInteger(0);

    private final String namePrefix;

    public ThreadFactoryImpl(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet is atomic and starts at 1, so threads from this factory never share a
        // name; for example, prefix pull yields pull_1, then pull_2.
        return new Thread(r, namePrefix + "_" + threadIndex.incrementAndGet());
    }
}
