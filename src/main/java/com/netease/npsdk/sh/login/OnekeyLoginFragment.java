/*
 * Drives a one-key phone-number login screen on top of the shared OneKeyManager singleton. The
 * screen shows the number the manager last prefetched, plus an operator-specific agreement link.
 * Tapping the login button either requests an operator token straight away or first re-fetches the
 * number, and the token goes to BoltrendLoginUtils. Fetch or token failures replace this screen
 * with NeLoginFragment, and other buttons open alternative login fragments or close the UI. A
 * LoadingDialog and a disabled login button cover each pending request, and every callback path
 * undoes them.
 */
package com.netease.npsdk.sh.login;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.nis.quicklogin.listener.QuickLoginTokenListener;
import com.netease.nis.quicklogin.utils.IConstants;
import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.pay.dratenor.NPDrateNorWeb;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.bean.LoginUIiType;
import com.netease.npsdk.usercenter.NPLoginListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.widget.LoadingDialog;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OnekeyLoginFragment extends BaseFragment {

    public static final String TAG = "QuickLogin";
    /**
     * Singleton shared with the rest of the login flow; this class only reads its prefetch state
     * and starts fetch or token requests on it.
     */
    private OneKeyManager loginManager;//管理类
    private View view;
    private TextView privateAgreement;//隐私用户协议
    private TextView otherLogin;//其他登录方式
    private TextView tvMobileNumber;//当前预取号获取到的手机号
    private Button btnOnePass;//一键登录
    private Button otherPhoneLogin;//其他手机号登录
    private ImageView mClose;
    private ImageView mback;
    private ImageView imLogo;
    /**
     * Shown while a number fetch or token request is pending and dismissed in every callback path,
     * and again in onDestroy.
     */
    LoadingDialog mLoadingDialog;
    /**
     * Stays false unless the arguments carry the flag; it sets the back icon's visibility and is
     * passed on to NeLoginFragment when a request fails.
     */
    private boolean isShowBack = false;

    /**
     * Sets no arguments, so onCreateView skips reading them and isShowBack keeps its default of
     * false.
     */
    public static final OnekeyLoginFragment newInstance(){
        return new OnekeyLoginFragment();
    }

    public static final OnekeyLoginFragment newInstance(boolean isShowBack){
        OnekeyLoginFragment fragment=new OnekeyLoginFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read in onCreateView.
        bundle.putBoolean("isShowBack",isShowBack);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),"ne_sh_onekey_login_fragment"),container);
        mLoadingDialog = new LoadingDialog(getActivity());
        loginManager = OneKeyManager.getInstance();
        // Both the flag and loginManager have to be set before initView, which reads them.
        if(getArguments()!=null){
            isShowBack = getArguments().getBoolean("isShowBack",false);
        }
        initView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initView(View view){
        tvMobileNumber = view.findViewById(ResourceUtils.getResourceId(getActivity(),"moble_number"));
        btnOnePass = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(),"one_pass"));
        otherPhoneLogin = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(),"other_phone_login"));
        otherLogin = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(),"other_login"));
        privateAgreement = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(),"private_agreement"));
        mClose= (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(),"close"));
        mback = (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(),"im_back"));
        imLogo = (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(),"im_logo"));
        btnOnePass.setOnClickListener(this);
        otherPhoneLogin.setOnClickListener(this);
        otherLogin.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mback.setOnClickListener(this);
        // Shows whatever number the manager already holds; it is refreshed only after a new
        // prefetch succeeds.
        tvMobileNumber.setText(loginManager.getMobileNumber());
        // INVISIBLE rather than GONE keeps the icon's space in the layout when it is hidden.
        mback.setVisibility(isShowBack?View.VISIBLE:View.INVISIBLE);
        setImLogo();
        setPrivacyAgreement();
    }

    private void setImLogo(){
        LogHelper.log("code++++" + LoginInfo.mLogoType);
        // Each case loads a drawable by resource name; case 7 hides the logo.
        int code= (int) LoginInfo.mLogoType;
        switch (code) {
            case 1:
                imLogo.setVisibility(View.VISIBLE);
                imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_logo_l"));
                break;
            case 2://正常
                imLogo.setVisibility(View.VISIBLE);
                imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_login_logo"));
                break;
            case 3://左
                imLogo.setVisibility(View.VISIBLE);
                imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(),"ne_sh_logo_sdk_boltrend_game_l"));
                break;
            case 4://右
                imLogo.setVisibility(View.VISIBLE);
                imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(),"ne_sh_logo_sdk_boltrend_game_r"));
                break;
            case 5:
                imLogo.setVisibility(View.VISIBLE);
                imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(),"ne_sh_icon_sdk_login_bc_logo_1"));
                break;
            case 6:
                imLogo.setVisibility(View.VISIBLE);
                imLogo.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(),"ne_sh_icon_sdk_login_bc_logo"));
                break;
            case 7://不显示logo
                imLogo.setVisibility(View.INVISIBLE);
                break;
            // Any other value leaves the logo as the layout defines it.
            default:
                break;
        }
    }

    /*
    设置服务条款
    */
    private void setPrivacyAgreement(){

        //获取当前运营商
        IConstants.OperatorType operatorType = loginManager.getOperatorType();
        String readAndAgreed = ResourceUtils.getString(getActivity(), "ne_sh_read_and_agreed");
        String agreement = null;
        String agreementUrl = null;
        // The operator picks both the label and the URL; an operator URL may still be empty, in
        // which case the link is shown but does nothing.
        if (operatorType== IConstants.OperatorType.TYPE_CM){
            //中国移动
            agreement = ResourceUtils.getString(getActivity(), "ne_sh_cm_service_agreement");
            agreementUrl = LoginInfo.cmccUrl;
        }else if(operatorType== IConstants.OperatorType.TYPE_CU){
            //中国联通
            agreement =  ResourceUtils.getString(getActivity(), "ne_sh_cu_service_agreement");
            agreementUrl = LoginInfo.cuccUrl;
        }else if(operatorType== IConstants.OperatorType.TYPE_CT){
            //中国电信
            agreement =  ResourceUtils.getString(getActivity(), "ne_sh_ct_service_agreement");
            agreementUrl = LoginInfo.ctccUrl;
        }
        // Only China Mobile, Unicom and Telecom set agreement. For any other operator the method
        // returns here and the agreement text keeps its layout value.
        if (null == readAndAgreed || null == agreement) {
            return;
        }

        // agreementUrl is assigned on several branches, so the anonymous span needs this
        // single-assignment copy to capture.
        final String webUrl=agreementUrl;
        SpannableString ss = new SpannableString(readAndAgreed + agreement);
        ClickableSpan clickableSpan= new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // An empty or null URL makes the tap a no-op.
                if(!TextUtils.isEmpty(webUrl)){
                    Intent intent=new Intent(getActivity(), NPDrateNorWeb.class);
                    intent.putExtra("url",webUrl);
                    // Started from the activity with request code 0, so any result goes to the
                    // activity, not to this fragment.
                    getActivity().startActivityForResult(intent,0);
                }
            }
        };

        // Offsets come from the two strings: with a 6-char prefix and a 10-char agreement, ss has
        // length 16. The click span and second colour cover 6 to 16, and the first colour covers 0
        // to 6, so only the agreement part is tappable.
        ss.setSpan(clickableSpan, readAndAgreed.length(), ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 0, readAndAgreed.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#E60012")), readAndAgreed.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privateAgreement.setText(ss);
        // A fully transparent highlight hides the background flash when the link is tapped.
        privateAgreement.setHighlightColor(Color.parseColor("#00000000"));
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        privateAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onNoDoubleClick(View view) {
        // Every view registered in initView arrives here; each is told apart by comparing its id
        // with the resource id looked up by name.
        int i = view.getId();
        if (i == ResourceUtils.getResourceId(getActivity(), "one_pass")) {
            // An expired prefetch and a missing or invalid token both re-fetch the number with
            // doOnePass set. Only a fresh, successful prefetch with a valid token goes straight to
            // the token request.
            if (loginManager.overPreMobileTime()) {
                getPreMobileNumber(true, true);
            } else if (loginManager.isPrefetchMobileSuccess() && loginManager.isYDTokenValid()) {
                mLoadingDialog.show();
                onOnePassClick();
            } else {
                getPreMobileNumber(true, true);
            }
        } else if (i == ResourceUtils.getResourceId(getActivity(), "other_phone_login")) {
            // The new fragment is shown over this one; this fragment is not dismissed, unlike the
            // failure paths.
            NeLoginFragment neLoginFragment=NeLoginFragment.newInstance(false,true,false,true,true);
            FragmentManager fragmentManager=getActivity().getFragmentManager();
            neLoginFragment.showAllowingStateLoss(fragmentManager, "NeLoginFragment");
        } else if (i == ResourceUtils.getResourceId(getActivity(), "other_login")) {
            performMoreLoginClick();
        } else if (i == ResourceUtils.getResourceId(getActivity(), "close")) {
            // The listener is told the login UI closed only while the login flag is not set, and
            // close() runs either way.
            if(!IUtils.getLoginFlag()){
                NPLoginListener npLoginListener = NPUserCenter.instance().getLoginListener();
                npLoginListener.loginUiClose();
            }
            close();
        } else if (i == ResourceUtils.getResourceId(getActivity(), "im_back")) {
            // Removes only this fragment, whereas the close branch calls close().
            dismissAllowingStateLoss();
        }

    }

    /**
     * 一键登录
     */
    private void onOnePassClick() {
        // The button was disabled earlier and the dialog shown; both callbacks undo that before
        // going on.
        loginManager.onePass(new QuickLoginTokenListener() {
            @Override
            public void onGetTokenSuccess(String YDToken, String accessCode) {
                LogHelper.e(TAG, "onekey [onePass] Success");
                mLoadingDialog.dismiss();
                btnOnePass.setEnabled(true);
                login(YDToken, accessCode);
            }

            @Override
            public void onGetTokenError(String YDToken, String msg) {
                LogHelper.e(TAG, "onekey [onePass] Failed to get operator token:" + msg);
                mLoadingDialog.dismiss();
                btnOnePass.setEnabled(true);
                if (getActivity() != null) {
                    String text = ResourceUtils.getString(getActivity(), "ne_sh_one_key_token_error");
                    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                    FragmentManager fragmentManager=getActivity().getFragmentManager();
                    // On token failure the user falls back to NeLoginFragment with the same
                    // back-icon setting, and this fragment is dismissed. Nothing happens if it is
                    // already detached.
                    NeLoginFragment.newInstance(false,isShowBack,false,true).showAllowingStateLoss(fragmentManager, "NeLoginFragment");
                    dismissAllowingStateLoss();
                }
            }

            @Override
            public boolean onExtendMsg(JSONObject extendMsg) {
                // Extended messages get the listener's default handling.
                return super.onExtendMsg(extendMsg);
            }
        });
    }

    /**
     * 获取本机号码
     */
    private void getPreMobileNumber(final boolean doOnePass, final boolean showToast) {
        // While a fetch is already running, the call does nothing, so repeated taps do not start a
        // second request.
        if (!loginManager.isPrefetching()) {
            btnOnePass.setEnabled(false);
            mLoadingDialog.show();
            loginManager.getPreMobileNumber(new OneKeyManager.CustomPreMobileListener() {
                @Override
                public void onGetMobileNumberSuccess(String YDToken, String mobileNumber) {
                    // As in the error callback, a detached fragment looks up no text and opens
                    // nothing.
                    if (getActivity() == null) {
                        mLoadingDialog.dismiss();
                        return;
                    }
                    tvMobileNumber.setText(loginManager.getMobileNumber());
                    // The operator may differ from the one seen at creation, so the agreement text
                    // is rebuilt with the new number.
                    setPrivacyAgreement();
                    // One-key login goes on only if the fetched number matches the last one.
                    // Otherwise the user is told the one-key login is invalid and the button is
                    // re-enabled.
                    if (loginManager.isSameMobileAsLast()) {
                        if (doOnePass) {
                            // The dialog stays up and the button stays disabled until the token
                            // callback in onOnePassClick clears them.
                            onOnePassClick();
                        } else {
                            mLoadingDialog.dismiss();
                            btnOnePass.setEnabled(true);
                        }
                    } else {
                        mLoadingDialog.dismiss();
                        String text = ResourceUtils.getString(getActivity(), "ne_sh_one_key_login_invalid");
                        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                        btnOnePass.setEnabled(true);
                    }
                }

                @Override
                public void onGetMobileNumberError(String YDToken, String msg) {
                    mLoadingDialog.dismiss();
                    LogHelper.e("onekey [onGetMobileNumberError] callback error msg is:" + msg);
                    btnOnePass.setEnabled(true);
                    if (getActivity() != null) {
                        if (showToast) {
                            String text = ResourceUtils.getString(getActivity(), "ne_sh_one_key_token_error");
                            Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                        }
                        FragmentManager fragmentManager=getActivity().getFragmentManager();
                        NeLoginFragment.newInstance(false,isShowBack,false,true).showAllowingStateLoss(fragmentManager, "NeLoginFragment");
                        dismissAllowingStateLoss();
                    }
                }
            });
        }
    }

    private void login(String ydToken, String accessCode) {
        JSONObject credential = new JSONObject();

        try {
            // businessId, ydToken and accessCode form the credential, which is passed on as a JSON
            // string.
            credential.put("businessId", OneKeyManager.BUSINESS_ID);
            credential.put("ydToken", ydToken);
            credential.put("accessCode", accessCode);
            LogHelper.e(TAG, "credential prepared");
            // The second argument is an empty string, and the login type marks this as a one-key
            // login.
            BoltrendLoginUtils.getInstance().onLogin(getActivity(), "", credential.toString(), LoginConst.LOGIN_TYPE_ONEKEY);
        } catch (JSONException e) {
            // A failing put skips onLogin, so no login is attempted and the dialog was already
            // dismissed by the caller.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before onCreateView created the dialog;
        // dismissing keeps a pending request's dialog from staying on screen.
        if(mLoadingDialog!=null){
            mLoadingDialog.dismiss();
        }
    }

    /*其他登录方式*/
    private void performMoreLoginClick(){
        // The login-type argument tells MoreLoginFragment which screen opened it; this fragment
        // stays under it.
        MoreLoginFragment moreLoginFragment = MoreLoginFragment.newInstance(LoginUIiType.LOGIN_TYPE_ONEKEY);
        FragmentManager fm = this.getActivity().getFragmentManager();
        moreLoginFragment.showAllowingStateLoss(fm, "MoreLoginFragment");
    }
}
