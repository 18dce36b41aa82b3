/*
 * Sends each proxy call to the RunTimeParser cached for that Method, and invokes methods without
 * one on the handler itself. An InvocationTargetException is unwrapped, so callers see the
 * underlying exception.
 */
package com.drabeno.library.controll;

import com.drabeno.library.util.AnnoUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WriteReadHandler implements InvocationHandler {

    WriteReadHandler(){

    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        RunTimeParser runTimeParser = AnnoUtils.getFromMethodCache(method);

        try {
            if(runTimeParser!=null ){
                return runTimeParser.invoke(args);
            }else {
                return method.invoke(this, args); //没有解析信息的方法直接调用
            }
        }catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
    
}
