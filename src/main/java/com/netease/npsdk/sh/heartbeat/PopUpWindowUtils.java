/*
 * Shows a small non-focusable popup at the top of the screen with a countdown title; it closes
 * after five seconds or on a tap. showWindows picks the layout from UserInfo.getVerified(): 0 gets
 * a layout whose button opens NeRealNameAuthFragment, any other value gets one without it. A Timer
 * fires once after 5000 ms on its own thread and posts message 1 to mHandler, which runs
 * dissMissView on the handler's thread. dissMissView cancels the timer and closes the window, and
 * does nothing once the window is no longer showing.
 */
package com.netease.npsdk.sh.heartbeat;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.sh.customview.BasePopupWindow;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.protocol.NeRealNameAuthFragment;
import com.netease.npsdk.sh.tool.ToolUtils;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PopUpWindowUtils {

    private Context mContext;

    private View mContentView;
    private BasePopupWindow mPopupWindow;

    private Timer mTimer;

    /**
     * Built with the no-argument constructor, so it delivers to the looper of the thread that
     * constructs this object. The object must therefore be created on a looper thread for the
     * timed close to run.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    dissMissView();
                    break;
            }
        }
    };



    public void showWindows(Context context) {
        mContext = context;
        mTimer = new Timer();
        NPConst.SHOW_CAIS = true;
        if (UserInfo.getVerified() == 0) {
            mContentView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(mContext,"ne_sh_popup_in_cais"), null);
            TextView tvTitle = (TextView) mContentView.findViewById(ResourceUtils.getResourceId(mContext,"title"));
            String content = ResourceUtils.getString(mContext,"ne_sh_popup_in_cais_adult_title_left");
            // String.replace swaps every '0' character of the resource text for
            // HeartbeatConfig.sTime, so the text must hold 0 only where the number goes; with
            // sTime = 15 each 0 becomes 15.
            content = content.replace("0", HeartbeatConfig.sTime + "");
            SpannableString spannableString = new SpannableString(content);
            // Highlight the countdown part of the title at fixed offsets per language
            if (NPConst.LANG.startsWith("zh")){
                int lenght;
                // The span covers the number plus a fixed tail: 5 characters when sTime is below
                // 10, otherwise 6, starting at index 16. For sTime = 15 that is indices 16 to 22.
                // setSpan throws if the end passes the text length, so the offsets depend on the
                // resource text.
                if(HeartbeatConfig.sTime/10>=1){
                    lenght = 6;
                }else {
                    lenght = 5;
                }
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#E60012")), 16,
                        16 + lenght, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }else if(NPConst.LANG.startsWith("en")){
                int lenght;
                // English starts at index 23 with length 9 below 10 and 10 from 10 on. Values
                // below 2 switch to the singular _one string with a span one shorter, so sTime = 1
                // colors indices 23 to 31.
                if(HeartbeatConfig.sTime/10>=1){
                    lenght = 10;
                }else {
                    lenght = 9;
                }
                if(HeartbeatConfig.sTime<2){
                    content = ResourceUtils.getString(mContext,"ne_sh_popup_in_cais_adult_title_left_one");
                    content = content.replace("0", HeartbeatConfig.sTime + "");
                    spannableString = new SpannableString(content);
                    if(HeartbeatConfig.sTime/10>=1){
                        lenght = 9;
                    }else {
                        lenght = 8;
                    }
                }
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#E60012")), 23,
                        23 + lenght, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }else {
                // Languages other than Chinese and English reuse the English strings and offsets.
                int lenght;
                if(HeartbeatConfig.sTime/10>=1){
                    lenght = 10;
                }else {
                    lenght = 9;
                }
                if(HeartbeatConfig.sTime<2){
                    content = ResourceUtils.getString(mContext,"ne_sh_popup_in_cais_adult_title_left_one");
                    content = content.replace("0", HeartbeatConfig.sTime + "");
                    spannableString = new SpannableString(content);
                    if(HeartbeatConfig.sTime/10>=1){
                        lenght = 9;
                    }else {
                        lenght = 8;
                    }
                }
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#E60012")), 23,
                        23 + lenght, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvTitle.setText(spannableString);
            Button button = (Button) mContentView.findViewById(ResourceUtils.getResourceId(mContext,"btn_cancle"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is closed before the real-name fragment is added. The cast
                    // requires mContext to be an Activity. The fragment gets pay=false and
                    // HeartbeatConfig.isClick is set true. commitAllowingStateLoss lets the
                    // transaction run even after the activity saved its state.
                    dissMissView();
                    NeRealNameAuthFragment fragment = new NeRealNameAuthFragment();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("pay", false);
                    HeartbeatConfig.isClick = true;
                    fragment.setArguments(bundle);
                    FragmentManager fragmentManager = ((Activity) (mContext)).getFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(fragment, "NeRealNameAuthFragment");
                    transaction.commitAllowingStateLoss();
                }
            });

        } else {
            // The verified layout has no button, and its Chinese highlight starts at index 8
            // instead of 16. Its English and fallback branches use the same offsets and _one
            // switch for sTime below 2 as the unverified layout.
            mContentView = LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(mContext,"ne_sh_popup_in_cais_adult"), null);
            TextView tvTitle = (TextView) mContentView.findViewById(ResourceUtils.getResourceId(mContext,"title"));
            String content = ResourceUtils.getString(mContext,"ne_sh_popup_in_cais_title_left");
            content = content.replace("0", HeartbeatConfig.sTime + "");
            SpannableString spannableString = new SpannableString(content);
            LogHelper.log("NPConst.LANG++++++" + NPConst.LANG);
            // Highlight the countdown part of the title at fixed offsets per language
            if (NPConst.LANG.startsWith("zh")) {
                int lenght;
                if (HeartbeatConfig.sTime / 10 >= 1) {
                    lenght = 6;
                } else {
                    lenght = 5;
                }
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#E60012")), 8,
                        8 + lenght, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if(NPConst.LANG.startsWith("en")){
                int lenght;
                if(HeartbeatConfig.sTime/10>=1){
                    lenght = 10;
                }else {
                    lenght = 9;
                }
                if(HeartbeatConfig.sTime<2){
                    content = ResourceUtils.getString(mContext,"ne_sh_popup_in_cais_title_left_one");
                    content = content.replace("0", HeartbeatConfig.sTime + "");
                    spannableString = new SpannableString(content);
                    if(HeartbeatConfig.sTime/10>=1){
                        lenght = 9;
                    }else {
                        lenght = 8;
                    }
                }
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#E60012")), 23,
                        23 + lenght, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }else {
                int lenght;
                if(HeartbeatConfig.sTime/10>=1){
                    lenght = 10;
                }else {
                    lenght = 9;
                }
                if(HeartbeatConfig.sTime<2){
                    content = ResourceUtils.getString(mContext,"ne_sh_popup_in_cais_title_left_one");
                    content = content.replace("0", HeartbeatConfig.sTime + "");
                    spannableString = new SpannableString(content);
                    if(HeartbeatConfig.sTime/10>=1){
                        lenght = 9;
                    }else {
                        lenght = 8;
                    }
                }
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#E60012")), 23,
                        23 + lenght, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvTitle.setText(spannableString);
        }
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dissMissView();
            }
        });

        // 303 by 69 dp converted to pixels. Not focusable, so key input stays with the activity,
        // and outside touches do not dismiss it; taps on the content close it through the content
        // click listener.
        mPopupWindow = new BasePopupWindow(mContentView,
                ToolUtils.dip2pixel(context,303), ToolUtils.dip2pixel(context,69));
        mPopupWindow.setFocusable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setCustomDissmiss(false);
        mPopupWindow.setTouchable(true);
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dissMissView();
            }
        });

        mPopupWindow.showAtLocation(mContentView, Gravity.TOP, 0, 0);
        setBackgroundAlpha(context,0.5f);

        // One-shot after 5000 ms; the task only posts message 1, the one message mHandler handles,
        // so the close runs on the handler's thread rather than the timer thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(1);
            }
        }, 5000);
    }

    public void setBackgroundAlpha(Context context,float alpha) {
    }

    /**
     * The isShowing guard means a tap and the timer, in either order, close the window once;
     * cancelling the timer drops a pending auto-close.
     */
    public void dissMissView() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mTimer.cancel();
            setBackgroundAlpha(mContext,1f);
            mPopupWindow.close();
        }
    }
}
