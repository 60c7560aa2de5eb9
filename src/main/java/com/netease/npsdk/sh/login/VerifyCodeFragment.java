/*
 * A dialog for entering a six-character SMS code sent to a phone number. The factory methods pack
 * the phone number, area code and page flag into a Bundle, and onCreateView reads them back before
 * initView wires up the views. A hidden edit field holds the typed input, and a text watcher
 * copies each character into six display slots, highlights the next empty slot, and calls the
 * phone-SMS login once six characters are present. Resend clears the slots and requests a new
 * code; on success it starts a countdown that greys out the resend button. The countdown is
 * cancelled on dismiss and when the view is destroyed.
 */
package com.netease.npsdk.sh.login;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.npsdk.base.LoginConst;
import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.helper.NPInfoListener;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.customview.NeEditText;
import com.netease.npsdk.usercenter.NPLoginListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.protocol.VerifyCodeProtocol;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;

public class VerifyCodeFragment extends BaseFragment {

    private NeEditText edVerifyCode;
    private TextView btnReSend;
    private TimeCount timer;
    /**
     * tvFlag holds the slot background views and tvCode the per-slot character views; both arrays
     * are indexed 0..MAX-1 and filled in initView.
     */
    private TextView[] tvFlag, tvCode;
    /**
     * MAX sets both the code length that triggers login and the array sizes, but initView binds
     * exactly six view ids by hand, so changing it also needs matching layout ids.
     */
    private static int MAX = 6;
    private boolean fromPswdPage = false;
    private TextView tvTime, tvNoCode;
    /**
     * Countdown length in seconds; init turns it into 60 * 1000 = 60000 ms with 1000 ms ticks.
     */
    private int mTime = 60;
    private long lastClickTime = 0;
    /**
     * mCode first holds the area code from the arguments and is then replaced by the typed text on
     * every edit.
     */
    private String mMobileNumber, mCode;

    /**
     * Stores no "fromPswdPage" key, so onCreateView's getBoolean reads false and the phone_pass
     * click opens a new NePhoneLoginFragment.
     */
    public static VerifyCodeFragment newInstance(int type, String areaCode, String moblieNumber) {
        VerifyCodeFragment verifyCodeFragment = new VerifyCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("oType", type);
        bundle.putString("code", areaCode);
        bundle.putString("moblie", moblieNumber);
        verifyCodeFragment.setArguments(bundle);
        return verifyCodeFragment;
    }

    /**
     * Same arguments plus fromPswdPage, which decides whether the phone_pass click dismisses this
     * dialog or opens a phone login fragment.
     */
    public static VerifyCodeFragment newInstance(int type, String areaCode, String moblieNumber, boolean fromPswdPage) {
        VerifyCodeFragment verifyCodeFragment = new VerifyCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("oType", type);
        bundle.putString("code", areaCode);
        bundle.putString("moblie", moblieNumber);
        bundle.putBoolean("fromPswdPage", fromPswdPage);
        verifyCodeFragment.setArguments(bundle);
        return verifyCodeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_verify_code_fragment"), container);
        getDialog().setCanceledOnTouchOutside(false);

        // These keys must match the spelling used in newInstance, including "moblie".
        mMobileNumber = getArguments().getString("moblie");
        fromPswdPage = getArguments().getBoolean("fromPswdPage");
        mCode = getArguments().getString("code");
        initView(view);
        return view;
    }

    private void init() {
        // Cancelling the old timer first keeps two countdowns from writing to the same views after
        // a second successful resend.
        if (timer != null) {
            timer.cancel();
        }
        timer = new TimeCount(mTime * 1000, 1000);
        //调用start方法开始计时
        timer.start();
    }

