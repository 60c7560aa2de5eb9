/*
 * Lists the saved accounts as rows built in code, each with a name that logs in again and a delete
 * link. Deletion happens in DeleteAccountFragment. Its broadcast, received while this fragment
 * lives, rebuilds the rows or, once none are left, replaces this screen with the first login
 * screen. The receiver is registered in onCreateView and removed in onDestroy, on the activity.
 * The other buttons open the guest login or the first login screen, with a back button so this
 * screen stays underneath.
 */
package com.netease.npsdk.sh.login;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.bean.LoginUIiType;
import com.netease.npsdk.sh.login.bean.User;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.usercenter.widget.ReLoginDialog;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * The returning player's screen: the saved accounts of NPUserCenter.accountList. Picking one logs
 * it in again with its saved session (ReLoginDialog); its delete icon asks DeleteAccountFragment,
 * whose DeleteUser_<appid> broadcast refreshes the list (an emptied list gives way to the first
 * login screen). "Other account" opens the first login screen of LoginInfo.mType, "guest" the
 * guest login.
 */
public class SecondLoginFragment extends BaseFragment {
    /**
     * Holds only the generated rows, and is emptied and refilled on each showAccounts call.
     */
    private LinearLayout llAccounts;

    /**
     * Reacts only to the action registered below. When the list is empty it opens the first login
     * screen without a back button, since there is nothing to go back to, and then dismisses
     * itself.
     */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NPUserCenter.instance().accountList.isEmpty()) {
                showFirstLogin(false);
                dismissAllowingStateLoss();
            } else {
                showAccounts();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_second_login_fragment"), container);
        MoreLoginFragment.initHeader(this, view, false);
        llAccounts = (LinearLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "account_list"));
        view.findViewById(ResourceUtils.getResourceId(getActivity(), "other_account")).setOnClickListener(this);
        view.findViewById(ResourceUtils.getResourceId(getActivity(), "guest_login")).setOnClickListener(this);
        // The action carries the app id, for example "DeleteUser_" followed by it, so only
        // deletions for this app reach the receiver.
        getActivity().registerReceiver(deleteReceiver, new IntentFilter("DeleteUser_" + IUtils.getMiddleAppid()));
        showAccounts();
        return view;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(deleteReceiver);
        super.onDestroy();
    }

    private void showAccounts() {
        // Clearing first keeps a refresh from adding a second copy of every row.
        llAccounts.removeAllViews();
        for (final User user : NPUserCenter.instance().accountList) {
            LinearLayout row = new LinearLayout(getActivity());
            TextView tvName = new TextView(getActivity());
            // Shows the account, or the user name when the account is empty or null.
            tvName.setText(TextUtils.isEmpty(user.getAccount()) ? user.getUserName() : user.getAccount());
            tvName.setTextColor(Color.parseColor("#333333"));
            tvName.setPadding(0, dip2pixel(10), 0, dip2pixel(10));
            tvName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picked account is copied into the static UserInfo before the dialog
                    // opens. uid must parse as a long, or Long.parseLong throws
                    // NumberFormatException.
                    UserInfo.setUserId(Long.parseLong(user.getUid()));
                    UserInfo.setSessionId(user.getToken());
                    UserInfo.setLoginType(user.getLoginType());
                    UserInfo.setAccount(user.getAccount());
                    UserInfo.setUserName(user.getUserName());
                    new ReLoginDialog(getActivity()).show();
                }
            });
            // Zero width with weight 1 lets the name take all space left over after the delete
            // text, which keeps its natural width.
            row.addView(tvName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView tvDelete = new TextView(getActivity());
            tvDelete.setText(ResourceUtils.getString(getActivity(), "ne_sh_delete_account"));
            tvDelete.setTextColor(Color.parseColor("#E82B3A"));
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeleteAccountFragment deleteAccountFragment = new DeleteAccountFragment();
                    Bundle bundle = new Bundle();
                    // Despite the key "index", the whole User is passed, and this works because
                    // User is Serializable.
                    bundle.putSerializable("index", user);
                    deleteAccountFragment.setArguments(bundle);
                    deleteAccountFragment.showAllowingStateLoss(getFragmentManager(), "DeleteAccountFragment");
                }
            });
            row.addView(tvDelete);
            llAccounts.addView(row);
        }
    }

    @Override
    public void onNoDoubleClick(View view) {
        if (MoreLoginFragment.onHeaderClick(this, view)) {
            return;
        }
        // Besides the header, only guest_login and other_account are registered, so every
        // non-guest click opens the first login screen with a back button.
        if (view.getId() == ResourceUtils.getResourceId(getActivity(), "guest_login")) {
            new NeQuickLoginFragment().showAllowingStateLoss(getFragmentManager(), "NeQuickLoginFragment");
        } else {
            showFirstLogin(true);
        }
    }

    /**
     * The first login screen of LoginInfo.mType, as NPUserCenter.login opens it.
     */
    private void showFirstLogin(boolean showBack) {
        FragmentManager fm = getFragmentManager();
        BaseFragment fragment;
        // Both third-party UI types share NeThridLoginFragment. Any unlisted type falls to the
        // phone login screen.
        switch (LoginInfo.mType) {
            case LoginUIiType.LOGIN_TYPE_ONE_THRID:
            case LoginUIiType.LOGIN_TYPE_SECOND_THRID:
                fragment = new NeThridLoginFragment();
                break;
            case LoginUIiType.LOGIN_TYPE_ACCOUNT_PASS:
                fragment = new NeBoltrendLoginFragment();
                break;
            case LoginUIiType.LOGIN_TYPE_ONEKEY:
                fragment = OnekeyLoginFragment.newInstance(showBack);
                break;
            default:
                fragment = NeLoginFragment.newInstance(false, showBack, false, true);
                break;
        }
        // Fragments built by a bare constructor arrive here without arguments.
        // NeBoltrendLoginFragment reads its arguments without a null check, so it needs this
        // bundle, where noShowNumber keeps its account field empty.
        if (fragment.getArguments() == null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isshow", showBack);
            bundle.putBoolean("noShowNumber", true);
            fragment.setArguments(bundle);
        }
        // The tag is the simple class name, for example "NeBoltrendLoginFragment".
        fragment.showAllowingStateLoss(fm, fragment.getClass().getSimpleName());
    }
}
