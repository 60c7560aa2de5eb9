/*
 * Constructing the object sends the logout request at once through ComReq, with an empty IPW body
 * and flag 2. Everything after that happens in the callback on the main thread. There the reply is
 * read as a U16 code and then a message, and the outcome picks one of three paths: a network-error
 * toast, a server-refusal toast, or the success path that clears the login state before any
 * listener is told.
 */
package com.netease.npsdk.usercenter.protocol;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.sh.heartbeat.HeartbeatManager;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.usercenter.NPLogoutListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * Logout: tells the server to end the session (the session chunk names it), then clears the
 * login flags and the heartbeat as SwitchAccountProtocol does and reports logoutSuccess. A
 * refused or failed request only shows a toast, and the user stays logged in.
 */
public class LogoutProtocol {

    public LogoutProtocol(final Activity activity, NPLogoutListener listener) {
        // The body stays empty. Flag 2 makes ComReq add the session chunk, and the response is
        // handed back on the main thread, which is where the toasts below have to be shown.
        new ComReq().request(activity, 2, false, new IPW(), NPSdkProtocol.LOGOUT_REQ, NPSdkProtocol.LOGOUT_RESP, new IHttpListener() {
            @Override
            public void response(boolean result, IPR r, String notes) {
                if (!result) {
                    Toast.makeText(activity, ResourceUtils.getString(activity, "toastmsg_network_error"), Toast.LENGTH_LONG).show();
                    return;
                }
                // The payload is read in order: U16 code first, then the ULEB128-length UTF-8
                // message. Only code 0 counts as success.
                int code = r.readU16();
                String msg = r.readUTF8AsStringWithULEB128Length();
                LogHelper.log("logout #result=" + code + ", #msg=" + msg);
                if (code != 0) {
                    // If the server's message is blank, the local toastmsg_logout_fail string is
                    // shown instead.
                    Toast.makeText(activity, TextUtils.isEmpty(msg) ? ResourceUtils.getString(activity, "toastmsg_logout_fail") : msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // The persistent flag and the in-memory flag are both cleared before
                // logoutSuccess, so anything that checks IUtils.getLoginFlag() from inside that
                // callback or later sees false.
                AccountUtil.setLoginFlag(activity, false);
                IUtils.setLoginFlag(false);
                HeartbeatManager.getInstance().reset();
                // Code 0 and "logout" go to the login listener held by NPUserCenter.
                NPUserCenter.instance().getLoginListener().logoutSuccess(0, "logout");
            }
        });
    }
}