    private void initView(View view) {
        ImageView imBack = view.findViewById(ResourceUtils.getResourceId(getActivity(), "im_back"));
        imBack.setOnClickListener(this);
        ImageView imClose = view.findViewById(ResourceUtils.getResourceId(getActivity(), "close"));
        imClose.setOnClickListener(this);

        TextView tvMobile = view.findViewById(ResourceUtils.getResourceId(getActivity(), "show_mobile"));
        String account = mMobileNumber;
        // Only the segment after the first "-" is shown, so "86-123456" displays "123456"; a value
        // with two dashes, such as "a-b-c", shows just "b".
        if (!TextUtils.isEmpty(mMobileNumber)) {
            if (mMobileNumber.contains("-")) {
                account = mMobileNumber.split("-")[1];
            }
        }
        tvMobile.setText(ResourceUtils.getString(getActivity(), "verify_code_fragment_send_to") + account);

        tvTime = view.findViewById(ResourceUtils.getResourceId(getActivity(), "time"));
        tvTime.setOnClickListener(this);
        btnReSend = view.findViewById(ResourceUtils.getResourceId(getActivity(), "re_send"));

        btnReSend.setOnClickListener(this);
        tvNoCode = view.findViewById(ResourceUtils.getResourceId(getActivity(), "no_code"));
        tvNoCode.setOnClickListener(this);
        tvFlag = new TextView[MAX];
        tvCode = new TextView[MAX];
        tvFlag[0] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv0"));
        tvFlag[1] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv1"));
        tvFlag[2] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv2"));
        tvFlag[3] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv3"));
        tvFlag[4] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv4"));
        tvFlag[5] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv5"));
        for (int i = 0; i < MAX; i++) {
            tvFlag[i].setTag(1);
        }

        tvCode[0] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv_code_0"));
        tvCode[1] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv_code_1"));
        tvCode[2] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv_code_2"));
        tvCode[3] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv_code_3"));
        tvCode[4] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv_code_4"));
        tvCode[5] = view.findViewById(ResourceUtils.getResourceId(getActivity(), "tv_code_5"));

        // The edit field takes the real input with its cursor hidden, while the six tvCode views
        // show the digits.
        edVerifyCode = view.findViewById(ResourceUtils.getResourceId(getActivity(), "ed_code"));
        setEditTextListener();
        edVerifyCode.setCursorVisible(false);

        LinearLayout ll = view.findViewById(ResourceUtils.getResourceId(getActivity(), "phone_pass"));
        ll.setOnClickListener(this);
    }

