/*
 * Builds a list of login choices from the login config and shares its pieces. newInstance turns
 * the opening screen's UI type into a login type to skip, onCreateView draws the header and the
 * rows, and header taps go through onHeaderClick. The static helpers take any BaseFragment, so
 * other login screens reuse the same header, rows and login launch. A row tap calls onLoginType,
 * which opens the chosen login over the current screens rather than replacing them. LoginInfo is
 * read when a screen is built, so a later config change shows only in new screens.
 */
package com.netease.npsdk.sh.login;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.bean.LoginUIiType;
import com.netease.npsdk.sh.login.bean.LoginType;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.thirdlogin.WeiXinLogin;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * The login types of the login config (LoginInfo.mListLoginTypes) as a list of login choices, over
 * the screen that opened it. oType is the UI type of that screen (0 SMS login, 4 one-key): its own
 * login type is left out of the list unless showAll. The static helpers give the other login
 * screens the same header (back, logo, close) and the same rows of login types.
 */
public class MoreLoginFragment extends BaseFragment {

    public static MoreLoginFragment newInstance(int oType) {
        return newInstance(oType, false);
    }

    public static MoreLoginFragment newInstance(int oType, boolean showAll) {
        MoreLoginFragment fragment = new MoreLoginFragment();
        Bundle bundle = new Bundle();
        // Always true here, so this screen always shows its back button.
        bundle.putBoolean("isshow", true);
        if (!showAll) {
            // The one-key screen skips type 11 and the phone screen skips type 1; any other UI
            // type puts 0. With showAll nothing is put, which getInt also reads as 0, so only a
            // type 0 would be skipped.
            bundle.putInt("skipType", oType == LoginUIiType.LOGIN_TYPE_ONEKEY ? 11 : (oType == LoginUIiType.LOGIN_TYPE_PHONE ? 1 : 0));
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_more_login_fragment"), container);
        initHeader(this, view, getArguments().getBoolean("isshow"));
        addLoginTypes(this, (LinearLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "login_types")),
                getArguments().getInt("skipType"));
        return view;
    }

    @Override
    public void onNoDoubleClick(View view) {
        onHeaderClick(this, view);
    }

