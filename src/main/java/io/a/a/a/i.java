package io.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.a.a.a.a.b.y;
import io.a.a.a.a.c.w;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class i {
    private final Context a;
    private l<f> i;
    private w c;
    private Handler d;
    private t e;
    private boolean f;
    private String g;
    private q[] b;
    private String h;

    public i(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        } else {
            this.a = context;
        }
    }

    /**
     * Fills each unset field with a default, then builds f. Defaults are stored, so later calls
     * reuse them.
     */
    public f a() {
        if (this.c == null) {
            this.c = w.a();
        }

        if (this.d == null) {
            this.d = new Handler(Looper.getMainLooper());
        }

        if (this.e == null) {
            // The same flag f is also passed to the f constructor.
            if (this.f) {
                this.e = new e(3);
            } else {
                this.e = new e();
            }
        }

        // Falls back to the package name. h is passed to y.
        if (this.h == null) {
            this.h = this.a.getPackageName();
        }

        if (this.i == null) {
            this.i = l.d;
        }

        Map kitMap;
        // With no kits set, f gets an empty map.
        if (this.b == null) {
            kitMap = new HashMap<>();
        } else {
            kitMap = io.a.a.a.f.access$2900(Arrays.asList(this.b));
        }

        y idManager = new y(this.a, this.h, this.g, kitMap.values());
        return new f(this.a, kitMap, this.c, this.d, this.e, this.f, this.i, idManager);
    }

    /**
     * Kits can be set only once; a second call throws IllegalStateException. Passing a null array
     * leaves b unset.
     */
    public i a(q... kits) {
        if (this.b != null) {
            throw new IllegalStateException("Kits already set.");
        } else {
            this.b = kits;
            return this;
        }
    }

}
