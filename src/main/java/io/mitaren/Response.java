/*
 * An immutable result assembled by its Builder: the request it answers, a code, a message and a
 * body. Fields the Builder leaves unset stay 0 or null.
 */
package io.mitaren;

/**
 * The outcome of a Call: code 1 with the answer's body, or an error code and message.
 */
public class Response {
    private final Request request;
    private final int code;
    private final String message;
    private final ResponseBody body;

    Response(Builder builder) {
        this.request = builder.request;
        this.code = builder.code;
        this.message = builder.message;
        this.body = builder.body;
    }

    public Request getRequest() {
        return request;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResponseBody getBody() {
        return body;
    }

    public static class Builder {
        Request request;
        /**
         * Defaults to 0, which is not the success code 1, so a Builder must set code explicitly
         * for a success.
         */
        int code;
        String message;
        ResponseBody body;

        public Builder(Request request) {
            this.request = request;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder body(ResponseBody body) {
            this.body = body;
            return this;
        }

        /**
         * Each build copies the Builder's current values, so one Builder can make several
         * responses.
         */
        public Response build() {
            return new Response(this);
        }
    }
}
