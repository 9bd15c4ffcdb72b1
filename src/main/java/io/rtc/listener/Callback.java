/*
 * Base for asynchronous result handlers: subclasses implement onResponse for a typed result and
 * onFailure for an integer code and message.
 */
package io.rtc.listener;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class  Callback <K>{
    /**
     * Reads K from the subclass's generic superclass, so the runtime class must extend Callback
     * directly with a concrete type argument.
     */
    Class<K> getTClass() {
        Type type = getClass().getGenericSuperclass();
        ParameterizedType parameterizedType = (ParameterizedType) type;
        return (Class<K>) parameterizedType.getActualTypeArguments()[0];
    }

    protected abstract void onResponse(K response);
    protected abstract void onFailure(int code, String info);
}
