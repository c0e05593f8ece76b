/*
 * Writes errors at error level and messages at debug level under one tag. Three entry points all
 * log errors the same way.
 */
package app.core.util;

import android.util.Log;

/**
 * Writes caught errors and debug text to the log.
 */
public class ErrorLogger {

    public static final String TAG = "blogs";

    public static void log(Throwable ex) {
        // String.valueOf turns a null message into the text "null", and the throwable is passed
        // along so its stack trace is logged.
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void logException(Exception ex) {
        log(ex);
    }

    public static void logError(Throwable ex) {
        log(ex);
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
