/*
 * Receives WeChat's pay answer through the WeChat API, in onCreate or, when the activity is
 * reused, in onNewIntent. onResp broadcasts the raw error code locally. It then either reports
 * success to the pay listener or sends the close broadcast for this app id, and it always
 * finishes.
 */
package org.cocos2dx.cpp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.base.OrderInfo;
import com.netease.npsdk.pay.NPPayCenter;
import com.netease.npsdk.pay.channel.WXfg;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls this with its pay answer. The answer goes to WeChat.kt (DrateNor 1002) as a local
 * broadcast; paid: the game hears paySuccess and the pay dialog closes ("WX_HOME"); otherwise the
 * dialog learns it was a real answer, not a cancel, and stays for another try.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Kept from onCreate so that onNewIntent can hand later intents to the same API object.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WXPay pays with the login config's app id; the DrateNor route saves the one of its
        // instructions.
        String appId = WXfg.APPID;
        // Example: with WXfg.APPID empty, the stored "wechat_app_id" preference is used; with that
        // unset too, the API gets the empty default.
        if (TextUtils.isEmpty(appId)) {
            appId = PreferenceManager.getDefaultSharedPreferences(this).getString("wechat_app_id", "");
        }
        api = WXAPIFactory.createWXAPI(this, appId);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, not the one the activity started
        // with.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        LogHelper.log("WXPayEntryActivity onResp type = " + resp.getType() + " errCode = " + resp.errCode);
        // Other answer types carry no pay result and only reach the finish below.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent result = new Intent("com.dratenor.sdk.wechat_broadcast_message");
            result.putExtra("error_code", String.valueOf(resp.errCode));
            // The local broadcast goes out for every pay answer, paid or not, before the listener
            // hears anything.
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                NPPayCenter.instance().getPayListener().paySuccess(OrderInfo.getOrderId());
                sendBroadcast(new Intent(NPConst.WX_HOME));
            } else {
                // The action name ends with IUtils.getMiddleAppid(), so only a receiver registered
                // with that same suffix hears it.
                sendBroadcast(new Intent("close_wx_pay_" + IUtils.getMiddleAppid()));
            }
        }
        finish();
    }
}
