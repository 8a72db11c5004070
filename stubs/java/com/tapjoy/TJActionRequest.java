package com.tapjoy;

/** Stand-in for Tapjoy's action request (see Tapjoy); the stand-in makes none. */
public interface TJActionRequest {
}
