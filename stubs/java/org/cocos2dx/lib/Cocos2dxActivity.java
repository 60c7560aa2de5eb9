/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this code base).
 * It loads the native library that the manifest names, keeps the static context, and shows the
 * view from onCreateView() in mFrameLayout. Nothing is rendered: the game scenes live in the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;
    protected FrameLayout mFrameLayout = null;
    protected Cocos2dxGLSurfaceView mGLSurfaceView = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("android.app.lib_name") != null) {
                System.loadLibrary(info.metaData.getString("android.app.lib_name"));
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // no activity meta-data: nothing to load, as the engine does
        }
        sContext = this;
        Cocos2dxHelper.init(this);
        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = onCreateView();
        mFrameLayout.addView(mGLSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    /**
     * The engine queues this on mGLSurfaceView with queueEvent; this stub hands it to
     * Cocos2dxHelper instead, so it never reaches the view.
     */
    public void runOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
}
