package net.brivevel.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.company.wechat.BridgeWeChatLogin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat answers the app's requests by starting this activity: the code of an auth response goes to
 * the login bridge's listener, and MainActivity hands it to the page when it resumes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeWeChatLogin.getInstance().getApi().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            Bundle data = new Bundle();
            data.putString("code", ((SendAuth.Resp) resp).code);
            BridgeWeChatLogin.getInstance().notifyListener(data);
        }
    }
}
