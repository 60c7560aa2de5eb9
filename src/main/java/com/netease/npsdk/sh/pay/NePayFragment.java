/*
 * Shows a payment-method picker dialog, starts the chosen payment and reports its result to the
 * NPPayCenter listener. onCreateView registers a broadcast receiver, captures the pay listener,
 * builds the static NPDrateNor listener, and then lays out one row per pay type, with the user's
 * last-used type first. Tapping a row changes mPayType. OK saves that type for the current user
 * and dispatches it: types 2 and 5 go through NPPayInterface, 1001 opens NeDrateNorActivity, and
 * 1002 and 1003 call NPDrateNor directly. The flags isOk, isAliPay and isHaveWxCode, which the
 * receiver sets, let onResume treat a return from WeChat with no result signal as a cancel.
 * NPConst.IS_SHOW_FLOAT and the float view are hidden while the dialog is open and restored
 * whenever a result is reported.
 */
package com.netease.npsdk.sh.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.base.OrderInfo;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.pay.NPPayCenter;
import com.netease.npsdk.pay.NPPayInterface;
import com.netease.npsdk.pay.NPPayListener;
import com.netease.npsdk.pay.channel.WXfg;
import com.netease.npsdk.pay.dratenor.NPDrateNor;
import com.netease.npsdk.pay.dratenor.NPDrateNorListener;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.bean.PayType;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;
import com.dratenor.sdk.models.Payment;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 新支付页面
 */
public class NePayFragment extends BaseFragment {
    /**
     * Holds one row for each entry of mList, in the same order.
     */
    private LinearLayout llPayChannel;
    private TextView tvPayAmount;
    private ImageView ivGameIcon;
    private TextView tvGameName;
    private TextView tvProductName;
    private RelativeLayout rlPayLoading;
    private TextView tvCancle;
    private Button btnOk;
    /**
     * One check icon for each row, indexed like mList, so a row's tag also indexes this array.
     */
    private ImageView imRight[];

    /**
     * The pay types in display order, with the saved type moved to index 0.
     */
    private List<PayType> mList = new ArrayList<>();

    private Drawable appIcon;
    private String appName;

    /**
     * True for types 2, 1001 and 1003, so that onResume does not report a cancel when the app
     * comes back from them.
     */
    private boolean isAliPay = false;
    /**
     * Set when OK starts a payment; onResume only runs its cancel check while this is true.
     */
    private boolean isOk = false;
    /**
     * Counts resumes; it is reset on view creation and when the cancel path fires.
     */
    private int isResume = 0;

    /**
     * The caller's listener from NPPayCenter; every final outcome shown here (success, cancel code
     * 2, failure code 3) ends there.
     */
    private NPPayListener payListener;
    private static NPDrateNorListener s2pListener;

