/*
 * Abstract base whose e() returns Result. The constructor reads an n annotation from the concrete
 * class. a(Context, f, l, y) must run before C(), which reads the f it stored. The ordering
 * methods use the annotation's listed classes to sort an instance after the ones it lists.
 */
package io.a.a.a;

import android.content.Context;

import io.a.a.a.a.b.y;

import java.io.File;
import java.util.Collection;

public abstract class q<Result> implements Comparable {
    Context g;
    f e;
    l<Result> h;
    y i;
    p<Result> f;
    final io.a.a.a.a.c.n j;

    public q() {
        this.f = new p<>(this);
        this.j = this.getClass().getAnnotation(io.a.a.a.a.c.n.class);
    }

    final void C() {
        this.f.a(this.e.f(), new Void[]{null});
    }

    protected y D() {
        return this.i;
    }

    public abstract String a();

    public abstract String b();

    public Context E() {
        return this.g;
    }

    public f F() {
        return this.e;
    }

    public String G() {
        // For example, if b() returns "x", this gives ".Fabric/x" where the separator is a slash.
        return ".Fabric" + File.separator + this.b();
    }

    boolean H() {
        return this.j != null;
    }

    void a(Context context, f owner, l<Result> callback, y idManager) {
        this.e = owner;
        // g is a j built from the given context, b() and G(), not the context itself.
        this.g = new j(context, this.b(), this.G());
        this.h = callback;
        this.i = idManager;
    }

    protected boolean a_() {
        return true;
    }

    protected abstract Result e();

    protected void a(Result result) {
    }

    protected void b(Result result) {
    }

    boolean b(q other) {
        if (this.H()) {
            Class<?>[] dependencyClasses = this.j.a();

            // True when other is an instance of any class listed by the annotation's a(),
            // including subclasses.
            for (Class<?> dependencyClass : dependencyClasses) {
                if (dependencyClass.isAssignableFrom(other.getClass())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public int compareTo(Object o) {
        return this.a((q) o);
    }

    // Orders dependents after their dependencies, annotated after unannotated
    public int a(q other) {
        if (this.b(other)) {
            return 1;
        } else if (other.b(this)) {
            return -1;
        } else if (this.H() && !other.H()) {
            return 1;
        } else {
            // Example: if A lists B and B has no annotation, A.a(B) is 1 and B.a(A) is -1, while
            // two unannotated instances compare as 0.
            return !this.H() && other.H() ? -1 : 0;
        }
    }

    protected Collection<io.a.a.a.a.c.y> I() {
        return this.f.c();
    }
}
