package com.tencent.connect.d;

import com.tencent.connect.common.c.Request;

/**
 * Stand-in for the QQ SDK's share to Qzone (the SDK is not served): the bundle goes to the QQ app.
 */
public class c extends a {
    public c(String appId) {
        super(appId, Request.ACTION_SHARE_TO_QZONE);
    }
}
