/*
 * Stand-in for Fabric's default logger (Fabric/Crashlytics crash reporting, not served here):
 * writes to android.util.Log those messages at or above its level (Log.INFO unless given).
 */
package io.a.a.a;

import android.util.Log;

public class e implements t {

    private final int level;

    public e() {
        this(Log.INFO);
    }

    public e(int level) {
        this.level = level;
    }

    @Override
    public void a(String tag, String message) {
        if (level <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }
}
