/*
 * Stand-in for Fabric's initialization callback (Fabric/Crashlytics crash reporting, not served
 * here): told a kit's (or all of Fabric's) result, or its failure. d does nothing.
 */
package io.a.a.a;

public class l<T> {

    /** A callback that ignores everything. */
    @SuppressWarnings("rawtypes")
    public static final l d = new l();

    /** The work finished with this result. */
    public void a(T result) {
    }

    /** The work failed. */
    public void b(Exception error) {
    }
}
