/*
 * Gson helpers. toJson builds a new Gson from formatGson on every call, so a caller that needs the
 * same settings plus more can start from formatGson.
 */
package io.mitaren.util;

import com.google.gson.GsonBuilder;

public class JsonUtils {

    private JsonUtils() {
    }

    public static String toJson(Object object) {
        return formatGson().create().toJson(object);
    }

    /**
     * The project's Gson settings: nulls are written and HTML characters are left as they are.
     */
    public static GsonBuilder formatGson() {
        return new GsonBuilder().serializeNulls().disableHtmlEscaping();
    }
}
