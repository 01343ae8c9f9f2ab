/*
 * Classpath lookup through the thread context class loader, used by ContainerModel to open
 * msgframe.xml.
 */
package com.ai.aif.msgframe.common.util;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 类路径资源工具类<br>
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * 打开类路径上的资源，找不到时抛出FileNotFoundException
     */
    public static InputStream parseToInputstream(String path) throws FileNotFoundException {
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        // getResourceAsStream gives null for a missing resource; this turns it into an exception
        // that names the path.
        if (is == null) {
            throw new FileNotFoundException("类路径上找不到资源：" + path);
        }
        return is;
    }
}
