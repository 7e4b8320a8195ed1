/*
 * Stand-in for Fabric's kit start-up task (Fabric/Crashlytics crash reporting, not served here):
 * runs one kit's work e() on the given executor, then hands the result to the kit and to its
 * callback. A kit whose a_() says no is not run: it gets b(null) and its callback a failure.
 */
package io.a.a.a;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;

public class p<Result> {

    private final q<Result> kit;

    public p(q<Result> kit) {
        this.kit = kit;
    }

    public void a(ExecutorService executor, Void... params) {
        executor.execute(this::run);
    }

    /** The tasks this one waits for: none, as kits are started in dependency order. */
    public Collection<io.a.a.a.a.c.y> c() {
        return Collections.emptyList();
    }

    private void run() {
        if (!kit.a_()) {
            kit.b((Result) null);
            if (kit.h != null) {
                kit.h.b(new CancellationException(kit.b() + " did not start."));
            }
            return;
        }
        Result result;
        try {
            result = kit.e();
        } catch (RuntimeException error) {
            if (kit.h != null) {
                kit.h.b(error);
            }
            return;
        }
        kit.a(result);
        if (kit.h != null) {
            kit.h.a(result);
        }
    }
}
