package com.tapjoy;

/** Stand-in for Tapjoy's error (see Tapjoy). */
public class TJError {
    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
