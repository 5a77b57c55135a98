// Stand-in for io.fabric.sdk.android.Fabric, which starts crash reporting kits: starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
