/*
 * Stand-in for Fabric's per-kit context (Fabric/Crashlytics crash reporting, not served here).
 * The kit's identifier and folder would scope the files it keeps; the stand-in kits keep none,
 * so the wrapped context serves as it is.
 */
package io.a.a.a;

import android.content.Context;
import android.content.ContextWrapper;

public class j extends ContextWrapper {

    public j(Context base, String kitIdentifier, String kitFolder) {
        // Both names are ignored here; Fabric scopes kit files by them.
        super(base);
    }
}
