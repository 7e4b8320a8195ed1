/*
 * Stand-in for Fabric's dependency annotation (Fabric/Crashlytics crash reporting, not served
 * here): a kit class names the kit classes it depends on, so they start first.
 */
package io.a.a.a.a.c;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface n {

    Class<?>[] a();
}
