package org.fmod;

import android.content.Context;

/**
 * Stand-in for FMOD's Java side (not served): init and close only mark the state; the native
 * libraries libfmod.so and libfmodstudio.so are empty stand-ins.
 */
public class FMOD {
    private static Context msContext;

    public static void init(Context context) {
        msContext = context;
    }

    public static void close() {
        msContext = null;
    }
}
