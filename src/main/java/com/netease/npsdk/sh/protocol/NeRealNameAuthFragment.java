/*
 * Collects a real name, ID card number and phone number in a non-cancellable dialog, submits them
 * for real-name verification, and routes the outcome to the next screen. Each input field has a
 * watcher, a focus listener and a clear icon; the three watchers strip spaces and keep the submit
 * button enabled only when all three fields are filled. Clicks go to onNoDoubleClick, which either
 * submits the form on a NetworkIO thread or handles closing, which in the non-pay case can start a
 * heartbeat query. Both the verification result and the heartbeat status come back as Message
 * codes on mHandler, which decides which fragment to show and whether this dialog stays open.
 * Arguments must carry a "pay" boolean, and that value is also written to the static
 * HeartbeatConfig.isPay.
 */
package com.netease.npsdk.sh.protocol;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.base.NPExecutor;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.InCaisCommon;
import com.netease.npsdk.sh.heartbeat.NeUserCaisLimitFragment;
import com.netease.npsdk.sh.heartbeat.NeUserCaisTimePeriod;
import com.netease.npsdk.sh.heartbeat.NeUserInCais;
import com.netease.npsdk.sh.heartbeat.NoRealNameLoginLimitFragment;
import com.netease.npsdk.sh.heartbeat.bean.HeartBean;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.tool.HttpUtils;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment whose only outward effects are the fragments it adds, the static HeartbeatConfig
 * flags it reads or writes, and the pay-failure callback.
 */
public class NeRealNameAuthFragment extends BaseFragment {

