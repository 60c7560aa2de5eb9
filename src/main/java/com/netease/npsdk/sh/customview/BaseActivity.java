/*
 * Base activity for the SDK screens. On creation it removes the title bar and listens for the
 * "ExitApp" broadcast, so close() on any instance finishes every live subclass. It also records
 * screen metrics, builds shared image options and initialises the process-wide ImageLoader once.
 * It can force landscape when a subclass opts in through canLandScreen. Clicks pass through a
 * one-second throttle in onClick before reaching the overridable onNoDoubleClick. onDestroy
 * unregisters the receiver, so overriding subclasses must call super.
 */
package com.netease.npsdk.sh.customview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.utils.ResourceUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends Activity implements View.OnClickListener {


    private DisplayMetrics metrics;
    public int screenHeight, screenWidth;
    public float scale_pixel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before content is set, which holds because subclasses
        // call setContentView after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        IntentFilter filter = new IntentFilter();
        filter.addAction("ExitApp");

        // Registered for the life of each instance and paired with unregisterReceiver in
        // onDestroy.
        registerReceiver(broadcastReceiver, filter);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        scale_pixel = metrics.density;

        // One placeholder drawable serves the empty, loading and failed states. RGB_565 uses two
        // bytes per pixel instead of four.
        mOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).showImageForEmptyUri(ResourceUtils.getDrawableId(getApplicationContext(), "ne_sh_icon_sdk_user_face_default"))
                .showImageOnLoading(ResourceUtils.getDrawableId(getApplicationContext(), "ne_sh_icon_sdk_user_face_default"))
                .showImageOnFail(ResourceUtils.getDrawableId(getApplicationContext(), "ne_sh_icon_sdk_user_face_default")).build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build();

        // ImageLoader is a process-wide singleton, so the first activity's configuration wins and
        // later activities skip init.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(config);
        }

        // Landscape is forced only when a subclass returns true and NPUserCenter reports
        // landscape; the inner check avoids a redundant orientation request.
        if (canLandScreen()) {
            if (NPUserCenter.instance().isLandScreen()) {
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }

    }


    public boolean canLandScreen() {
        return false;
    }

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // Any ExitApp broadcast finishes this activity, including the instance that sent it.
            finish();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * The broadcast finishes every registered instance, and this one also finishes itself
     * directly.
     */
    public void close() {
        Intent i = new Intent();
        i.setAction("ExitApp");
        sendBroadcast(i);
        super.finish();
    }

    public void setFullScreen(boolean isFull) {
        if (isFull) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

    public int dip2pixel(float dipValue) {
        float scale = metrics.density;
        // Rounds to the nearest pixel: 1.3dp at density 2.0 gives 2.6, which becomes 3.
        return Math.round(dipValue * scale);
    }

    public int sp2pixel(float spValue) {
        final float fontScale = metrics.scaledDensity;
        // Adding 0.5 and truncating rounds positive values: 13sp at a scaled density of 1.5 gives
        // 19.5 + 0.5, which becomes 20.
        return (int) (spValue * fontScale + 0.5f);
    }

    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.uptimeMillis();
        // If the stored time is ahead of now, it is pulled back to now, so the difference is 0 and
        // this click is dropped.
        if (currentTime < lastClickTime) {
            lastClickTime = currentTime;
        }
        // The comparison is strict, so a click exactly 1000 ms after the last accepted one is
        // ignored, while one at 1001 ms passes. Only accepted clicks move lastClickTime, so rapid
        // tapping does not extend the window.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            this.onNoDoubleClick(v);
            lastClickTime = currentTime;
        }

    }

    private final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;

    public void onNoDoubleClick(View v) {
    }

    /**
     * Keyed by the decimal string of the button id, and kept per activity instance.
     */
    private Map<String, Long> records = new HashMap<String, Long>(4);

    public boolean isFastDoubleClick(int buttonId) {
        // Cleared wholesale beyond 256 entries to bound its size; after a clear, every button's
        // next click is treated as a first click.
        if (records.size() > 256)
            records.clear();
        String id = buttonId + "";
        long lastClick = 0;
        if (records.get(id) != null)
            lastClick = records.get(id);
        long currentTime = SystemClock.elapsedRealtime();
        // The time is recorded on every call, even when a fast click is reported. Taps at 0, 400
        // and 900 ms therefore report true twice, since the gaps are 400 and 500 ms.
        records.put(id, currentTime);
        long timeD = currentTime - lastClick;
        // On the first call lastClick is 0, so timeD is the time since boot, which exceeds 600 ms
        // except just after boot.
        if (0 < timeD && timeD < 600) {
            return true;
        }
        return false;
    }

    /**
     * Built in onCreate, so it is null before that.
     */
    public DisplayImageOptions mOptions;

}
