package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's result listener (the SDK is not served): a(Object) is called with the
 * JSON object QQ returned, a(d) with an error, a() when the user cancelled.
 */
public interface b {
    void a(Object response);

    void a(d error);

    void a();
}
