/*
 * Error carrying an integer code and a message text, with chained setters.
 */
package io.rtc.model;

import com.google.gson.JsonObject;

import io.mitaren.util.JsonUtils;

public class ErrorResponse {
    private int code;
    private String info;

    public ErrorResponse(int code, String info) {
        this.code = code;
        this.info = info;
    }

    public ErrorResponse setCode(int code) {
        this.code = code;
        return this;
    }

    public ErrorResponse setInfo(String info) {
        this.info = info;
        return this;
    }

    public int getCode() {
        return code;
    }

    public String getInfo() {
        return info;
    }

    @Override
    public String toString() {
        // Uses the Gson configuration from JsonUtils.formatGson(), unlike toJsonObject, which
        // builds exactly two properties, code and info, by hand.
        return JsonUtils.formatGson().create().toJson(this);
    }
    public JsonObject toJsonObject(){
        JsonObject jsonObject=new JsonObject();
        jsonObject.addProperty("code",code);
        jsonObject.addProperty("info",info);
        return jsonObject;
    }
}
