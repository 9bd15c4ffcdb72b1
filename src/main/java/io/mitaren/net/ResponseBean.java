/*
 * A plain bean for one parsed server frame: method, addressing, version, UniqueID and Content,
 * plus a code and info for errors. from, to and version have only setters, so this class writes
 * them but never reads them.
 */
package io.mitaren.net;

import io.mitaren.Content;

public class ResponseBean {
    private String method;
    private String from;
    private String to;
    private String version;
    /**
     * A long, to hold the same UniqueID range that Request writes.
     */
    private long uuid;
    private Content content;
    /**
     * 1 is success; only a server error sets another code.
     */
    private int code = 1;
    private String info;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getUuid() {
        return uuid;
    }

    public void setUuid(long uuid) {
        this.uuid = uuid;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
