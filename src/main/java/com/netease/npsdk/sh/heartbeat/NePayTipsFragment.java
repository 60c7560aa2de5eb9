/*
 * Shows a blocking payment-limit dialog built from a status code, the current payment, the amount
 * already paid and the amount still payable this month. newInstance packs these into a Bundle, and
 * onCreateView reads them back. initView then picks a message and, for some statuses, calls
 * showMonthlyCost. showMonthlyCost is the only place allowPay becomes true. The click handler
 * reads allowPay to either broadcast a pay request or report payFail to the pay listener.
 */
package com.netease.npsdk.sh.heartbeat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.pay.NPPayCenter;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;

public class NePayTipsFragment extends BaseFragment {

    private TextView tvContent;
    private Button btnOk;
    private RelativeLayout imClose;
    private RelativeLayout rlAccount;
    private TextView tvPaidAmount;
    private int mStatus;
    private double mPaidAmount;
    private double mMonthCanPayAmount;
    private double mCurrentPay;
    /**
     * Set false in onCreateView and made true only when showMonthlyCost finds the monthly
     * remainder covers the current payment.
     */
    private boolean allowPay;

    /**
     * Values travel under fixed Bundle keys that onCreateView reads back by the same names, so
     * renaming a key means changing both places.
     */
    public static NePayTipsFragment newInstance(int status, double currentPay, double paidAmount, double monthCanPayAmount) {
        Bundle args = new Bundle();
        args.putInt("status", status);
        args.putDouble("currentPay", currentPay);
        args.putDouble("paidAmount", paidAmount);
        args.putDouble("monthCanPayAmount", monthCanPayAmount);
        NePayTipsFragment fragment = new NePayTipsFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_pay_tips_fragment"), container);
        getDialog().setCanceledOnTouchOutside(false);
        // Consuming the back key, together with disabling outside touches, leaves the confirm
        // button and the close area as the ways out of the dialog.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        // These must be read before initView, whose switch and showMonthlyCost depend on them.
        mStatus = getArguments().getInt("status");
        mPaidAmount = getArguments().getDouble("paidAmount");
        mMonthCanPayAmount = getArguments().getDouble("monthCanPayAmount");
        mCurrentPay = getArguments().getDouble("currentPay");
        allowPay = false;
        getDialog().setCanceledOnTouchOutside(false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        rlAccount = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "account"));
        tvPaidAmount = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "paidAmount"));

        btnOk = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), "btn_agree"));
        imClose = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "close"));
        btnOk.setOnClickListener(this);
        imClose.setOnClickListener(this);
        tvContent = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "content"));
        String content;
        // Each status picks one of three message strings and whether the paid-amount row shows.
        // For 140015 and 140017 the row is made visible first, but showMonthlyCost decides again.
        // For 2000816 and 2001618 it starts hidden and may be revealed. Statuses with no
        // showMonthlyCost call, unknown ones included, keep allowPay false, so any close fails the
        // payment.
        switch (mStatus) {
            case 140013:
                content = ResourceUtils.getString(getActivity(), "ne_sh_pay_tips_pay_content_one");
                rlAccount.setVisibility(View.GONE);
                showContent(content);
                break;
            case 140014:
                content = ResourceUtils.getString(getActivity(), "ne_sh_pay_tips_pay_content_two");
                rlAccount.setVisibility(View.GONE);
                showContent(content);
                break;
            case 140015:
                content = ResourceUtils.getString(getActivity(), "ne_sh_pay_tips_pay_content_two");
                rlAccount.setVisibility(View.VISIBLE);
                showContent(content);
                showMonthlyCost();
                break;
            case 140016:
                content = ResourceUtils.getString(getActivity(), "ne_sh_pay_tips_pay_content_three");
                rlAccount.setVisibility(View.GONE);
                showContent(content);
                break;
            case 140017:
                content = ResourceUtils.getString(getActivity(), "ne_sh_pay_tips_pay_content_three");
                rlAccount.setVisibility(View.VISIBLE);
                showContent(content);
                showMonthlyCost();
                break;
            case 2000816:
                content = ResourceUtils.getString(getActivity(), "ne_sh_pay_tips_pay_content_two");
                rlAccount.setVisibility(View.GONE);
                showContent(content);
                showMonthlyCost();
                break;
            case 2001618:
                content = ResourceUtils.getString(getActivity(), "ne_sh_pay_tips_pay_content_three");
                rlAccount.setVisibility(View.GONE);
                showContent(content);
                showMonthlyCost();
                break;
            default:
                content = ResourceUtils.getString(getActivity(), "ne_sh_pay_tips_pay_content_one");
                rlAccount.setVisibility(View.GONE);
                showContent(content);
                break;
        }

    }

    /**
     * Messages are parsed as HTML; API 24 and later use the flags overload, older releases only
     * offer the single-argument form.
     */
    private void showContent(String content) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(content);
        }
        tvContent.setText(spanned);
    }

    /**
     * Example: with 200 left this month and a payment of 328, 200 - 328 = -128 < 0, so the row
     * shows the paid amount and allowPay stays false. With a payment of 100 the difference is 100,
     * so the row hides and payment is allowed. A difference of exactly 0 also allows it.
     */
    public void showMonthlyCost() {
        boolean isMonthlyCost = mMonthCanPayAmount - mCurrentPay < 0;
        if (isMonthlyCost) {
            rlAccount.setVisibility(View.VISIBLE);
            setMonthlyCost();
        } else {
            rlAccount.setVisibility(View.GONE);
            allowPay = true;
        }
    }

    /**
     * Colors only the number red; the span end uses String.valueOf(mPaidAmount), which has the
     * same length as the text StringBuilder.append(double) writes.
     */
    private void setMonthlyCost() {
        StringBuilder stringBuilder = new StringBuilder();
        int start = 0;
        if (NPConst.LANG.equalsIgnoreCase("zh_CN")) {
            start = 0;
            stringBuilder.append(mPaidAmount);
            stringBuilder.append("元");

        } else if (NPConst.LANG.equalsIgnoreCase("zh_TW") || NPConst.LANG.equalsIgnoreCase("zh_HK")) {
            start = 0;
            stringBuilder.append(mPaidAmount);
            stringBuilder.append("元");

        } else if (NPConst.LANG.startsWith("en")) {
            // English puts the one-character mark first, so 12.5 gives "¥12.5" with the span over
            // 1 to 5. Other languages give "12.5元" with the span over 0 to 4.
            start = 1;
            stringBuilder.append("¥");
            stringBuilder.append(mPaidAmount);
        }else{
            start = 0;
            stringBuilder.append(mPaidAmount);
            stringBuilder.append("元");

        }
        int end = start+String.valueOf(mPaidAmount).length();
        SpannableString spannableString = new SpannableString(stringBuilder);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#E60012"));
        spannableString.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPaidAmount.setText(spannableString);
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Both controls close the dialog first, then either continue to payment or report payFail
        // with code 3.
        int id = v.getId();
        if (id == ResourceUtils.getResourceId(getActivity(), "btn_agree") || id == ResourceUtils.getResourceId(getActivity(), "close")) {
            close();
            if (allowPay) {
                onAllowPay();
            } else {
                NPPayCenter.instance().getPayListener().payFail(3, "pay_fail");

            }

        }
    }

    private void onAllowPay() {
        // A null or empty pay-type list fails the payment just like a refused limit.
        boolean b = LoginInfo.mListPayTypes != null && LoginInfo.mListPayTypes.size() > 0;
        if (b) {
            sendReqPayBroadcast();
        } else {
            NPPayCenter.instance().getPayListener().payFail(3, "pay_fail");
        }
    }

    /**
     * The receiver must register for the same IUtils.transName("doPay") action. With the fragment
     * detached, getActivity() is null, so nothing is sent and payFail is not reported either.
     */
    private void sendReqPayBroadcast() {
        Intent intent = new Intent();
        intent.setAction(IUtils.transName("doPay"));
        if (getActivity() != null) {
            getActivity().sendBroadcast(intent);
        }
    }
}
