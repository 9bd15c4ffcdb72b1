package io.rtc.util;

public class StringFormatUtil {
    /**
     * Unused arguments are ignored and unfilled placeholders stay: format("{}-{}", 1) gives
     * "1-{}".
     */
    public static String format(String content, Object... obj) {
        String target = content;
        int from = 0;
        for (Object o : obj) {
            // Each "{}" placeholder is replaced by the next argument, taken literally; the search
            // goes on after the inserted text, so braces in an argument stay as they are.
            int at = target.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            String value = String.valueOf(o);
            target = target.substring(0, at) + value + target.substring(at + 2);
            from = at + value.length();
        }
        return target;
    }
}
