/*
 * Performs an account switch entirely on the client, with no server request. The constructor
 * immediately posts a success message. The Handler then clears both the stored and the in-memory
 * login flags, resets the heartbeat manager and reports a logout with the switch-account code and
 * message to NPUserCenter's login listener. The error and network branches only show toasts, and
 * this file posts neither of them.
 */
package com.netease.npsdk.usercenter.protocol;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.netease.npsdk.sh.heartbeat.HeartbeatManager;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.usercenter.NPLogoutListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.bean.BoltrendResult;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;

public class SwitchAccountProtocol {

    public static final int SWITCH_ACCOUNT_SUCCESS = 1;
    public static final int SWITCH_ACCOUNT_ERROR = 2;
    public static final int NETWORK_ERROR = 3;
    private Activity mActivity;
    private NPLogoutListener logoutListener = null;

    /**
     * The Handler is bound to the Looper of the constructing thread, so the success message is
     * handled after the constructor returns, on a later turn of that loop.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SWITCH_ACCOUNT_SUCCESS:
                    // The order of steps is logout first, then notify: the persisted flag and the
                    // in-memory flag are both cleared and the heartbeat is reset before the
                    // listener hears about the logout.
                    AccountUtil.setLoginFlag(mActivity, false);
                    IUtils.setLoginFlag(false);
                    HeartbeatManager.getInstance().reset();
                    // The outcome goes to the login listener held by NPUserCenter, using the
                    // switch-account code and message.
                    NPUserCenter.instance().getLoginListener().logoutSuccess(BoltrendResult.SWITCH_ACCOUNT_CODE, BoltrendResult.SWITCH_ACCOUNT_MSG);
                    break;
                case SWITCH_ACCOUNT_ERROR:
                    String error = String.valueOf(msg.obj);
                    // Only an empty message is replaced by the fixed Chinese "logout failed" text;
                    // a null obj would already have become "null".
                    if (error.isEmpty()) {
                        error = "退出失败";
                    }
                    Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
                    break;
                case NETWORK_ERROR:
                    String networkError = ResourceUtils
                            .getString(mActivity, "toastmsg_network_error");
                    Toast.makeText(mActivity, networkError, Toast.LENGTH_LONG)
                            .show();
                    break;
                default:
                    break;
            }
        }
    };

    public SwitchAccountProtocol(Activity activity, NPLogoutListener listener) {
        mActivity = activity;
        logoutListener = listener;
        // Construction alone triggers the switch.
        sendMessage(SWITCH_ACCOUNT_SUCCESS, "");
    }

    private void sendMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }
}
