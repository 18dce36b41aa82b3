/*
 * Captures, once per interface method, the @UUID service, characteristic and descriptor strings
 * and the @ATTRIBUTE write bytes and target. Each time the proxy method is called, it replays them
 * as a BleManager send. Call arguments are accepted but not used, so every call sends the same
 * annotated bytes.
 */
package com.drabeno.library.controll;

import com.drabeno.library.BleManager;
import com.drabeno.library.anno.ATTRIBUTE;
import com.drabeno.library.anno.UUID;
import com.drabeno.library.config.BleConfig;
import com.drabeno.library.util.BleUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;

public class RunTimeParser {

    private Method mMethod; //method
    private byte[] mWriteValue;
    private String UUID_SERVICE;
    private String UUID_CHARACTERISTIC;
    private String UUID_DESCRIPTOR;
    private BleConfig.WriteReadAttribute mWriteReadAttribute;

    /**
     * Parsing happens in the constructor, so the parser is complete by the time BleWriteReadSnake
     * caches it.
     */
    public RunTimeParser(Method method) {
        mMethod = method;
        parserRunTimeAnno();
    }

    /**
     * 解析运行注解信息
     */
    private void parserRunTimeAnno() {
        // Without @UUID, the three strings stay null and send() takes the branch that has no
        // service UUID.
        if (mMethod.isAnnotationPresent(UUID.class)) {
            UUID_SERVICE = mMethod.getAnnotation(UUID.class).UUIDService();
            UUID_CHARACTERISTIC = mMethod.getAnnotation(UUID.class).UUIDCharacteristic();
            UUID_DESCRIPTOR = mMethod.getAnnotation(UUID.class).UUIDDescriptor();
        }
        // Without @ATTRIBUTE, mWriteValue and mWriteReadAttribute stay null and are passed to
        // BleManager that way.
        if (mMethod.isAnnotationPresent(ATTRIBUTE.class)) {
            mWriteValue = mMethod.getAnnotation(ATTRIBUTE.class).writeValue();
            mWriteReadAttribute = mMethod.getAnnotation(ATTRIBUTE.class).WriteReadAttribute();
        }
        handlerParams(mMethod.getParameterAnnotations()); //遍历所有的参数
    }

    private void handlerParams(Annotation[][] parameterAnnotationsArrays){
        for (Annotation[] parameterAnnotationsArray : parameterAnnotationsArrays) {
            if (parameterAnnotationsArray == null) {
                continue;
            }
            for (Annotation parameterAnnotation : parameterAnnotationsArray) {
                Class<? extends Annotation> annotationType = parameterAnnotation.annotationType();
                if (annotationType == UUID.class) {

                } else if (annotationType == ATTRIBUTE.class) {

                }
            }
        }
    }

    /**
     * The result is always null because send() returns null, and args never reach send().
     */
    public Object invoke(Object[] args) throws IllegalAccessException,
            InterruptedException, ExecutionException, IOException {
        return send();
    }

    /**
     * Writes to the method's @UUID service, else to the profile's write characteristic.
     */
    private Object send() {
        if (BleUtils.isEmpty(UUID_SERVICE)) {
            BleManager.getInstance().send(mWriteValue, mWriteReadAttribute);
        } else {
            // An empty descriptor string becomes null, so BleManager receives either a real
            // descriptor UUID or null.
            BleManager.getInstance().send(UUID_SERVICE, UUID_CHARACTERISTIC,
                    BleUtils.isEmpty(UUID_DESCRIPTOR) ? null : UUID_DESCRIPTOR, mWriteValue, mWriteReadAttribute);
        }
        return null;
    }


}
