/*
 * Builds the outgoing frame: a Builder gathers from, to, and a method with its content, and
 * jsonBody writes the wire JSON. Every built Request gets a new random UniqueID, so an answer can
 * be matched to it. Code that must reuse an id, as an answer does, assigns uuid after build.
 */
package io.mitaren;

import io.mitaren.util.SecretUtils;

import org.json.JSONObject;

/**
 * One frame to the signalling server. Its wire form holds Method, From, To, Version, UniqueID and
 * Content, where Content is a string holding the content's JSON.
 */
public class Request {

    public static final String VERSION = "1.0";

    long uuid;
    String from;
    String to;
    Method method;
    Content content;

    Request(Builder builder) {
        this.uuid = SecretUtils.radomID();
        this.from = builder.from;
        this.to = builder.to;
        this.method = builder.method;
        this.content = builder.content;
    }

    public String jsonBody() {
        JSONObject object = new JSONObject();
        object.put("Method", method.name());
        object.put("From", from);
        object.put("To", to);
        object.put("Version", VERSION);
        object.put("UniqueID", uuid);
        // Content is written as a string that holds JSON, not as a nested object, so readers must
        // parse it a second time.
        object.put("Content", content.toString());
        return object.toString();
    }

    public enum Method {
        ERROR, REQ, ACK, REQRPC, REQRPC_RESPONE;

        /**
         * Any text that names no method, such as a server error "404 ...", is ERROR.
         */
        public static Method value(String text) {
            for (Method m : values()) {
                if (m.name().equals(text)) {
                    return m;
                }
            }
            // Never returns null, so callers can switch on the result without a null case.
            return ERROR;
        }
    }

    public static class Builder {
        String from;
        String to;
        Method method;
        Content content;

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public Builder to(String to) {
            this.to = to;
            return this;
        }

        /**
         * A call to another client with this content.
         */
        public Builder reqrpc(Content content) {
            // REQRPC is the only method a Builder can set; any other method is assigned to the
            // field after build.
            this.method = Method.REQRPC;
            this.content = content;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
