/*
 * Argument checks that throw at once: NullPointerException for null, and IllegalArgumentException
 * for an empty string or a port outside 1 to 65535.
 */
package io.mitaren.util;

public class AssistCheck {

    private AssistCheck() {
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    public static void notEmpty(String text, String message) {
        if (StringUtils.isEmpty(text)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void port(int port) {
        // Both ends are inclusive: 0 and 65536 fail, while 1 and 65535 pass.
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range: " + port);
        }
    }
}
