/*
 * Stand-in for Fabric's install id manager (Fabric/Crashlytics crash reporting, not served
 * here). The ids it would give identify the install to Crashlytics' service, which no host here
 * has; nothing asks for them, so it keeps nothing.
 */
package io.a.a.a.a.b;

import java.util.Collection;

import android.content.Context;

public class y {

    public y(Context context, String appIdentifier, String installerPackage, Collection<?> kits) {
    }
}
