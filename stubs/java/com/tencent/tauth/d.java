package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's error (the SDK is not served): a code and a message.
 */
public class d {
    public final int a;
    public final String b;

    public d(int code, String message) {
        a = code;
        b = message;
    }
}
