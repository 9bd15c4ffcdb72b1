/*
 * Static helpers for ids and login: random UniqueIDs, the header sent as Target, and the sign
 * check on a body.
 */
package io.mitaren.util;

import io.mitaren.LoginHeader;

import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

public class SecretUtils {

    private SecretUtils() {
    }

    /**
     * A random positive id, used for request UniqueIDs.
     */
    public static long radomID() {
        // The lower bound is inclusive and the upper exclusive, so ids run from 1 to
        // Long.MAX_VALUE minus 1 and are never 0.
        return ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    }

    /**
     * The login header that is sent as Target.
     */
    public static LoginHeader getCodeLoginReq(LoginHeader loginHeader) {
        return loginHeader;
    }

    /**
     * A V2.6 body must carry a non-empty "sign".
     */
    public static boolean isSinged(String body) {
        try {
            return !StringUtils.isEmpty(new JSONObject(body).optString("sign"));
        } catch (Exception e) {
            return false;
        }
    }
}
