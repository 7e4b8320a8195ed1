/*
 * Stand-in for Fabric (Fabric/Crashlytics crash reporting, not served here): a(Context, q...)
 * builds an f through the builder i, then starts each kit through q's own
 * a(Context, f, l, y) and C(), dependencies first, on f's executor. When every kit has finished,
 * the callback given to the constructor is told.
 */
package io.a.a.a;

import android.content.Context;
import android.os.Handler;

import io.a.a.a.a.b.y;
import io.a.a.a.a.c.w;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public class f {

    private final Context context;
    private final Map<Class<? extends q>, q> kits;
    private final w executor;
    private final t logger;
    private final l<f> callback;
    private final y idManager;
    private final AtomicInteger unfinished;

    public f(Context context, Map<Class<? extends q>, q> kits, w executor, Handler mainHandler,
             t logger, boolean debuggable, l<f> callback, y idManager) {
        this.context = context;
        this.kits = kits;
        this.executor = executor;
        this.logger = logger;
        this.callback = callback;
        this.idManager = idManager;
        this.unfinished = new AtomicInteger(kits.size());
    }

    /** Builds Fabric with these kits and starts them. */
    public static f a(Context context, q... kits) {
        f fabric = new i(context).a(kits).a();
        fabric.start();
        return fabric;
    }

    /** The executor the kits' work runs on. */
    public ExecutorService f() {
        return executor;
    }

    /** Maps each kit's class to the kit, taking in the kits a KitGroup brings along. */
    static Map<Class<? extends q>, q> access$2900(Collection<? extends q> kits) {
        Map<Class<? extends q>, q> map = new HashMap<>();
        addKits(map, kits);
        return map;
    }

    private static void addKits(Map<Class<? extends q>, q> map, Collection<? extends q> kits) {
        for (q kit : kits) {
            map.put(kit.getClass(), kit);
            if (kit instanceof KitGroup) {
                addKits(map, ((KitGroup) kit).kits());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start() {
        if (kits.isEmpty()) {
            callback.a(this);
            return;
        }
        List<q> ordered = new ArrayList<>(kits.values());
        Collections.sort(ordered);
        for (q kit : ordered) {
            logger.a("Fabric", "Starting kit " + kit.b() + " " + kit.a());
            kit.a(context, this, new KitCallback(), idManager);
        }
        for (q kit : ordered) {
            kit.C();
        }
    }

    private void kitFinished() {
        if (unfinished.decrementAndGet() == 0) {
            callback.a(this);
        }
    }

    private final class KitCallback extends l<Object> {

        @Override
        public void a(Object result) {
            kitFinished();
        }

        @Override
        public void b(Exception error) {
            callback.b(error);
            kitFinished();
        }
    }
}
