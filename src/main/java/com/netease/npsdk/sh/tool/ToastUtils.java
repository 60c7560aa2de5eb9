package com.netease.npsdk.sh.tool;

import android.content.Context;
import android.widget.Toast;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * The toast shown after every login: the user is logged in, with the user name.
 */
public class ToastUtils {

    private static ToastUtils sInstance;
    private Context mContext;

    public static synchronized ToastUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ToastUtils();
        }
        sInstance.mContext = context.getApplicationContext();
        return sInstance;
    }

    public void show() {
        if (!NPConst.TOAST_ENABLE) {
            return;
        }
        String text = ResourceUtils.getString(mContext, "toastmsg_user_logined") + " " + UserInfo.getUserName();
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }
}
