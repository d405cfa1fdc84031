/*
 * Stand-in for the Fabric SDK entry point, which no registry here serves. It starts nothing: it
 * keeps the context and the kits that the app hands it.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric singleton;

    private final Context context;
    private final List<Object> kits;

    private Fabric(Context context, Object[] kits) {
        this.context = context;
        this.kits = Arrays.asList(kits);
    }

    /**
     * Replaces the singleton on each call; real Fabric keeps the first.
     */
    public static Fabric with(Context context, Object... kits) {
        singleton = new Fabric(context.getApplicationContext(), kits);
        return singleton;
    }
}
