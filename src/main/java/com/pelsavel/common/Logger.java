package com.pelsavel.common;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 日志记录器
 */

public class Logger {
    /**
     * true: 写入文件
     */
    public static final boolean WRITE_TO_SDCARD = true;

    /**
     * 日志等级
     */
    public static final int LOG_LEVEL = 2;


    /**
     * debug 日志
     * @param tag  tag
     * @param msg 日志内容
     */
    public static void d(String tag, String msg) {
        // Each message goes to logcat and, while WRITE_TO_SDCARD holds, also to the Logdog file.
        Log.d(tag, msg);

        if (WRITE_TO_SDCARD)
            Logdog.d(tag, msg);
    }

    /**
     * info 日志
     * @param tag  tag
     * @param msg 日志内容
     */
    public static void i(String tag, String msg) {
        Log.i(tag, msg);

        if (WRITE_TO_SDCARD)
            Logdog.i(tag, msg);
    }

    /**
     * verbose 日志
     * @param tag  tag
     * @param msg 日志内容
     */
    public static void v(String tag, String msg) {
        Log.v(tag, msg);

        if (WRITE_TO_SDCARD)
            Logdog.v(tag, msg);
    }

    /**
     * warn 日志
     * @param tag  tag
     * @param msg 日志内容
     */
    public static void w(String tag, String msg) {
        Log.w(tag, msg);

        if (WRITE_TO_SDCARD)
            Logdog.w(tag, msg);
    }

    /**
     * error 日志
     * @param tag  tag
     * @param msg 日志内容
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);

        if (WRITE_TO_SDCARD)
            Logdog.e(tag, msg);
    }

    /**
     * debug 日志
     * @param msg 日志内容
     */
    public static void d(String msg) {
        // Single-argument forms use the level name as the logcat tag and "log" as the file tag.
        Log.d("debug", msg);

        if (WRITE_TO_SDCARD)
            Logdog.d(msg);
    }

    /**
     * error 日志
     * @param msg 日志内容
     */
    public static void e(String msg) {
        Log.e("error", msg);

        if (WRITE_TO_SDCARD)
            Logdog.e(msg);
    }

    /**
     * info 日志
     * @param msg 日志内容
     */
    public static void i(String msg) {
        Log.i("info", msg);

        if (WRITE_TO_SDCARD)
            Logdog.i(msg);
    }

    /**
     * verbose 日志
     * @param msg 日志内容
     */
    public static void v(String msg) {
        Log.v("verbose", msg);

        if (WRITE_TO_SDCARD)
            Logdog.v(msg);
    }

    /**
     * warn 日志
     * @param msg 日志内容
     */
    public static void w(String msg) {
        Log.w("warn", msg);

        if (WRITE_TO_SDCARD)
            Logdog.w(msg);
    }

    /**
     * Writes the throwable's own stack trace and then each cause's trace again in turn, all as one
     * error entry.
     */
    public static void e(Throwable t) {
        e("Error info:" + t.toString());

        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);

        t.printStackTrace(pw);

        Throwable cause = t.getCause();

        while(cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }

        pw.close();
        String result = errors.toString();
        e("Cause Result:" + result);
   }
}
