/*
 * Bound service that owns the floating ball: clients get the service through FloatViewBinder, then
 * call showFloat and hideFloat on it. The ball view doubles as the shown flag, non-null exactly
 * while it is in the window, which makes both calls idempotent. onDestroy removes the ball, so the
 * ball never outlives the service.
 */
package com.netease.npsdk.sh.floatview;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * 悬浮球：NPUserCenter 绑定本服务，登录后 showFloat() 把悬浮球加到窗口上层，点击打开用户中心；
 * hideFloat() 移除。需要悬浮窗权限（调用方先检查）。
 */
public class FloatViewService extends Service {

    private WindowManager mWindowManager;
    private ImageView mFloatView;

    /**
     * Hands bound clients the running instance so they can call its methods directly.
     */
    public class FloatViewBinder extends Binder {
        public FloatViewService getService() {
            return FloatViewService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind; each one returns the same service.
        return new FloatViewBinder();
    }

    public void showFloat() {
        // Shown once: a second call while the ball is up changes nothing.
        if (mFloatView != null) {
            return;
        }
        LogHelper.log("FloatViewService showFloat");
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Android 8 and later accept only TYPE_APPLICATION_OVERLAY for app overlay windows. The
        // window is not focusable, so keys and input still go to the game.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pinned to the left edge and centred vertically.
        params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        mFloatView = new ImageView(this);
        mFloatView.setImageResource(ResourceUtils.getDrawableId(this, "ne_sh_float_ball"));
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开用户中心
                NPUserCenter.instance().viewUserInfo(FloatViewService.this);
            }
        });
        mWindowManager.addView(mFloatView, params);
    }

    public void hideFloat() {
        if (mFloatView != null) {
            LogHelper.log("FloatViewService hideFloat");
            mWindowManager.removeView(mFloatView);
            // Cleared so that a later showFloat adds the ball again.
            mFloatView = null;
        }
    }

    @Override
    public void onDestroy() {
        hideFloat();
        super.onDestroy();
    }
}
