package com.drabeno.library.util;

import com.drabeno.library.anno.WriteReadAPI;
import com.drabeno.library.controll.RunTimeParser;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks and caches for BleWriteReadSnake: one proxy per interface name, one parser per method.
 */
public class AnnoUtils {
    /**
     * Concurrent maps let several threads look up and store entries without an outer lock.
     */
    private static final Map<String, Object> serviceCache = new ConcurrentHashMap<>();
    private static final Map<Method, RunTimeParser> methodCache = new ConcurrentHashMap<>();

    public static <T> void checkServiceInter(Class<T> service) {
        if (!service.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        }
    }

    public static boolean checkHaveWriteReadAPI(Class<?> service) {
        return service.isAnnotationPresent(WriteReadAPI.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getFromCache(String name) {
        // Gives null when nothing is stored under the name. The cast is unchecked, so a wrong T
        // fails only where the result is used.
        return (T) serviceCache.get(name);
    }

    /**
     * Returns the proxy already stored under the name, else stores this one and returns null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T putInCache(String name, T service) {
        // If two proxies race for one name, putIfAbsent keeps the first. The caller should use a
        // non-null result instead of its own.
        return (T) serviceCache.putIfAbsent(name, service);
    }

    public static void putInMethodCache(Method method, RunTimeParser parser) {
        // put overwrites, so a method parsed twice keeps the later parser.
        methodCache.put(method, parser);
    }

    public static RunTimeParser getFromMethodCache(Method method) {
        return methodCache.get(method);
    }
}