    /**
     * The selected pay type; it starts as the type of the first row and changes on each row tap.
     */
    private int mPayType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The float view stays hidden while the dialog is open; each closing path sets this back
        // to true.
        NPConst.IS_SHOW_FLOAT = false;
        isResume = 0;
        // Touches outside are ignored, so the dialog closes only through the keys and results
        // handled below.
        getDialog().setCanceledOnTouchOutside(false);
        //处理返回键
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                LogHelper.log("+++++++++++++A");
                // Back reports code 2 with "pay canceled." and closes; because the handler returns
                // true for every key, all other keys are consumed and do nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    LogHelper.log("+++++++++++++B");
                    NPConst.IS_SHOW_FLOAT = true;
                    NPSDKHelper.showFloatView(getActivity());
                    payListener.payFail(2, "pay canceled.");
                    close();
                }
                return true;
            }
        });

        // The last three actions carry the middle appid, so only broadcasts tagged for this app
        // match them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("WX_HOME");
        filter.addAction("close_wx_pay_" + IUtils.getMiddleAppid());
        filter.addAction("InCais" + IUtils.getMiddleAppid());
        filter.addAction("OutTime" + IUtils.getMiddleAppid());
        // Registered here and unregistered in onDestroy.
        getActivity().registerReceiver(broadcast, filter);

        View rootView = inflater.inflate(ResourceUtils.getLayoutId(getActivity(),
                "ne_sh_pay_fragment"), container);
        // Captured before the listeners below are built, because all their result paths call it.
        payListener = NPPayCenter.instance().getPayListener();
        // Kept in a static field so NeDrateNorActivity can reach it through getNPS2PListener.
        // Each new view replaces it, so it targets the most recently created fragment.
        s2pListener = new NPDrateNorListener() {
            @Override
            public void onSuccess(int code, final String msg) {
                LogHelper.log("NPDrateNor Success: code = " + code + " msg = " + msg);

                dissPayLoading();
                NPConst.IS_SHOW_FLOAT = true;
                // For NPDrateNor the success message is treated as the order id.
                mOrderId = msg;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NPSDKHelper.showFloatView(getActivity());
                        close();
                        LogHelper.log("NePayFragment paySuccess.NPDrateNorListener orderId = " + mOrderId);
                        payListener.paySuccess(mOrderId);
                    }
                });
            }

            @Override
            public void onFail(int code, final String msg) {
                LogHelper.log("NPDrateNor Fail: code = " + code + " msg = " + msg);

                // Failures with codes other than 3 only hide the loading view, which leaves the
                // dialog open so the user can pick again; code 3 closes it and reports the
                // failure.
                NPConst.IS_SHOW_FLOAT = false;
                dissPayLoading();
                if (code == 3) {
                    final int errcode = code;
                    NPConst.IS_SHOW_FLOAT = true;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NPSDKHelper.showFloatView(getActivity());
                            payListener.payFail(errcode, msg);
                            close();
                        }
                    });
                }
            }
        };
        initView(rootView);
        return rootView;
    }

    private void initView(View view) {
        llPayChannel = (LinearLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "sdk_pay_button"));
        tvPayAmount = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "pay_amount"));
        ivGameIcon = (ImageView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "game_icon"));
        tvGameName = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "game_name"));
        tvProductName = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "product_name"));
        rlPayLoading = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "pay_loading"));
        tvCancle = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "cancle"));
        btnOk = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), "ok"));

        btnOk.setOnClickListener(this);
        tvCancle.setOnClickListener(this);
        // str is only logged; the amount on screen comes from the BigDecimal below.
        String str = String.format(Locale.CHINA, "%.2f", OrderInfo.getTotalFee() / 100f);
        LogHelper.log("amount++++++++" + OrderInfo.getTotalFee());
        LogHelper.log("amount+++str+++++" + str);
        LogHelper.log("product_name+++str+++++" + OrderInfo.getProductName());
        BigDecimal fee = new BigDecimal(OrderInfo.getTotalFee());
        BigDecimal hundred = new BigDecimal(100);

        // The fee is divided by 100 and cut to two decimals, e.g. 1999 → 19.99 and 5 → 0.05.
        // Dividing an integer by 100 always has an exact result, so divide() without a scale does
        // not throw here.
        BigDecimal amount = fee.divide(hundred).setScale(2, BigDecimal.ROUND_DOWN);
        tvPayAmount.setText(amount.toString());
        tvProductName.setText(OrderInfo.getProductName());

        getAppInfo();

        ivGameIcon.setBackground(appIcon);
        tvGameName.setText(appName);

        // sort pay
        SharedPreferences sppay = getActivity().getSharedPreferences("payType", Context.MODE_PRIVATE);
        // 设置默认是-1
        int savedType = sppay.getInt(String.valueOf(UserInfo.getUserId()), -1);

        List<PayType> list = new ArrayList<>();
        PayType savedPayType = new PayType();
        // -100 marks that no saved type was found. Example: types [2, 5, 1001] with saved type 5
        // become [5, 2, 1001], and the others keep their order.
        savedPayType.setType(-100);
        for (PayType type : LoginInfo.mListPayTypes) {
            if (type.getType() != savedType) {
                list.add(type);
            } else {
                // If the saved type appears more than once, only the last match is kept and the
                // earlier ones are left out of the list.
                savedPayType = type;
            }
        }
        if (savedPayType.getType() != -100) {
            list.add(0, savedPayType);
        }

        mList = list;

        final int size = mList.size();
        int row = (size - 1) / 2 + 1;

        // Sized to the list, so an empty type list creates no rows and mPayType stays at its
        // previous value.
        imRight = new ImageView[size];
        for (int i = 0; i < size; i++) {
            RelativeLayout rl = new RelativeLayout(getActivity());
            // The tag holds the row's index, which the click handler reads back.
            rl.setTag(i);
            rl.setGravity(Gravity.CENTER_VERTICAL);
            rl.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_pay_button"));
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip2pixel(39));
            rlp.setMargins(dip2pixel(14), dip2pixel(6), dip2pixel(14), 0);
            TextView tv = new TextView(getActivity());
            tv.setShadowLayer(2, 0, 2, Color.parseColor("#FFECECEC"));
            // This full-size TextView gets a shadow but no text; the label goes in tv_name below.
            rl.addView(tv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            llPayChannel.addView(rl, rlp);
            LinearLayout ll_left = new LinearLayout(getActivity());
            RelativeLayout.LayoutParams llp_left = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dip2pixel(21));
            llp_left.addRule(RelativeLayout.CENTER_VERTICAL);
            llp_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            ll_left.setGravity(Gravity.CENTER_VERTICAL);
            llp_left.setMargins(dip2pixel(16), 0, 0, 0);
            rl.addView(ll_left, llp_left);
            ImageView im = new ImageView(getActivity());
            LinearLayout.LayoutParams llp_im = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll_left.addView(im, llp_im);
            TextView tv_name = new TextView(getActivity());
            LinearLayout.LayoutParams llp_tv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            tv_name.setGravity(Gravity.CENTER);
            tv_name.setTextColor(Color.parseColor("#505050"));
            tv_name.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp2pixel(15));
            llp_tv.setMargins(dip2pixel(10), 0, 0, 0);
            ll_left.addView(tv_name, llp_tv);

            imRight[i] = new ImageView(getActivity());
            RelativeLayout.LayoutParams llp_im_right = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Row 0 starts selected, which matches mPayType being set from index 0 below.
            if (i == 0) {
                imRight[i].setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_sdk_icon_item_selected"));

            } else {

                imRight[i].setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_sdk_icon_item_unselected"));
            }

            llp_im_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            llp_im_right.setMargins(0, 0, dip2pixel(5), 0);
            llp_im_right.addRule(RelativeLayout.CENTER_VERTICAL);
            rl.addView(imRight[i], llp_im_right);

            final PayType payType = mList.get(i);
            if (i == 0) {
                mPayType = payType.getType();
            }
            // Types 5 and 1002 share the WeChat label, and 2 and 1001 share the Alipay label, but
            // each has its own icon; any other type gets an empty row that can still be selected.
            switch (payType.getType()) {
                case 5:
                    tv_name.setText(ResourceUtils.getString(getActivity(), "ne_sh_pay_type_wx"));
                    im.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_pay_channel_wechat"));
                    break;
                case 2:
                    tv_name.setText(ResourceUtils.getString(getActivity(), "ne_sh_pay_type_ali"));
                    im.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_pay_channel_alipay"));
                    break;
                case 12:
                    tv_name.setText(ResourceUtils.getString(getActivity(), "ne_sh_pay_type_google"));
                    im.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_pay_channel_google"));
                    break;
                case 1002:
                    tv_name.setText(ResourceUtils.getString(getActivity(), "ne_sh_pay_type_wx"));
                    im.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_pay_channel_smart2wechat"));
                    break;
                case 1001:
                    tv_name.setText(ResourceUtils.getString(getActivity(), "ne_sh_pay_type_ali"));
                    im.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_pay_channel_smart2alipay"));
                    break;
                case 1003:
                    tv_name.setText(ResourceUtils.getString(getActivity(), "ne_sh_pay_type_uni"));
                    im.setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_icon_sdk_pay_channel_smart2unionpay"));
                    break;
                default:
                    break;
            }
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Every check icon is redrawn, so exactly one row shows as selected.
                    int index = (Integer) rl.getTag();
                    for (int j = 0; j < size; j++) {
                        if (j == index) {
                            imRight[j].setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_sdk_icon_item_selected"));
                        } else {
                            imRight[j].setBackgroundResource(ResourceUtils.getDrawableId(getActivity(), "ne_sh_sdk_icon_item_unselected"));
                        }
                    }
                    mPayType = payType.getType();

                }
            });
        }
    }

    /**
     * Replaces the OK button and the channel list with the loading view while a payment runs;
     * dissPayLoading reverses this.
     */
    private void showPayLoading() {
        rlPayLoading.setVisibility(View.VISIBLE);
        btnOk.setVisibility(View.GONE);
        llPayChannel.setVisibility(View.GONE);
    }

    private void dissPayLoading() {
        rlPayLoading.setVisibility(View.GONE);
        btnOk.setVisibility(View.VISIBLE);
        llPayChannel.setVisibility(View.VISIBLE);
    }

    /**
     * payType is the code that NPPayInterface expects, which is not always the list type (5 is
     * sent as 16). Success closes the dialog and forwards the order id. Failure closes and reports
     * only for code 3; other codes bring the list back.
     */
    public void doPay(int payType) {
        showPayLoading();
        NPPayInterface.instance().pay(getActivity(), payType, new NPPayListener() {
            @Override
            public void paySuccess(String orderId) {
                dissPayLoading();
                NPConst.IS_SHOW_FLOAT = true;
                mOrderId = orderId;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NPSDKHelper.showFloatView(getActivity());
                        close();
                        LogHelper.log("NePayFragment paySuccess. orderId = " + mOrderId);
                        payListener.paySuccess(mOrderId);
                    }
                });
            }

            @Override
            public void payFail(int errorCode, String errorMsg) {
                dissPayLoading();
                NPConst.IS_SHOW_FLOAT = false;
                LogHelper.log("NePayFragment payFail. errorCode = " + errorCode + " errorMsg = " + errorMsg);
                if (errorCode == 3) {
                    NPConst.IS_SHOW_FLOAT = true;
                    final int code = errorCode;
                    final String msg = errorMsg;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NPSDKHelper.showFloatView(getActivity());
                            payListener.payFail(code, msg);
                            close();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onNoDoubleClick(View view) {
        // Only the cancel and OK views are registered with this fragment as their click listener
        // in initView.
        int id = view.getId();
        if (id == ResourceUtils.getResourceId(getActivity(), "cancle")) {
            NPConst.IS_SHOW_FLOAT = true;
            NPSDKHelper.showFloatView(getActivity());
            // Cancel reports code 2, the same as the back key.
            payListener.payFail(2, "pay canceled.");
            close();
        } else if (id == ResourceUtils.getResourceId(getActivity(), "ok")) {

            LogHelper.log("paytype+++++++++" + mPayType);
            SharedPreferences sppay = getActivity().getSharedPreferences("payType", Context.MODE_PRIVATE);
            // The choice is saved before dispatch, so it is stored even when WeChat is missing and
            // no payment starts.
            sppay.edit().putInt(String.valueOf(UserInfo.getUserId()), mPayType).apply();
            // isOk arms the cancel check in onResume. It is cleared again when WeChat turns out not
            // to be installed, since no payment starts then.
            isOk = true;
            // The float view stays hidden until a result path shows it again.
            NPSDKHelper.hideFloatView(getActivity());
            switch (mPayType) {
                //alipay
                case 2:
                    // Alipay returns are not treated as a cancel in onResume.
                    isAliPay = true;
                    doPay(2);
                    break;
                //wechat
                case 5: {
                    isAliPay = false;
                    IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), WXfg.APPID);
                    boolean isInstall = api.isWXAppInstalled();
                    //未安装微信则给用户提示
                    if (!isInstall) {
                        isOk = false;
                        Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_wechatpay_notinstalled"), Toast.LENGTH_SHORT).show();
                    } else {
                        // WeChat type 5 is sent to NPPayInterface as code 16.
                        doPay(16);
                    }
                    break;
                }
                //smart2alipay
                case 1001:
                    isAliPay = true;
                    LogHelper.log("dratenor alipay ");
                    // NeDrateNorActivity starts the 1001 payment itself and reports through its
                    // own listener or through getNPS2PListener.
                    Intent intent = new Intent(getActivity(), NeDrateNorActivity.class);
                    startActivity(intent);
                    break;
                //smart2wechat
                case 1002: {
                    isAliPay = false;
                    IWXAPI api_wx = WXAPIFactory.createWXAPI(getActivity(), WXfg.APPID);
                    boolean isInstallWX = api_wx.isWXAppInstalled();
                    //未安装微信则给用户提示
                    if (!isInstallWX) {
                        isOk = false;
                        Toast.makeText(getActivity(), ResourceUtils.getString(getActivity(), "toastmsg_wechatpay_notinstalled"), Toast.LENGTH_SHORT).show();
                    } else {
                        // Type 1002 uses the shared s2pListener, so its result is handled by the
                        // callbacks set up in onCreateView.
                        showPayLoading();
                        NPDrateNor.instance().pay(
                                getActivity(),
                                1002,
                                Payment.PaymentProvider.WECHAT,
                                s2pListener
                        );
                    }
                    break;
                }
                //smart2uni
                case 1003:
                    isAliPay = true;
                    showPayLoading();
                    // Type 1003 passes no provider. The case then falls through into default,
                    // which only breaks.
                    NPDrateNor.instance().pay(
                            getActivity(),
                            1003,
                            null,
                            s2pListener
                    );
                default:
                    break;
            }
        }
    }

    /**
     * Returns the listener created by the most recent onCreateView, for NeDrateNorActivity.
     */
    public static NPDrateNorListener getNPS2PListener() {
        return s2pListener;
    }

    private void getAppInfo() {
        // If the lookup fails, appIcon and appName stay null and initView sets them on the views
        // anyway.
        try {
            String pkgName = getActivity().getPackageName();
            if (pkgName != null) {
                PackageManager pm = getActivity().getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
                appIcon = appInfo.loadIcon(pm);
                appName = appInfo.loadLabel(pm).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Restores the float flag even when the dialog goes away without reporting a result, such
        // as through a receiver dismissal.
        NPConst.IS_SHOW_FLOAT = true;
        if (broadcast != null) {
            getActivity().unregisterReceiver(broadcast);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Cancel detection: when OK has started a non-Alipay payment (5 or 1002) and the app comes
        // back with no WeChat signal from the receiver, the payment is reported as failed with
        // code 3 and the dialog closes. Example: the user picks 1002 and WeChat opens; if
        // close_wx_pay_ arrives first, isHaveWxCode is true, the check is skipped and the flag is
        // cleared; otherwise payFail(3, "wx cancle") runs.
        super.onResume();
        LogHelper.log("onResume+++++++++++++Pay+++" + NPConst.IS_SHOW_FLOAT);
        isResume += 1;
        // The loading view is hidden on every resume, so coming back from an external app always
        // shows the list again.
        dissPayLoading();
        if (!isHaveWxCode && !isAliPay && isOk) {
            isResume = 0;
            isHaveWxCode = true;
            NPConst.IS_SHOW_FLOAT = true;
            NPSDKHelper.showFloatView(getActivity());
            payListener.payFail(3, "wx cancle");
            close();
        }
        // The WeChat signal is consumed once, so a later resume is checked afresh.
        if (isHaveWxCode) {
            isHaveWxCode = false;
        }
    }

    @Override
    public void onDestroyView() {
        dissPayLoading();
        super.onDestroyView();
    }

    /**
     * Set by the receiver when WeChat reports back, and read and cleared by onResume.
     */
    private boolean isHaveWxCode = false;
    /**
     * Holds the order id from the latest success until it is passed to payListener.
     */
    private String mOrderId = "";
    protected BroadcastReceiver broadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When LoginInfo.isRealNameAuth is 2 and UserInfo.getAdult() is 0, the InCais and
            // OutTime broadcasts dismiss the dialog with nothing sent to payListener.
            if (LoginInfo.isRealNameAuth == 2 && UserInfo.getAdult() == 0) {
                if (action.equalsIgnoreCase("InCais" + IUtils.getMiddleAppid())) {
                    NePayFragment.this.dismissAllowingStateLoss();
                    return;
                } else if (action.equalsIgnoreCase("OutTime" + IUtils.getMiddleAppid())) {
                    NePayFragment.this.dismissAllowingStateLoss();
                    return;
                }
            }
            // Marks that WeChat has answered and brings back the list, but leaves the dialog open.
            if (action.equalsIgnoreCase("close_wx_pay_" + IUtils.getMiddleAppid())) {
                isHaveWxCode = true;
                dissPayLoading();
            }
            switch (action) {
                case "WX_HOME":
                    // WX_HOME also marks the WeChat answer, but closes the dialog without
                    // reporting to payListener.
                    isHaveWxCode = true;
                    NePayFragment.this.close();
                    break;
            }
        }
    };
}