    private RelativeLayout imClose;
    private EditText edName; // 实名姓名
    private ImageView imNameClean; // 清除实名姓名
    private EditText edNumber; // 实名身份证号
    private ImageView imNumberClean; // 清除实名身份证号
    private EditText edPhone; // 手机号码
    private ImageView imPhoneClean; // 清除手机号码
    private TextView tvErrorMsg; // 错误提示信息
    private RelativeLayout rlName; // 实名姓名
    private RelativeLayout rlNumber; // 实名身份证号
    private RelativeLayout rlPhone; // 手机号码
    private Button btnUpload; // 下一步
    /**
     * Handler codes for the submit request: 1 means accepted with data, 2 means no usable response
     * or unparsable JSON, and 3 means the server sent a non-200 status with a message. They share
     * the msg.what space with heartbeat status codes, so they must not clash with any
     * HeartbeatConfig constant handled in the switch.
     */
    private final int REAL_AUTH_SUCCESS = 1;
    private final int REAL_AUTH_FAIL = 2;
    private final int REAL_FAIL = 3;
    /**
     * Written on the network thread just before REAL_AUTH_SUCCESS is posted, and read on the
     * handler thread when that message is handled. optInt gives 0 when "isAdult" is absent.
     */
    private int mAdult; // 后台返回的 isAdult
    /**
     * Heartbeat statuses for which HeartbeatUtils.isNoHandleHeartStatus returns true are rewritten
     * to -200, so the handler shows a login-failure toast instead of ignoring them.
     */
    private static final int LOGIN_FAIL = -200; // 无须处理的心跳状态
    /**
     * True when this dialog was opened during payment; closing then reports a payment failure
     * instead of running the heartbeat flow.
     */
    private boolean isPay; // 是否支付
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_real_name_auth_fragment"), container);
        // Together with the key listener below, this stops the dialog from being dismissed by an
        // outside tap or the back key. The close button and the handler are the only ways out.
        getDialog().setCanceledOnTouchOutside(false);
        // 返回键的监听，监听后点击返回键不会触发弹窗消失
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key before the dialog handles it. Any other key
                // returns false and is handled normally.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        // getArguments() must not be null, so the caller has to set a Bundle. A missing "pay" key
        // reads as false, which selects the heartbeat close path.
        isPay = getArguments().getBoolean("pay");
        // Publishes the flag into static state outside this fragment, so it stays set after this
        // dialog is gone.
        HeartbeatConfig.isPay = isPay;
        getDialog().setCanceledOnTouchOutside(false);
        initView(view); // 初始化控件
        return view;
    }
    /**
     * Looks up every view by resource name through ResourceUtils and wires listeners. The fragment
     * itself is the click listener for the close, submit and clear views.
     */
    private void initView(View view) {
        imClose = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "close"));
        imClose.setOnClickListener(this);
        edName = (EditText) view.findViewById(ResourceUtils.getResourceId(getActivity(), "ed_real_name"));
        imNameClean = (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "real_name_clean"));
        imNameClean.setOnClickListener(this);
        edNumber = (EditText) view.findViewById(ResourceUtils.getResourceId(getActivity(), "ed_real_number"));
        imNumberClean = (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "real_number_clean"));
        imNumberClean.setOnClickListener(this);
        edPhone = (EditText) view.findViewById(ResourceUtils.getResourceId(getActivity(), "ed_real_phone"));
        imPhoneClean = (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "real_phone_clean"));
        imPhoneClean.setOnClickListener(this);
        rlName = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "real_name"));
        rlNumber = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "real_number"));
        rlPhone = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "real_phone"));
        tvErrorMsg = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "error_msg"));
        btnUpload = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), "upload"));
        btnUpload.setOnClickListener(this);

        // The name, phone and ID watchers follow one pattern: strip spaces, show the field's clear
        // icon and reset the error text when non-empty, then recompute the submit button state
        // from all three fields.
        edName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Calling setText inside onTextChanged re-enters this watcher with the stripped
                // text. That nested pass finds no space, so it stops after one level. Example:
                // typing "Li Ming" becomes "LiMing" with the cursor moved to the end, even if the
                // space was typed in the middle.
                if (s.toString().contains(" ")) {// 检测输入的内容中是否包含空格
                    String str = s.toString().replace(" ", "");
                    edName.setText(str);// 去除空格
                    edName.setSelection(str.length());
                }

                // Reads the EditText rather than s, so the checks see the text after any space
                // stripping.
                if (!TextUtils.isEmpty(edName.getText())) {
                    imNameClean.setVisibility(View.VISIBLE);
                    tvErrorMsg.setText("");
                } else {
                    imNameClean.setVisibility(View.INVISIBLE);
                }
                // The button is enabled only when all three fields are non-empty. The same check
                // runs in every watcher, so the state is right whichever field changed. No format
                // or length check is done here; the server decides validity.
                if (!TextUtils.isEmpty(edName.getText()) && !TextUtils.isEmpty(edNumber.getText())
                        && !TextUtils.isEmpty(edPhone.getText())) {
                    btnUpload.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_next_step"));
                    btnUpload.setEnabled(true);
                } else {
                    btnUpload.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_next_step_default"));
                    btnUpload.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Phone watcher, identical to the name watcher apart from the field and clear icon it
        // touches.
        edPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (s.toString().contains(" ")) {// 检测输入的内容中是否包含空格
                    String str = s.toString().replace(" ", "");
                    edPhone.setText(str);// 去除空格
                    edPhone.setSelection(str.length());
                }

                if (!TextUtils.isEmpty(edPhone.getText())) {
                    imPhoneClean.setVisibility(View.VISIBLE);
                    tvErrorMsg.setText("");
                } else {
                    imPhoneClean.setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(edName.getText()) && !TextUtils.isEmpty(edNumber.getText())
                        && !TextUtils.isEmpty(edPhone.getText())) {
                    btnUpload.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_next_step"));
                    btnUpload.setEnabled(true);
                } else {
                    btnUpload.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_next_step_default"));
                    btnUpload.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // ID number watcher, identical to the name watcher apart from the field and clear icon it
        // touches.
        edNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                if (s.toString().contains(" ")) {// 检测输入的内容中是否包含空格
                    String str = s.toString().replace(" ", "");
                    edNumber.setText(str);// 去除空格
                    edNumber.setSelection(str.length());
                }
                if (!TextUtils.isEmpty(edNumber.getText())) {
                    imNumberClean.setVisibility(View.VISIBLE);
                    tvErrorMsg.setText("");
                } else {
                    imNumberClean.setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(edName.getText()) && !TextUtils.isEmpty(edNumber.getText())
                        && !TextUtils.isEmpty(edPhone.getText())) {
                    btnUpload.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_next_step"));
                    btnUpload.setEnabled(true);
                } else {
                    btnUpload.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_next_step_default"));
                    btnUpload.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // On gaining focus, each field highlights its own frame, resets the other two frames, and
        // shows only its own clear icon, and only if the field has text. Losing focus does
        // nothing, because the field that gains focus repaints all three.
        edName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    rlName.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_phone_number_input_pre"));
                    rlNumber.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_phone_number_input"));
                    rlPhone.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_phone_number_input"));
                    imNumberClean.setVisibility(View.INVISIBLE);
                    imPhoneClean.setVisibility(View.INVISIBLE);
                    if (!TextUtils.isEmpty(edName.getText())) {
                        imNameClean.setVisibility(View.VISIBLE);
                    } else {
                        imNameClean.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        edNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    rlName.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_phone_number_input"));
                    rlNumber.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_phone_number_input_pre"));
                    rlPhone.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_phone_number_input"));
                    imNameClean.setVisibility(View.INVISIBLE);
                    imPhoneClean.setVisibility(View.INVISIBLE);
                    if (!TextUtils.isEmpty(edNumber.getText())) {
                        imNumberClean.setVisibility(View.VISIBLE);
                    } else {
                        imNumberClean.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        edPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    rlName.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_phone_number_input"));
                    rlNumber.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_phone_number_input"));
                    rlPhone.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_phone_number_input_pre"));
                    imNumberClean.setVisibility(View.INVISIBLE);
                    imNameClean.setVisibility(View.INVISIBLE);
                    if (!TextUtils.isEmpty(edPhone.getText())) {
                        imPhoneClean.setVisibility(View.VISIBLE);
                    } else {
                        imPhoneClean.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }
    /**
     * Branches on the clicked view's resource id: close, submit, or one of the three clear icons.
     */
    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if (id == ResourceUtils.getResourceId(getActivity(), "close")) {// 点击关闭按钮：
            // The non-pay close path has three outcomes, tried in order: a pending
            // HeartbeatConfig.isClick flag, the no-real-name limit screen, or a heartbeat query.
            if(!isPay) {
                // The flag is consumed, being reset to false before dismissing, so only one close
                // click takes this shortcut.
                if (HeartbeatConfig.isClick){
                    HeartbeatConfig.isClick = false;
                    dismissAllowingStateLoss();
                } else if (InCaisCommon.hasNoRealNameUser(getActivity()) && !InCaisCommon.isRecordNoRealNameUser(getActivity(), String.valueOf(UserInfo.getUserId()))){
                    NoRealNameLoginLimitFragment noRealNameLoginLimitFragment = new NoRealNameLoginLimitFragment();
                    noRealNameLoginLimitFragment.showAllowingStateLoss(getActivity().getFragmentManager(),
                            NoRealNameLoginLimitFragment.class.getName());
                } else{
                    // The current user id is recorded before the query, so for the same user a
                    // later close does not take the branch above.
                    InCaisCommon.recordNoRealNameUser(getActivity(), String.valueOf(UserInfo.getUserId()));
                    // The heartbeat callback does no UI work itself. It forwards the status as
                    // msg.what through mHandler, and the switch there picks the next screen.
                    HeartbeatUtils.queryHeart(new HeartbeatUtils.HeartbeatCallBack() {
                        @Override
                        public void onResult(HeartBean heartBean) {
                            Message msg = mHandler.obtainMessage();
                            // 状态码
                            int statusCode = heartBean.getStatus();
                            if (HeartbeatUtils.isNoHandleHeartStatus(statusCode)) {
                                // 无须处理 发送登录失败
                                statusCode = LOGIN_FAIL;
                            }
                            msg.what = statusCode;
                            mHandler.sendMessage(msg);
                        }
                    });
                }
            } else {
                // On the pay path the dialog closes and the payment listener receives code 3 with
                // "pay failed". No heartbeat query is made.
                close();
                NPSDKHelper.payListener.payFail(3, "pay failed");
            }
        } else if (id == ResourceUtils.getResourceId(getActivity(), "upload")) {// 点击下一步
            // The request runs on the NetworkIO executor. Every outcome is posted to mHandler as a
            // message code, so no UI is touched on this thread.
            NPExecutor.NetworkIO.execute(new Runnable() {
                @Override
                public void run() {
                    String baseUrl = NPConst.BASE_URL + "/bs/account/post";

                    JSONObject object = new JSONObject();
                    try {
                        object.put("realName", edName.getText().toString());
                        object.put("idCard", edNumber.getText().toString());
                        object.put("mobile", edPhone.getText().toString());
                        // The combined URL is the base URL plus "/bs/account/post", and
                        // "/user/realNameCheck" is passed as a separate argument, with the three
                        // fields sent as a JSON string.
                        String resp = HttpUtils.postRequestNP(baseUrl, "/user/realNameCheck", object.toString());
                        // A null or empty response is treated as a network failure, and the
                        // handler shows the network-error toast.
                        if (!TextUtils.isEmpty(resp)) {
                            JSONObject respObj = new JSONObject(resp);
                            int status = respObj.optInt("status");
                            if (status == 200) {//提交成功
                                JSONObject data = respObj.optJSONObject("data");
                                // On status 200, a success message is posted only when a "data"
                                // object is present. Without it, no message is sent and the dialog
                                // is left unchanged.
                                if (data != null) {
                                    mAdult = data.optInt("isAdult");
                                    mHandler.sendEmptyMessage(REAL_AUTH_SUCCESS);
                                }
                            } else {
                                // For any other status, the server's "message" string goes in
                                // msg.obj. optString yields "" when the key is absent, so the
                                // handler may show an empty toast and clear the error line.
                                Message msg = mHandler.obtainMessage();
                                msg.what = REAL_FAIL;
                                msg.obj = respObj.optString("message");
                                mHandler.sendMessage(msg);
                            }
                        } else {
                            mHandler.sendEmptyMessage(REAL_AUTH_FAIL);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(REAL_AUTH_FAIL);
                    }
                }
            });
        } else if (id == ResourceUtils.getResourceId(getActivity(), "real_name_clean")) {// 清除实名认证姓名
            // setText("") also triggers the watcher, which disables the submit button because a
            // required field is now empty.
            edName.setText("");
            imNameClean.setVisibility(View.INVISIBLE);
        } else if (id == ResourceUtils.getResourceId(getActivity(), "real_number_clean")) {// 清除实名认证的身份证号码
            edNumber.setText("");
            imNumberClean.setVisibility(View.INVISIBLE);
        } else if (id == ResourceUtils.getResourceId(getActivity(), "real_phone_clean")) {// 清除手机号码
            edPhone.setText("");
            imPhoneClean.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Single dispatch point on the thread that created this fragment, since Handler() binds to
     * that thread's Looper. It handles both the submit codes (1 to 3) and heartbeat status codes,
     * including -1 and the remapped LOGIN_FAIL.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message arriving after the fragment has detached from its activity is dropped.
            if (getActivity() != null) {
                // A transaction is begun for every message, but only the branches that add a
                // fragment commit it. commitAllowingStateLoss lets it commit even after the
                // activity has saved state.
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                switch (msg.what) {
                    case REAL_AUTH_FAIL: // 实名认证提交信息失败
                        Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_network_error"), Toast.LENGTH_SHORT).show();
                        break;
                    // The entered values and the server's isAdult flag are passed as arguments to
                    // the confirmation fragment. This dialog stays open underneath it.
                    case REAL_AUTH_SUCCESS: // 实名认证提交信息成功
                        NeRealNameAuthSureFragment neRealNameAuthSureFragment = new NeRealNameAuthSureFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("name", edName.getText().toString());
                        bundle.putString("number", edNumber.getText().toString());
                        bundle.putString("phone", edPhone.getText().toString());
                        bundle.putInt("adult", mAdult);
                        neRealNameAuthSureFragment.setArguments(bundle);
                        ft.add(neRealNameAuthSureFragment, "NeRealNameAuthSureFragment");
                        ft.commitAllowingStateLoss();
                        break;
                    // The server message is shown twice: as a toast and in the inline error line.
                    // A watcher later clears the line when any field is edited.
                    case REAL_FAIL: // 后台返回失败信息
                        String errorMsg = (String) msg.obj;
                        Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_SHORT).show();
                        tvErrorMsg.setText(errorMsg);
                        break;
                    // Heartbeat success closes this dialog and opens the limit fragment.
                    case HeartbeatConfig.HEART_CODE_SUCCESS:
                        dismissAllowingStateLoss();
                        NeUserCaisLimitFragment neUserCaisLimitFragment = new NeUserCaisLimitFragment();
                        ft.add(neUserCaisLimitFragment, "NeUserCaisLimitFragment");
                        ft.commitAllowingStateLoss();
                        break;
                    // Uses UserInfo verified == 1 and adult == 0 to choose between the no-complete
                    // screen and NeUserInCais. This dialog is not dismissed in this case.
                    case HeartbeatConfig.HEART_CODE_ERR_TICKET:
                        if (UserInfo.getVerified() == 1 && UserInfo.getAdult() == 0) {
                            NeRealNameAuthNoCompleteFragment neRealNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                            ft.add(neRealNameAuthNoCompleteFragment, "NeRealNameAuthNoCompleteFragment");
                            ft.commitAllowingStateLoss();
                        } else {
                            NeUserInCais neUserInCais = new NeUserInCais();
                            ft.add(neUserInCais, "NeUserInCais");
                            ft.commitAllowingStateLoss();
                        }
                        break;
                    // These statuses hand control to the shared success handling, which closes
                    // this dialog with the other open screens.
                    case HeartbeatConfig.HEART_REQ_ERROR:
                    case HeartbeatConfig.HEART_CODE_IGNORE_CAIS:
                    case HeartbeatConfig.HEART_CODE_ADULT:
                        InCaisCommon.onHeartCodeSuccess(getActivity());
                        break;
                    // The same UserInfo check as HEART_CODE_ERR_TICKET, with the two screens
                    // swapped: verified minors get NeUserInCais here. This dialog is then
                    // dismissed.
                    case HeartbeatConfig.HEART_CODE_IN_CAIS:
                        if (UserInfo.getVerified() == 1 && UserInfo.getAdult() == 0) {
                            NeUserInCais neUserInCais = new NeUserInCais();
                            ft.add(neUserInCais, "NeUserInCais");
                            ft.commitAllowingStateLoss();
                        } else {
                            NeRealNameAuthNoCompleteFragment neRealNameAuthNoCompleteFragment = new NeRealNameAuthNoCompleteFragment();
                            ft.add(neRealNameAuthNoCompleteFragment, "NeRealNameAuthNoCompleteFragment");
                            ft.commitAllowingStateLoss();
                        }
                        dismissAllowingStateLoss();
                        break;
                    // Heartbeat status -1 gets the same network-error toast as a failed submit.
                    // The dialog stays open so the user can retry.
                    case -1:
                        Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_network_error"), Toast.LENGTH_SHORT).show();
                        break;
                    // Reached only through the remapping in the heartbeat callback, for statuses
                    // that isNoHandleHeartStatus flags.
                    case LOGIN_FAIL:
                        Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_login_fail_text"), Toast.LENGTH_SHORT).show();
                        break;
                    // A login outside the permitted time window shows the time-period fragment and
                    // closes this dialog.
                    case HeartbeatConfig.HEART_CODE_NOT_ALLOWED_LOGIN_IN_TIME:
                        NeUserCaisTimePeriod neUserCaisTimePeriod = new NeUserCaisTimePeriod();
                        ft.add(neUserCaisTimePeriod, "neUserCaisTimePeriod");
                        ft.commitAllowingStateLoss();
                        dismissAllowingStateLoss();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Removing all pending callbacks and messages drops any submit or heartbeat result still
     * queued when the fragment is destroyed. A result posted later still reaches handleMessage,
     * where the getActivity() check filters it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
