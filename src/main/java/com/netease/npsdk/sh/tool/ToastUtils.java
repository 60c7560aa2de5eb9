/*
 * Each getInstance call builds a new wrapper around the application context. show checks a global
 * switch, then reads the user name from UserInfo at the moment it is shown.
 */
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

    private final Context mContext;

    private ToastUtils(Context context) {
        // The application context outlives any activity passed in, so the toast never holds an
        // activity.
        mContext = context.getApplicationContext();
    }

    public static ToastUtils getInstance(Context context) {
        return new ToastUtils(context);
    }

    public void show() {
        // With TOAST_ENABLE false, nothing is shown.
        if (!NPConst.TOAST_ENABLE) {
            return;
        }
        String text = ResourceUtils.getString(mContext, "toastmsg_user_logined") + " " + UserInfo.getUserName();
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }
}
