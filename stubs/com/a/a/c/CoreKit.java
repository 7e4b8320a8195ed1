/*
 * Part of the Crashlytics stand-in (Fabric/Crashlytics crash reporting, not served here): the
 * CrashlyticsCore kit that v builds. Its work would send crash reports to Crashlytics' service,
 * which no host here has; enabled or disabled, it has nothing to do.
 */
package com.a.a.c;

import io.a.a.a.q;

public class CoreKit extends q<Void> {

    private final boolean disabled;

    CoreKit(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public String a() {
        return "stand-in";
    }

    @Override
    public String b() {
        return "crashlytics-core";
    }

    @Override
    protected Void e() {
        return null;
    }
}
