package com.evriren.stub;

/**
 * Stand-in class beside the engine stand-in (stubs/native/ww2_engine.c, built as libWW2.so): hands
 * back what the engine received, one line per call, "name(arg, arg, ...)", and forgets it.
 */
public class EngineStandIn {
    static {
        // The same library WW2Activity loads; a second load from the same class loader does nothing.
        System.loadLibrary("WW2");
    }

    public static native String takeReceived();
}
