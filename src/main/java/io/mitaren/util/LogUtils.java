package io.mitaren.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {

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
        String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + msg);
    }
}
