/*
 * Sends messages to Android's Log under the single tag Const.TAG and puts the caller's tag in
 * brackets before the text. d discards its input, so debug messages produce no output.
 */
package com.telnelia.datalock.inventory;

import android.util.Log;

import com.telnelia.datalock.model.preferences.Const;

public class L {

    public static void d(String tag, String message) {
    }

    public static void i(String tag, String message) {
        Log.i(Const.TAG, L.msg(tag, message));
    }

    public static void w(String tag, String message) {
        Log.w(Const.TAG, L.msg(tag, message));
    }

    public static void w(String tag, String message, Throwable t) {
        Log.w(Const.TAG, L.msg(tag, message), t);
    }

    public static void e(String tag, String message) {
        Log.e(Const.TAG, L.msg(tag, message));
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(Const.TAG, L.msg(tag, message), t);
    }

    private static String msg(String tag, String message) {
        // Example: tag "BytesFormat" and message "x" give "[BytesFormat] x".
        return "[" + tag + "] " + message;
    }
}
