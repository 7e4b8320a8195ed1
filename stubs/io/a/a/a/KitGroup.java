/*
 * Part of the Fabric stand-in (Fabric/Crashlytics crash reporting, not served here): a kit that
 * brings other kits along, so that f starts them too.
 */
package io.a.a.a;

import java.util.Collection;

public interface KitGroup {

    Collection<? extends q<?>> kits();
}
