/*
 * Holds the login identity as three strings that Gson writes under the names ID, AppId and Cookie.
 * toString gives that JSON, and unset fields appear as null because the project's Gson settings
 * write nulls.
 */
package io.mitaren;

import io.mitaren.util.JsonUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Who logs in; its JSON form is the Target header of the websocket upgrade.
 */
public class LoginHeader {
    @SerializedName("ID")
    private String id;
    @SerializedName("AppId")
    private String appId;
    @SerializedName("Cookie")
    private String cookie;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }
}