    /**
     * Back (shown when showBack) and close of a login screen, and its logo: values 1 to 6 of
     * LoginInfo.mLogoType pick one, 7 hides it, as on NeLoginFragment.
     */
    static void initHeader(BaseFragment fragment, View view, boolean showBack) {
        Activity activity = fragment.getActivity();
        View back = view.findViewById(ResourceUtils.getResourceId(activity, "im_back"));
        // INVISIBLE rather than GONE keeps the button's space, so the logo keeps its place either
        // way.
        back.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
        back.setOnClickListener(fragment);
        view.findViewById(ResourceUtils.getResourceId(activity, "close")).setOnClickListener(fragment);
        String[] logos = {"ne_sh_icon_sdk_login_logo_l", "ne_sh_icon_sdk_login_logo", "ne_sh_logo_sdk_boltrend_game_l",
                "ne_sh_logo_sdk_boltrend_game_r", "ne_sh_icon_sdk_login_bc_logo_1", "ne_sh_icon_sdk_login_bc_logo"};
        ImageView logo = (ImageView) view.findViewById(ResourceUtils.getResourceId(activity, "im_logo"));
        // For example, mLogoType 3 picks logos[2], "ne_sh_logo_sdk_boltrend_game_l"; a value
        // outside 1 to 7, such as 0, leaves the layout's own logo.
        int code = (int) LoginInfo.mLogoType;
        if (code >= 1 && code <= 6) {
            logo.setBackgroundResource(ResourceUtils.getDrawableId(activity, logos[code - 1]));
        } else if (code == 7) {
            logo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Back dismisses the screen; close ends the login UI (the game hears loginUiClose unless a
     * login is done) and closes every SDK screen. Returns false for other views.
     */
    static boolean onHeaderClick(BaseFragment fragment, View view) {
        Activity activity = fragment.getActivity();
        // Ids are looked up by name through ResourceUtils on each click, so callers need no ids of
        // their own.
        if (view.getId() == ResourceUtils.getResourceId(activity, "im_back")) {
            fragment.dismissAllowingStateLoss();
        } else if (view.getId() == ResourceUtils.getResourceId(activity, "close")) {
            // After a finished login the game gets no loginUiClose; only the screens close.
            if (!IUtils.getLoginFlag()) {
                NPUserCenter.instance().getLoginListener().loginUiClose();
            }
            fragment.close();
        } else {
            return false;
        }
        return true;
    }

    /**
     * One row per login type of the login config but skipType: its icon and name; a tap starts
     * that login.
     */
    static void addLoginTypes(final BaseFragment fragment, LinearLayout parent, int skipType) {
        Activity activity = fragment.getActivity();
        // Eight dips converted to pixels serve as both the row's vertical padding and the gap
        // between icon and text.
        int pad = fragment.dip2pixel(8);
        // Rows follow the config's order; an empty list adds no rows.
        for (LoginType loginType : LoginInfo.mListLoginTypes) {
            // Copied into a final local so each row's click listener keeps its own type.
            final int type = loginType.getType();
            if (type == skipType) {
                continue;
            }
            TextView tv = new TextView(activity);
            tv.setText(loginType.getName());
            tv.setTextColor(Color.parseColor("#505050"));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(0, pad, 0, pad);
            tv.setCompoundDrawablePadding(pad);
            // The icon sits on the left at its intrinsic size, and iconName picks it by type.
            tv.setCompoundDrawablesWithIntrinsicBounds(ResourceUtils.getDrawableId(activity, iconName(type)), 0, 0, 0);
            // Rows take their own listener, so taps go straight to onLoginType instead of to the
            // fragment's click handler.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoginType(fragment, type);
                }
            });
            parent.addView(tv);
        }
    }

    private static String iconName(int type) {
        // Types 5 and -1 share the quick icon; types 1, 2, 10 and 11 and any unknown type fall to
        // the password icon.
        switch (type) {
            case 5:
            case -1:
                return "ne_sh_icon_sdk_login_quick";
            case 3:
                return "ne_sh_icon_sdk_login_email";
            case 4:
                return "ne_sh_icon_sdk_login_ne_email";
            case 6:
                return "ne_sh_icon_sdk_logon_vainglory";
            case 7:
                return "ne_sh_icon_sdk_login_wechat";
            case 8:
                return "ne_sh_icon_sdk_login_facebook";
            case 9:
                return "ne_sh_icon_sdk_login_google";
            default:
                return "ne_sh_icon_sdk_login_password";
        }
    }

    /**
     * Starts the login of a type over the current screens. Types without a login here (4, 6, 8,
     * 9, 10) do nothing, as on NeLoginFragment.
     */
    static void onLoginType(BaseFragment fragment, int type) {
        Activity activity = fragment.getActivity();
        FragmentManager fm = activity.getFragmentManager();
        switch (type) {
            case 1:
                // Each case shows a new screen with showAllowingStateLoss on the activity's
                // fragment manager, so the list and the screen under it stay open beneath it.
                NeLoginFragment.newInstance(false, true, false, true).showAllowingStateLoss(fm, "NeLoginFragment");
                break;
            case 2:
                NePhoneLoginFragment.newInstance(1, true, "", false).showAllowingStateLoss(fm, "NePhoneLoginFragment");
                break;
            case 3:
                NeEmailLoginFragment emailLoginFragment = new NeEmailLoginFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("noShowNumber", true);
                emailLoginFragment.setArguments(bundle);
                emailLoginFragment.showAllowingStateLoss(fm, "NeEmailLoginFragment");
                break;
            case -1:
                // The CCF visitor goes the guest way, which ends it with loginFail("ccf_visitor").
                NPConst.IS_CCF_VISITOR = true;
                fragment.onQuickLogin();
                break;
            case 5:
                fragment.onQuickLogin();
                break;
            case 7:
                // WeChat login starts from the activity without opening an SDK screen here.
                new WeiXinLogin().onLogin(activity);
                break;
            case 11:
                OnekeyLoginFragment.newInstance(true).showAllowingStateLoss(fm, "OnekeyLoginFragment");
                break;
            default:
                break;
        }
    }
}
