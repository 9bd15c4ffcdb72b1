/*
 * Signalling message exchanged between peers, carrying sender, receiver, a command, a numeric uuid
 * and string data. Build instances only through Builder: build() requires from, to and cmd to be
 * non-null, while data may stay null. toString turns the message into a flat JSON object with cmd
 * written as its enum name. Cmd.value maps a received name back to a constant.
 */
package io.rtc.model;

import com.google.gson.JsonObject;

import io.mitaren.util.AssistCheck;
import io.mitaren.util.SecretUtils;

public class SdkRequest {
    String from;
    String to;
    long uuid;
    Cmd cmd;
    String data;

    SdkRequest(Builder builder) {
        this.cmd = builder.cmd;
        this.from = builder.from;
        this.to = builder.to;
        this.uuid = builder.uuid;
        this.data = builder.data;
    }

    @Override
    public String toString() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("from", from);
        jsonObject.addProperty("to", to);
        // cmd is never null here when the object comes from Builder.build().
        jsonObject.addProperty("cmd", cmd.name());
        jsonObject.addProperty("uuid", uuid);
        jsonObject.addProperty("data", data);
        return jsonObject.toString();
    }

    public static class Builder {
        String from;
        String to;
        /**
         * Each Builder draws a fresh id from SecretUtils.radomID when it is created; uuid(long)
         * replaces it.
         */
        long uuid = SecretUtils.radomID();
        Cmd cmd;
        String data;

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public Builder to(String to) {
            this.to = to;
            return this;
        }

        public Builder cmd(Cmd cmd) {
            this.cmd = cmd;
            return this;
        }

        public Builder uuid(long uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }


        public SdkRequest build() {
            AssistCheck.notNull(from, "from must not be null");
            AssistCheck.notNull(to, "to must not be null");
            AssistCheck.notNull(cmd, "cmd must not be null");
            return new SdkRequest(this);
        }
    }

    //命令集
    public enum Cmd {
        Error("异常"),
        MakHole("peer打洞"),
        Ping("ping通"),
        Pong("pong"),
        SelectFileChannel("告诉远程选择哪个datachannel"),
        SelectFileChannelAnswer("告诉远程选择哪个datachannel，答应！"),
        FreeFileChannel("释放哪个datachannel"),
        FreeFileChannelAnswer("释放哪个datachannel，答应！")
        ;
        private String desc;

        Cmd(String desc) {
            this.desc = desc;
        }
        /**
         * Exact, case-sensitive name match. For example, "Ping" gives Ping, while "ping", null or
         * an unknown name falls back to Error.
         */
        public static Cmd value(String type) {
            for (Cmd v : Cmd.values()) {
                if (v.name().equals(type)) {
                    return v;
                }
            }
            return Error;
        }
    }
}
