/*
 * Stays open only long enough to hand its start intent to the WeChat API. onResp then sends a
 * successful authorisation to the token exchange and any other answer to the login listener's
 * failure path. A WX_CLOSE broadcast can end the activity at any time.
 */
package org.cocos2dx.cpp.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.pay.channel.WXfg;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.thirdlogin.WeiXinLogin;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.ResourceUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat's entry activity: the WeChat app starts it with the answer to the SendAuth request of
 * WeiXinLogin. An authorisation code goes to WeiXinLogin's token exchange, which ends the login; a
 * refusal or cancel ends it with loginFail. It shows nothing and closes at once, or on CLOSE_WX.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Finishes on NPConst.WX_CLOSE; the failure branch of onResp does not call finish itself.
     */
    private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before handleIntent, so a close broadcast sent while the answer is handled is
        // caught; onDestroy unregisters it.
        registerReceiver(mCloseReceiver, new IntentFilter(NPConst.WX_CLOSE));
        // handleIntent returns false when the intent carries no WeChat answer, and then no onResp
        // call will come.
        if (!WXAPIFactory.createWXAPI(this, WXfg.APPID, false).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a SendAuth answer with ERR_OK carries a code; any other type or error code,
        // including a user cancel, takes the failure path.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            new WeiXinLogin().getAccesssToken(((SendAuth.Resp) resp).code);
            finish();
        } else {
            NPUserCenter.instance().getLoginListener().loginFail(ResourceUtils.getString(this, "toastmsg_wechatlogin_fail"));
            BoltrendLoginUtils.sendWXCloseBroadcast(this);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mCloseReceiver);
        super.onDestroy();
    }
}
