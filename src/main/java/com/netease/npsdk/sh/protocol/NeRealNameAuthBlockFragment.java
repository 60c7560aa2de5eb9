/*
 * Subclass of NeUserInCais that supplies only its layout name and constant, and puts a payment
 * failure ahead of the parent's click handling.
 */
package com.netease.npsdk.sh.protocol;

import android.view.View;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.sh.heartbeat.NeUserInCais;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;

/**
 * Shown when real-name registration succeeds but the server answers fcm 1: the verified minor may
 * not play now. Ends the login or the session as NeUserInCais does; a payment waiting on the
 * verification fails first.
 */
public class NeRealNameAuthBlockFragment extends NeUserInCais {

    public NeRealNameAuthBlockFragment() {
        super("ne_sh_real_name_auth_block_content", NPConst.NOT_ADULTS_AUTH);
    }

    @Override
    public void onNoDoubleClick(View v) {
        // isPay is a static flag; when it is false the click goes straight to the parent.
        if (HeartbeatConfig.isPay) {
            // Code 3 with a fixed message; payListener must be set whenever isPay is true.
            NPSDKHelper.payListener.payFail(3, "pay failed");
        }
        super.onNoDoubleClick(v);
    }
}
