/*
 * Stand-in for a constants class of Google Play services' connection statistics (not served
 * here): the one int that common/stats/e.java reads as the default wake-lock stats level.
 */
package com.google.android.gms.common.stats;

public final class f {

    /** Default wake-lock statistics level: 0, nothing recorded (the stand-in keeps no stats). */
    public static final int b = 0;

    private f() {
    }
}