    private void setEditTextListener() {
        edVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mCode = edVerifyCode.getText().toString();
                // Login fires on every edit that leaves six or more characters, with the code
                // itself used in place of a password.
                if (mCode.length() >= MAX) {
                    // 调用登录接口，不需要密码
                    BoltrendLoginUtils.getInstance().onLogin(getActivity(), mMobileNumber, mCode, LoginConst.LOGIN_TYPE_PHONE_SMS);
                }

                int i;
                // Fills slot i with character i and hides the unused slots; the flag highlighting
                // set in this loop is recomputed by the loops below.
                for (i = 0; i < MAX; i++) {
                    if (i < mCode.length()) {
                        tvCode[i].setVisibility(View.VISIBLE);
                        tvCode[i].setText(String.valueOf(mCode.charAt(i)));
                        if (i + 1 < MAX) {
                            tvFlag[i + 1].setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_verify_code_p"));
                        }
                    } else {
                        tvCode[i].setVisibility(View.INVISIBLE);
                        tvCode[i].setText("");
                    }
                }
                // index ends as the filled-slot count minus one, so index + 1 is the next empty
                // slot: "123" gives index 2 and highlights slot 3, empty text gives -1 and
                // highlights slot 0, and six characters give 5, so no slot is highlighted.
                int index = -1;
                for (i = 0; i < MAX; i++) {
                    if (!TextUtils.isEmpty(tvCode[i].getText().toString()))
                        index++;
                }
                for (i = 0; i < MAX; i++) {
                    if (i == index + 1) {
                        tvFlag[i].setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_verify_code_p"));
                    } else {
                        tvFlag[i].setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_verify_code_n"));
                    }
                }

            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onNoDoubleClick(View view) {
        int viewId = view.getId();
        long currentTime = System.currentTimeMillis();
        if (ResourceUtils.getResourceId(getActivity(), "im_back") == viewId) {
            dismissAllowingStateLoss();
        } else if (ResourceUtils.getResourceId(getActivity(), "close") == viewId) {
            // The login listener is told the UI closed only while the login flag is false.
            if (!IUtils.getLoginFlag()) {
                NPLoginListener npLoginListener = NPUserCenter.instance().getLoginListener();
                npLoginListener.loginUiClose();
            }
            close();
        } else if (ResourceUtils.getResourceId(getActivity(), "no_code") == viewId) {
            Intent intent = new Intent(getActivity(), NeWebViewActivity.class);
            // These global flags are set before the help page is opened in NeWebViewActivity.
            NPConst.IS_USER_CENTER = true;
            NPConst.IS_EMAIL_LOGIN = false;
            intent.putExtra("url", NPConst.USER_HELP);
            startActivityForResult(intent, 0);
        } else if (ResourceUtils.getResourceId(getActivity(), "re_send") == viewId) {
            int MIN_CLICK_DELAY_TIME = 1000;
            // Clicks less than 1000 ms after the previous one are ignored, and lastClickTime is
            // updated either way, so a quick series keeps extending the lockout: clicks at 0, 800
            // and 1600 ms run only the first.
            if ((currentTime - lastClickTime) > MIN_CLICK_DELAY_TIME) {
                for (int j = 0; j < MAX; j++) {
                    tvCode[j].setVisibility(View.INVISIBLE);
                    tvCode[j].setText("");
                    tvFlag[j].setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_verify_code_n"));
                }
                // Clearing the field also fires the text watcher, which resets mCode to "" and
                // highlights slot 0.
                edVerifyCode.setText("");

                VerifyCodeProtocol.instance().getVerifyCode(getActivity(), 1, mMobileNumber, new NPInfoListener() {
                    @Override
                    public void onCallBack(int code, String info) {
                        // The dialog may have been closed before the reply came.
                        if (getActivity() == null) {
                            return;
                        }
                        // Only code 0 restarts the countdown and relabels the button; code 10 and
                        // every other code just show the returned info as a toast.
                        if (code == 0) {
                            Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_captcha_sent"), Toast.LENGTH_SHORT).show();
                            btnReSend.setText(ResourceUtils.getString(getActivity(), "verify_code_fragment_resend"));
                            btnReSend.setBackgroundResource(0);
                            init();
                        } else if (code == 10) {
                            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            lastClickTime = currentTime;
        } else if (ResourceUtils.getResourceId(getActivity(), "phone_pass") == viewId) {
            // From the password page this dialog is simply dismissed; otherwise a phone login
            // fragment is shown on top of it.
            if (fromPswdPage) {
                dismissAllowingStateLoss();
            } else {
                FragmentManager fm = getActivity().getFragmentManager();
                NePhoneLoginFragment.newInstance(1, true, mMobileNumber, true)
                        .showAllowingStateLoss(fm, "NePhoneLoginFragment");
            }

        }
    }

    /**
     * An inner countdown tied to this fragment instance, so its callbacks write directly to
     * btnReSend and tvTime.
     */
    class TimeCount extends CountDownTimer {

        TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Each tick disables resend and shows the remaining seconds in grey.
            btnReSend.setClickable(false);
            btnReSend.setTextColor(Color.parseColor("#CCCCCC"));

            tvTime.setVisibility(View.VISIBLE);
            tvTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2pixel(11));
            tvTime.setTextColor(Color.parseColor("#CCCCCC"));
            // Integer division truncates, so 59500 ms left shows "59s".
            tvTime.setText(millisUntilFinished / 1000 + "s");

        }

        @Override
        public void onFinish() {//计时完毕时触发
            // Resend is re-enabled and the seconds label hidden only when the fragment is visible;
            // otherwise the button stays unclickable until the next countdown.
            if (VerifyCodeFragment.this.isVisible()) {
                btnReSend.setClickable(true);
                btnReSend.setTextColor(Color.parseColor("#E82B3A"));
                tvTime.setVisibility(View.INVISIBLE);
            }
        }
    }
}
