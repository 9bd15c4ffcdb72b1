/*
 * Models the Content part of a frame. It is built from a receive type with an optional body, or
 * parsed from its JSON text, and toString turns it back into JSON. Parsing does not fail on
 * unknown names: an unknown ReceiveType gives null and an unknown EncryptionType gives None. The
 * body is always a JSON object, and it stays empty unless one is given.
 */
package io.mitaren;

import io.mitaren.util.JsonUtils;

import org.json.JSONObject;

/**
 * The Content of a frame: its JSON holds ReceiveType, EncryptionType and Body, a JSON object.
 */
public class Content {

    private final ReceiveType receiveType;
    private final EncryptionType encryptionType;
    private final JSONObject body;

    Content(Builder builder) {
        this.receiveType = builder.receiveType;
        this.encryptionType = builder.encryptionType;
        this.body = builder.body;
    }

    public JSONObject getBody() {
        return body;
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        // A null receive type is passed to JSONObject.put with a null value, which removes the
        // key, so the JSON then has no ReceiveType.
        object.put("ReceiveType", receiveType == null ? null : receiveType.name());
        object.put("EncryptionType", encryptionType.name());
        object.put("Body", body);
        return object.toString();
    }

    public enum ReceiveType {
        Peer, Request, Response;

        /**
         * @return null for any other text
         */
        public static ReceiveType value(String text) {
            for (ReceiveType t : values()) {
                if (t.name().equals(text)) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum EncryptionType {
        None, V26;

        /**
         * @return None for any other text
         */
        public static EncryptionType value(String text) {
            for (EncryptionType t : values()) {
                if (t.name().equals(text)) {
                    return t;
                }
            }
            return None;
        }
    }

    public static class Builder {
        ReceiveType receiveType;
        /**
         * With these defaults, a content built from only a receive type is unencrypted and still
         * has a Body, an empty object.
         */
        EncryptionType encryptionType = EncryptionType.None;
        JSONObject body = new JSONObject();

        public Builder(ReceiveType receiveType) {
            this.receiveType = receiveType;
        }

        /**
         * Reads a content from its JSON.
         */
        public Builder(String json) {
            JSONObject object = new JSONObject(json);
            this.receiveType = ReceiveType.value(object.optString("ReceiveType"));
            this.encryptionType = EncryptionType.value(object.optString("EncryptionType"));
            // A missing Body, or one that is not an object, leaves the empty default in place.
            JSONObject body = object.optJSONObject("Body");
            if (body != null) {
                this.body = body;
            }
        }

        /**
         * A JSONObject is taken as it is; any other object as its JSON.
         */
        public Builder body(Object body) {
            // A String is parsed as JSON text, so it must hold an object or JSONObject throws. Any
            // other object goes through Gson first; for example, a bean with field x = 1 becomes
            // {"x":1}.
            this.body = body instanceof JSONObject ? (JSONObject) body
                    : new JSONObject(body instanceof String ? (String) body : JsonUtils.toJson(body));
            return this;
        }

        public Content build() {
            return new Content(this);
        }
    }
}
