/*
 * Integer constants CODE_NONE, CODE_READY and CODE_EIGHT, with values zero, one and eight.
 */
package com.company.general;

public final class Codes {
    public static final int CODE_NONE = 0;
    public static final int CODE_READY = 1;

    public static final int CODE_EIGHT = 8;
}
