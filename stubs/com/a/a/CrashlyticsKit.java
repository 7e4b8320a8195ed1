/*
 * Part of the Crashlytics stand-in (Fabric/Crashlytics crash reporting, not served here): the
 * Crashlytics kit that b_2 builds. It brings its core kit along (so Fabric starts it too) and
 * depends on it (so the core starts first); its own work has nothing to do here.
 */
package com.a.a;

import com.a.a.c.CoreKit;

import io.a.a.a.KitGroup;
import io.a.a.a.a.c.n;
import io.a.a.a.q;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@n(a = CoreKit.class)
public class CrashlyticsKit extends q<Void> implements KitGroup {

    private final List<q<?>> kits;

    CrashlyticsKit(List<q<?>> kits) {
        this.kits = kits;
    }

    @Override
    public String a() {
        return "stand-in";
    }

    @Override
    public String b() {
        return "crashlytics";
    }

    @Override
    protected Void e() {
        return null;
    }

    @Override
    public Collection<? extends q<?>> kits() {
        return Collections.unmodifiableList(kits);
    }
}
