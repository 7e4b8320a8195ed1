/*
 * Stand-in for Fabric's logger interface (Fabric/Crashlytics crash reporting, not served here):
 * the one log call the stand-in f makes.
 */
package io.a.a.a;

public interface t {

    /** Logs a debug message. */
    void a(String tag, String message);
}
