/*
 * Decides after login whether to ask the user to accept the terms again and shows the matching
 * dialog. It compares the versions stored per user id in three preference files, written by the
 * under-age dialog's agree button, against the current versions held in LoginInfo. It returns true
 * only when a dialog was shown.
 */
package com.netease.npsdk.sh.protocol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.LogHelper;

public class ProtocolManager {

    public static boolean showUserAgreement(Activity activity) {
        boolean AgreeMentShow = false;
        if (activity == null) {
            AgreeMentShow = false;
        } else {

            SharedPreferences sp = activity.getSharedPreferences("AgreeUserProtocol", Context.MODE_PRIVATE);
            // -1 is the default for a user with no stored entry, so any real current version
            // differs from it and triggers the dialog.
            long lastAgreeMentVersion = sp.getLong(String.valueOf(UserInfo.getUserId()), -1);

            SharedPreferences sp_private = activity.getSharedPreferences("AgreeUserPrivate", Context.MODE_PRIVATE);
            long lastPrivacyVersion = sp_private.getLong(String.valueOf(UserInfo.getUserId()), -1);

            SharedPreferences sp_under = activity.getSharedPreferences("UngerAge", Context.MODE_PRIVATE);
            long lastUnderAgeVersion = sp_under.getLong(String.valueOf(UserInfo.getUserId()), -1);

            LogHelper.log("lastAgreeMentVersion = " + lastAgreeMentVersion);
            LogHelper.log("currentAgreeMentVersion = " + LoginInfo.mAgreeMentVersion);
            LogHelper.log("lastPrivacyVersion = " + lastPrivacyVersion);
            LogHelper.log("currentPrivacyVersion = " + LoginInfo.mPrivacyVersion);
            LogHelper.log("lastUnderAgeVersion = " + lastUnderAgeVersion);
            LogHelper.log("currentUnderAgeVersion = " + LoginInfo.mUnderAgeVersion);
            // If either the agreement or the privacy URL is empty, nothing is shown, whatever the
            // stored versions are.
            if (TextUtils.isEmpty(LoginInfo.mAgreeMentUrl) || TextUtils.isEmpty(LoginInfo.mPrivacyUrl)) {
                AgreeMentShow = false;
            } else if (lastAgreeMentVersion != LoginInfo.mAgreeMentVersion || lastPrivacyVersion != LoginInfo.mPrivacyVersion) {
                // Example: stored versions 2, 1 and -1 against current 3, 1 and 1. The agreement
                // differs, so this test runs; the under-age version differs and its URL is set, so
                // the under-age dialog is shown and true is returned. An empty under-age URL here
                // returns false without showing either dialog.
                if (LoginInfo.mUnderAgeVersion != lastUnderAgeVersion) {
                    if (TextUtils.isEmpty(LoginInfo.mUnderAgeUrl)) {
                        AgreeMentShow = false;
                    } else {
                        NeUserProtocolSureUnderAgeFragment userProtocolFragment = new NeUserProtocolSureUnderAgeFragment();
                        Bundle bundle = new Bundle();
                        // Passes the same id the dialog later uses as its preference key, so its
                        // writes match these reads.
                        bundle.putString("userId", String.valueOf(UserInfo.getUserId()));
                        userProtocolFragment.setArguments(bundle);
                        userProtocolFragment.showAllowingStateLoss(activity.getFragmentManager(), "NeUserProtocolSureUnderAgeFragment");
                        AgreeMentShow = true;
                    }
                } else {
                    NeUserProtocolSureFragment userProtocolFragment = new NeUserProtocolSureFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("userId", String.valueOf(UserInfo.getUserId()));
                    userProtocolFragment.setArguments(bundle);
                    userProtocolFragment.showAllowingStateLoss(activity.getFragmentManager(), "NeUserProtocolSureFragment");
                    AgreeMentShow = true;
                }
            }
        }
        return AgreeMentShow;
    }

}
