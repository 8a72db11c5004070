package com.tapjoy;

/** Stand-in for Tapjoy's error (see Tapjoy). */
public class TJError {
}
