package com.activeandroid.util;

/**
 * Stand-in for ActiveAndroid's Log, which no registry serves: writes to android.util.Log.
 */
public final class Log {

    private Log() {
    }

    public static int d(String tag, String msg) {
        // Always logs in this stub, whereas ActiveAndroid's Log writes only after logging is
        // enabled.
        return android.util.Log.d(tag, msg);
    }
}
