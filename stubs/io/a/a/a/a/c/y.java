/*
 * Stand-in for Fabric's task dependency type (Fabric/Crashlytics crash reporting, not served
 * here): what a kit's start-up task waits for. The stand-in's tasks wait for none.
 */
package io.a.a.a.a.c;

public interface y {
}
