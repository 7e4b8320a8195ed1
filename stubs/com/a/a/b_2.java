/*
 * Stand-in for Crashlytics' builder (Fabric/Crashlytics crash reporting, not served here):
 * a(q) adds a kit (the core kit), a() builds the Crashlytics kit that brings them along.
 */
package com.a.a;

import io.a.a.a.q;

import java.util.ArrayList;
import java.util.List;

public class b_2 {

    private final List<q<?>> kits = new ArrayList<>();

    public b_2 a(q<?> kit) {
        kits.add(kit);
        return this;
    }

    public CrashlyticsKit a() {
        return new CrashlyticsKit(new ArrayList<>(kits));
    }
}
