package net.talveren.gamelib.core;

/**
 * The SDK's log lines, written to the Android log.
 */
public class GLog {
    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
