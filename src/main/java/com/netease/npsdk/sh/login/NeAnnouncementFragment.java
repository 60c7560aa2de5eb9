/*
 * Loads the configured announcement page into a web view and, as soon as the view is built, stores
 * per user which announcement version was shown and when. Closing it reuses the same user id key
 * for the closed flag. It then either hands a guest on to the bind prompt or finishes the login
 * itself. All state it reads and writes lives in the static UserInfo and LoginInfo and in private
 * SharedPreferences files keyed by the user id as a decimal string.
 */
package com.netease.npsdk.sh.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.protocol.NeLoginPromptFragment;
import com.netease.npsdk.sh.tool.ToastUtils;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * The announcement of the login config (LoginInfo.mAnnouncementUrl), shown after login by the rules
 * of InCaisCommon.onHeartCodeSuccess. Showing it records, per user, the version shown
 * (AnnouncementVersion) and the time (AnnouncementTime); closing it records closeAnnount (type 3
 * shows until closed). Its callers stop there, so closing it finishes the login as
 * onHeartCodeSuccess does after the announcement: the guest's bind prompt, or loginSuccess.
 */
public class NeAnnouncementFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With a non-null container, this two-argument inflate attaches the layout to the
        // container and returns the container, so the lookups below search inside it.
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_announcement_fragment"), container);
        WebView webView = (WebView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "announcement_webview"));
        // The URL is read from the static login config at creation time. A config loaded later
        // does not reload this page.
        webView.loadUrl(LoginInfo.mAnnouncementUrl);
        view.findViewById(ResourceUtils.getResourceId(getActivity(), "close")).setOnClickListener(this);
        // The user id as a decimal string, for example 12345 gives "12345". It is the key under
        // which every preference file here stores this user's entry.
        String uid = String.valueOf(UserInfo.getUserId());
        // The version and the time are written on every creation, not only the first. apply()
        // queues the writes without blocking the UI thread.
        getActivity().getSharedPreferences("AnnouncementVersion", Context.MODE_PRIVATE).edit()
                .putLong(uid, LoginInfo.mAnnouncementVersion).apply();
        getActivity().getSharedPreferences("AnnouncementTime", Context.MODE_PRIVATE).edit()
                .putLong(uid, System.currentTimeMillis()).apply();
        return view;
    }

    @Override
    public void onNoDoubleClick(View view) {
        String uid = String.valueOf(UserInfo.getUserId());
        getActivity().getSharedPreferences("closeAnnount", Context.MODE_PRIVATE).edit().putBoolean(uid, true).apply();
        // -1L is the default when this user has no prompt time stored, which the condition below
        // treats as never prompted.
        long loginPromptTime = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE).getLong(uid, -1L);
        // A guest gets the bind prompt if none was ever recorded, or if ToolUtils.isLoginPrompt
        // judges the stored time old enough against now. For example, a stored -1 always prompts.
        // Every other login type takes the else branch.
        if (UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_VISITOR && (loginPromptTime == -1L || ToolUtils.isLoginPrompt(loginPromptTime, System.currentTimeMillis()))) {
            // The prompt is shown before this fragment is dismissed. This branch never calls
            // loginSuccess, so finishing the login is left to the prompt's flow.
            new NeLoginPromptFragment().show(getFragmentManager(), "NeLoginPromptFragment");
            dismissAllowingStateLoss();
        } else {
            // Only here does the login become final: the flag is set and the game's listener gets
            // an NPUserInfo built from the current UserInfo fields.
            IUtils.setLoginFlag(true);
            NPUserCenter.instance().getLoginListener().loginSuccess(new NPUserInfo(UserInfo.getUserId(),
                    UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend()));
            ToastUtils.getInstance(getActivity()).show();
            close();
        }
    }
}
