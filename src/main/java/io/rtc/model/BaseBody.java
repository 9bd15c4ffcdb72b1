/*
 * Wraps arbitrary content with a random UUID string assigned per instance; toString serializes the
 * whole object, uuid included, to JSON through JsonUtils.
 */
package io.rtc.model;

import io.mitaren.util.JsonUtils;

import java.util.UUID;

public class BaseBody {
    public String getUuid() {
        return uuid;
    }

    private String uuid = UUID.randomUUID().toString();
    private Object content;

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public BaseBody(Object object) {
       this.content = object;
    }
    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }
}
