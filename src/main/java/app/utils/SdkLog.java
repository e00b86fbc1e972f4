package app.utils;

import android.util.Log;

/**
 * The SDK's log lines, all under one tag unless a tag is given.
 */
public class SdkLog {
    private static final String TAG = "MitanixSdk";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void debugTagged(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }
}
