/*
 * Stand-in for Crashlytics' CrashlyticsCore builder (Fabric/Crashlytics crash reporting, not
 * served here): a(boolean disabled), then a() builds the core kit.
 */
package com.a.a.c;

public class v {

    private boolean disabled;

    public v a(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public CoreKit a() {
        return new CoreKit(disabled);
    }
}
