package io.rtc.util;

import java.util.regex.Matcher;

public class StringFormatUtil {
    /**
     * Unused arguments are ignored and unfilled placeholders stay: format("{}-{}", 1) gives
     * "1-{}".
     */
    public static String format(String content, Object... obj) {
        String target = content;
        for (Object o : obj) {
            // Each "{}" placeholder is replaced by the next argument, taken literally
            target = target.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(o)));
        }
        return target;
    }
}
