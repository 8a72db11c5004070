package org.fmod;

import android.content.Context;

/**
 * Stand-in for FMOD's Java side (not served): init and close do nothing; the native libraries
 * libfmod.so and libfmodstudio.so are empty stand-ins.
 */
public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
