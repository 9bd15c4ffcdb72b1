/*
 * A small logger. Each level method writes one line to standard error: the local time, the level
 * letter, the calling thread's name in brackets, then the message.
 */
package io.mitaren.util;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

public class LogUtils {

    /**
     * Hours, minutes, seconds and milliseconds only, so lines from different days cannot be told
     * apart.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private LogUtils() {
    }

    public static void i(String msg) {
        print("I", msg);
    }

    public static void d(String msg) {
        print("D", msg);
    }

    public static void w(String msg) {
        print("W", msg);
    }

    public static void e(String msg) {
        print("E", msg);
    }

    private static void print(String level, String msg) {
        System.err.println(LocalTime.now().format(TIME) + " " + level + " [" + Thread.currentThread().getName() + "] " + msg);
    }
}
