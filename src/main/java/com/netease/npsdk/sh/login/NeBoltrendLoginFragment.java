/*
 * Account and password login screen. It builds its header and, unless asked to hide them, the row
 * of other login types. It sends the trimmed account and the raw password to BoltrendLoginUtils
 * with login type 3. The arguments bundle is read without a null check, so every caller must set
 * one, and NeEmailLoginFragment edits it before this class reads it.
 */
package com.netease.npsdk.sh.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * Account and password login (login type 3), the first login screen of UI type 3. Arguments:
 * isshow shows the back button, issecond hides the row of other login types, noShowNumber keeps
 * the last account of a type 3 login out of the account field.
 */
public class NeBoltrendLoginFragment extends BaseFragment {
    /**
     * Read only when the login button is clicked, so they always hold what the user typed last.
     */
    private EditText edAccount, edPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_account_login_fragment"), container);
        // Must be non-null, or the reads below throw a NullPointerException. A missing key reads
        // as false.
        Bundle args = getArguments();
        MoreLoginFragment.initHeader(this, view, args.getBoolean("isshow"));
        edAccount = (EditText) view.findViewById(ResourceUtils.getResourceId(getActivity(), "account"));
        edPassword = (EditText) view.findViewById(ResourceUtils.getResourceId(getActivity(), "password"));
        view.findViewById(ResourceUtils.getResourceId(getActivity(), "login")).setOnClickListener(this);
        // The account field is prefilled only when the last login used LOGIN_TYPE_EMAIL_PSWD and
        // the caller did not pass noShowNumber=true. For example, after a guest login the field
        // stays empty.
        if (!args.getBoolean("noShowNumber") && UserInfo.getLoginType() == LoginConst.LOGIN_TYPE_EMAIL_PSWD) {
            edAccount.setText(UserInfo.getAccount());
        }
        LinearLayout types = (LinearLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "login_types"));
        if (args.getBoolean("issecond")) {
            types.setVisibility(View.GONE);
        } else {
            // The row comes from MoreLoginFragment.addLoginTypes, given 3, the same number this
            // screen passes to onLogin.
            MoreLoginFragment.addLoginTypes(this, types, 3);
        }
        return view;
    }

    @Override
    public void onNoDoubleClick(View view) {
        // Header buttons are handled first. Any other registered click, which here is only the
        // login button, starts a login. The account is trimmed but the password is not, so spaces
        // typed in the password are kept.
        if (!MoreLoginFragment.onHeaderClick(this, view)) {
            BoltrendLoginUtils.getInstance().onLogin(getActivity(), edAccount.getText().toString().trim(),
                    edPassword.getText().toString(), 3);
        }
    }
}
