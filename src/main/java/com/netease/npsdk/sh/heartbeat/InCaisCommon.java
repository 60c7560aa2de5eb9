/*
 * Completes the post-login flow. It closes open screens, then shows an announcement screen, shows
 * a visitor login prompt, or finishes the login by setting the login flag and calling
 * loginSuccess. The choice reads per-user values from several SharedPreferences files keyed by the
 * user id, together with the announcement version and type from LoginInfo. The remaining helpers
 * read or write a single user id stored under the NoRealNameUser key of the InCais preferences.
 */
package com.netease.npsdk.sh.heartbeat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.sh.login.NeAnnouncementFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.bean.User;
import com.netease.npsdk.sh.protocol.NeLoginPromptFragment;
import com.netease.npsdk.sh.tool.ToastUtils;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;

public class InCaisCommon{


    public static void onHeartCodeSuccess(Activity activity) {

        // The login goes on past its real-name and play-time screens: all open screens close.
        activity.sendBroadcast(new Intent("ExitFragment_" + IUtils.getMiddleAppid()));
        // Built up front but used only in the branches that finish the login, as the argument to
        // loginSuccess.
        NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(), UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());


        SharedPreferences Announcement = activity.getSharedPreferences("Announcement", Context.MODE_PRIVATE);
        // A user with no entry defaults to true, and this method itself only ever writes true
        // here.
        boolean showAnnouncement = Announcement.getBoolean(String.valueOf(UserInfo.getUserId()), true);

        if (!showAnnouncement){

            // The flag is reset to true before showing, so a stored false forces the announcement
            // once.
            Announcement.edit().putBoolean(String.valueOf(UserInfo.getUserId()), true).apply();

            NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
            announcementFragment.show(activity.getFragmentManager(), "NeAnnouncementFragment");


        }else{

            SharedPreferences spVersion = activity.getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE);
            long lastAnnouncementVersion = spVersion.getLong(String.valueOf(UserInfo.getUserId()), -1L);

            // A server version of -1 never forces the screen. Any other version that differs from
            // the stored one (default -1) does, and this method only reads the stored version.
            if (LoginInfo.mAnnouncementVersion != lastAnnouncementVersion && LoginInfo.mAnnouncementVersion != -1){

                NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                announcementFragment.show(activity.getFragmentManager(), "NeAnnouncementFragment");

            }else{

                // Type 1 shows when ToolUtils.isYeasterDay(lastTime, now) is true. Type 2 always
                // shows. Type 3 shows until closeAnnount is stored true. Any other type goes
                // straight to the login prompt check.
                switch (LoginInfo.mAnnouncementType){

                    case 1:

                        SharedPreferences spTime = activity.getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE);
                        // A user with no stored time gets 0 as lastTime.
                        long lastTime = spTime.getLong(String.valueOf(UserInfo.getUserId()), 0);
                        LogHelper.log("lastTime+++++++++++" + lastTime);

                        LogHelper.log("spTime+++++++++++" + System.currentTimeMillis());
                        LogHelper.log("isYeasterDay+++++++++++" + ToolUtils.isYeasterDay(lastTime, System.currentTimeMillis()));

                        if (ToolUtils.isYeasterDay(lastTime,System.currentTimeMillis())){

                            NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                            announcementFragment.show(activity.getFragmentManager(), "NeAnnouncementFragment");

                        }else{

                            SharedPreferences spLoginPrompt = activity.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                            long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1L);
                            // A visitor login sees the prompt when no prompt time is stored or
                            // ToolUtils.isLoginPrompt allows it. Every other case finishes the
                            // login here.
                            if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1L || ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))){


                                NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                loginPromptFragment.show(activity.getFragmentManager(), "NeLoginPromptFragment");
                            }else {
                                // Setting the login flag first lets later IUtils.getLoginFlag
                                // checks, such as the heartbeat start gates, pass for this user.
                                IUtils.setLoginFlag(true);
                                NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                ToastUtils.getInstance(activity).show();
                            }
                        }
                        break;

                    case 2:
                        NeAnnouncementFragment announcementFragment = new NeAnnouncementFragment();
                        announcementFragment.show(activity.getFragmentManager(), "NeAnnouncementFragment");
                        break;

                    case 3:

                        SharedPreferences spCloseAnnount = activity.getSharedPreferences("closeAnnount", Context.MODE_PRIVATE);
                        boolean closeAnnount = spCloseAnnount.getBoolean(String.valueOf(UserInfo.getUserId()), false);

                        if (!closeAnnount){
                            NeAnnouncementFragment neAnnouncementFragment = new NeAnnouncementFragment();
                            neAnnouncementFragment.show(activity.getFragmentManager(), "NeAnnouncementFragment");
                        }else{
                            SharedPreferences spLoginPrompt = activity.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                            long LoginPromptTime = spLoginPrompt.getLong(String.valueOf(UserInfo.getUserId()), -1L);
                            // Same visitor prompt rule as in type 1.
                            if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1L || ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))){


                                NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                                loginPromptFragment.show(activity.getFragmentManager(), "NeLoginPromptFragment");
                            }else {
                                IUtils.setLoginFlag(true);
                                NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                                ToastUtils.getInstance(activity).show();
                            }
                        }
                        break;

                    default:

                        SharedPreferences spLoginPromptDefault = activity.getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
                        long LoginPromptTime = spLoginPromptDefault.getLong(String.valueOf(UserInfo.getUserId()), -1L);

                        LogHelper.log("ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))+++"+ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()));

                        // Same rule again; with no announcement type left to show, this is the
                        // only decision remaining.
                        if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (LoginPromptTime == -1L || ToolUtils.isLoginPrompt(LoginPromptTime,System.currentTimeMillis()))){

                            NeLoginPromptFragment loginPromptFragment = new NeLoginPromptFragment();
                            loginPromptFragment.show(activity.getFragmentManager(), "NeAnnouncementFragment");

                        }else {

                            IUtils.setLoginFlag(true);
                            NPUserCenter.instance().getLoginListener().loginSuccess(userinfo);
                            ToastUtils.getInstance(activity).show();
                        }

                        break;
                }

            }
        }

    }

    public static void recordNoRealNameUser(Context context, String userId) {

        SharedPreferences unRealNameUser = context.getSharedPreferences("InCais", Context.MODE_PRIVATE);
        // There is only one slot, so recording a user replaces any earlier one, and commit writes
        // synchronously.
        unRealNameUser.edit().putString("NoRealNameUser", userId).commit();
        return;
    }

    public static String getNoRealNameUser(Context context) {
        SharedPreferences unRealNameUser = context.getSharedPreferences("InCais", Context.MODE_PRIVATE);
        // Returns an empty string when nothing was recorded.
        String userId = unRealNameUser.getString("NoRealNameUser", "");
        return userId;
    }

    public static boolean isRecordNoRealNameUser(Context context, String userId) {
        String recordUserId = getNoRealNameUser(context);
        // With nothing recorded, the result is false for any userId.
        if (!TextUtils.isEmpty(recordUserId)) {
            return recordUserId.equals(userId);
        }
        return false;
    }

    public static boolean hasNoRealNameUser(Context context) {

        String NoRealNameUserId = getNoRealNameUser(context);
        // True only when the recorded id matches the uid of an account in NPUserCenter's
        // accountList. A null list or no recorded id gives false.
        if (NPUserCenter.instance().accountList != null) {
            for (User u : NPUserCenter.instance().accountList) {
                if (!TextUtils.isEmpty(NoRealNameUserId) && u.getUid().equals(NoRealNameUserId)) {
                    return true;
                }
            }
        }
        return false;

    }
}
