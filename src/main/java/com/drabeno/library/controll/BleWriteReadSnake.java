/*
 * Turns an annotated interface into a dynamic proxy whose calls become BLE sends. create()
 * validates the interface and returns the proxy cached under the interface name if one exists.
 * Otherwise it builds a proxy around a WriteReadHandler, caches it, and registers a RunTimeParser
 * for each @UUID or @ATTRIBUTE method so the handler can find it at call time.
 */
package com.drabeno.library.controll;

import com.drabeno.library.anno.ATTRIBUTE;
import com.drabeno.library.anno.UUID;
import com.drabeno.library.util.AnnoUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class BleWriteReadSnake {

    public static <T> T create(final Class<T> service) {
        AnnoUtils.checkServiceInter(service);
        boolean hasWriteReadAPIMark = AnnoUtils.checkHaveWriteReadAPI(service); //如果这个service没有写api注解标志,则抛出异常


        if (hasWriteReadAPIMark) {  //设置了api注解标识
            T cacheService = AnnoUtils.getFromCache(service.getName()); //从缓存中获取已创建的api动态代理
            if (cacheService != null)
                return cacheService;
            //创建动态代理
            T serviceProxy = (T) Proxy.newProxyInstance(service.getClassLoader(), new Class[]{service}, new WriteReadHandler());
            //将serviceProxy添加到缓存中
            T result = AnnoUtils.putInCache(service.getName(), serviceProxy);
            // A non-null return from putInCache replaces the new proxy, so callers get the cached
            // instance.
            if (result != null)
                serviceProxy = result;


            // Parsers are registered only on this creation path. Proxy calls to methods without a
            // cache entry fall through to WriteReadHandler's direct invoke.
            setMethodDataCache(service);
            return serviceProxy;
        } else {
            throw new IllegalArgumentException("need use @WriteReadAPI Mark service");
        }
    }

    private static void setMethodDataCache(Class service) {  //方法集合初始化
        Method[] methods = service.getMethods();
        for (Method method : methods) {
            if (method.isAnnotationPresent(UUID.class) || method.isAnnotationPresent(ATTRIBUTE.class)) {
                AnnoUtils.putInMethodCache(method, new RunTimeParser(method));
            }
        }
    }

}
