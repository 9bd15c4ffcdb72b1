/*
 * String helpers: an emptiness test that treats null as empty, and the key for a link; for
 * example, a and b give a->b.
 */
package io.mitaren.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * The key of the link from id to target.
     */
    public static String createPeerKey(String id, String target) {
        return id + "->" + target;
    }
}
