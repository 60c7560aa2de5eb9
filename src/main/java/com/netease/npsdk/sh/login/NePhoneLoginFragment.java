/*
 * Phone and password screen. It fills the area code and number from a "code-number" argument, or
 * falls back to the configured or default code. On a click it checks and formats the number. It
 * then either logs in with type LOGIN_TYPE_PHONE_PSWD or opens the SMS code screen, unless it was
 * opened from that screen, in which case the SMS button only closes it.
 */
package com.netease.npsdk.sh.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * Phone and password login (login type 2). The number is sent as on NeLoginFragment: a mainland
 * number (86) alone and with 11 digits, others as "code-number". "Log in by SMS" goes back to the
 * SMS screen that opened it (fromCodePage), or opens one that comes back here.
 */
public class NePhoneLoginFragment extends BaseFragment {
    private TextView tvAreaCode;
    private EditText edPhone, edPassword;

    /**
     * Packs the back-button flag, the prefilled phone and the fromCodePage flag into the arguments
     * that onCreateView and onNoDoubleClick read.
     */
    public static NePhoneLoginFragment newInstance(int oType, boolean isShowBack, String phone, boolean fromCodePage) {
        NePhoneLoginFragment fragment = new NePhoneLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isshow", isShowBack);
        bundle.putString("phone", phone);
        bundle.putBoolean("fromCodePage", fromCodePage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_phone_login_fragment"), container);
        MoreLoginFragment.initHeader(this, view, getArguments().getBoolean("isshow"));
        tvAreaCode = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "area_code"));
        edPhone = (EditText) view.findViewById(ResourceUtils.getResourceId(getActivity(), "moble_number"));
        edPassword = (EditText) view.findViewById(ResourceUtils.getResourceId(getActivity(), "password"));
        view.findViewById(ResourceUtils.getResourceId(getActivity(), "login")).setOnClickListener(this);
        view.findViewById(ResourceUtils.getResourceId(getActivity(), "sms_login")).setOnClickListener(this);
        // The area code falls back to "86" when the login config gives none.
        String code = TextUtils.isEmpty(LoginInfo.mAreaCode) ? "86" : LoginInfo.mAreaCode;
        String phone = getArguments().getString("phone");
        if (!TextUtils.isEmpty(phone)) {
            // A phone such as "852-12345678" splits into code "852" and number "12345678". A phone
            // without a dash keeps the code from above. Only the first two parts of the split are
            // used.
            if (phone.contains("-")) {
                code = phone.split("-")[0];
                phone = phone.split("-")[1];
            }
            edPhone.setText(phone);
        }
        tvAreaCode.setText(code);
        return view;
    }

    @Override
    public void onNoDoubleClick(View view) {
        if (MoreLoginFragment.onHeaderClick(this, view)) {
            return;
        }
        // Only the login and sms_login buttons are registered, so any click that is not login is
        // the SMS button.
        boolean login = view.getId() == ResourceUtils.getResourceId(getActivity(), "login");
        // Opened from the SMS screen, this fragment simply dismisses to reveal that screen again,
        // skipping the number check.
        if (!login && getArguments().getBoolean("fromCodePage")) {
            dismissAllowingStateLoss();
            return;
        }
        String code = tvAreaCode.getText().toString();
        String number = edPhone.getText().toString().trim();
        // For 86 only the length is checked and it must be exactly 11, so "1381234567" with 10
        // characters shows the toast. For other codes any non-empty number passes.
        if (code.equals("86") ? number.length() != 11 : number.isEmpty()) {
            Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_phoneno_wrong"), Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, code 86 with 13812345678 gives "13812345678", while code 852 with 12345678
        // gives "852-12345678".
        String account = code.equals("86") ? number : code + "-" + number;
        if (login) {
            BoltrendLoginUtils.getInstance().onLogin(getActivity(), account, edPassword.getText().toString(), LoginConst.LOGIN_TYPE_PHONE_PSWD);
        } else {
            // The SMS screen receives both the bare area code and the formatted account.
            VerifyCodeFragment.newInstance(1, code, account, true).showAllowingStateLoss(getFragmentManager(), "VerifyCodeFragment");
        }
    }
}
