/*
 * Collects settings for building an f: the constructor takes the required Context, a(q...)
 * optionally records kits, and a() fills each field still null with a default before constructing
 * f and a y from the same context, identifier and kits.
 */
package io.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.a.a.a.a.b.y;
import io.a.a.a.a.c.w;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class i {
    private final Context context;
    private l<f> callback;
    private w executor;
    private Handler mainHandler;
    private t logger;
    private boolean debuggable;
    private String installerPackage;
    private q[] kits;
    private String appIdentifier;

    /**
     * Rejects a null context up front, because a() reads its package name and passes the context
     * on.
     */
    public i(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        } else {
            this.context = context;
        }
    }

    /**
     * Can be called more than once; the defaults chosen on the first call are stored in fields and
     * reused.
     */
    public f a() {
        if (this.executor == null) {
            this.executor = w.a();
        }

        if (this.mainHandler == null) {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }

        if (this.logger == null) {
            // The same debuggable flag is also passed to the f constructor.
            if (this.debuggable) {
                this.logger = new e(Log.DEBUG);
            } else {
                this.logger = new e();
            }
        }

        // Falls back to the package name. appIdentifier is passed to y.
        if (this.appIdentifier == null) {
            this.appIdentifier = this.context.getPackageName();
        }

        if (this.callback == null) {
            this.callback = l.d;
        }

        Map kitMap;
        if (this.kits == null) {
            kitMap = new HashMap<>();
        } else {
            // Without kits an empty map is used, so y and f receive no kit values.
            kitMap = io.a.a.a.f.access$2900(Arrays.asList(this.kits));
        }

        y idManager = new y(this.context, this.appIdentifier, this.installerPackage, kitMap.values());
        return new f(this.context, kitMap, this.executor, this.mainHandler, this.logger, this.debuggable, this.callback, idManager);
    }

    /**
     * Kits can be set only once; a second call throws IllegalStateException. Passing a null array
     * leaves kits unset.
     */
    public i a(q... kits) {
        // Calling a() with no arguments passes an empty, non-null array, which still counts as
        // set.
        if (this.kits != null) {
            throw new IllegalStateException("Kits already set.");
        } else {
            this.kits = kits;
            return this;
        }
    }

}
