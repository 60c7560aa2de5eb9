/*
 * Shows a web page full screen inside a WebView, with back and close buttons; the page address
 * arrives in the launching Intent's url extra. onCreate sets the layout, wires the buttons and
 * configures the WebView before it loads the url, so the settings and clients apply to the first
 * request. Back, from the button or the hardware key, steps back through the page history. The
 * close button always finishes the activity, and onDestroy tears the WebView down.
 */
package com.netease.npsdk.base;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.npsdk.sh.customview.BaseActivity;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * 所有网页都用这个界面打开
 */
public class NPExternalWebActivity extends BaseActivity {

    // View
    private WebView mWebview = null;
    /**
     * Found by resource name in initViews. Their ids are looked up by name again in
     * onNoDoubleClick to tell the two buttons apart.
     */
    private View imBack, imClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "ne_sh_webview_layout"));
        setFullScreen(true);
        initViews();
        doSetWebView();

        String url = getIntent().getStringExtra("url");
        LogHelper.log(url);
        mWebview.loadUrl(url);
    }


    @Override
    public void onNoDoubleClick(View v) {

        int id = v.getId();
        if (id == ResourceUtils.getResourceId(this, "bt_back")) {
            if (mWebview.canGoBack()) {
                mWebview.goBack();
            } else {
                finish();
            }
        } else if (id == ResourceUtils.getResourceId(this, "bt_close")) {
            finish();
        }
    }

    /**
     * Handles only certificate errors; every other loading callback keeps WebViewClient's default
     * behaviour.
     */
    class CustomWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            // An https error: a page whose certificate fails the check never loads, whichever
            // button the user taps.
            AlertDialog.Builder builder = new AlertDialog.Builder(NPExternalWebActivity.this);
            builder.setMessage("ssl证书验证失败");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            // Acts only on the key-up of BACK: it cancels the load, dismisses the dialog and
            // consumes the key. All other keys fall through to the dialog's normal handling.
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.cancel();
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Defers to the default onJsAlert, so page alerts behave as they would with a plain
     * WebChromeClient.
     */
    class CustomWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Android 默认的alert 弹出框
            return super.onJsAlert(view, url, message, result);
        }
    }


    private void initViews() {
        mWebview = (WebView) findViewById(ResourceUtils.getResourceId(this, "ne_sh_webview"));
        // setWebContentsDebuggingEnabled exists from KitKat onward, so the version check guards
        // the call, and NPConst.IS_WEBVIEW_DEBUG decides whether it runs. The setting is static
        // and applies to every WebView in the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (NPConst.IS_WEBVIEW_DEBUG) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        imBack = findViewById(ResourceUtils.getResourceId(this, "bt_back"));
        imBack.setOnClickListener(this);
        imClose = findViewById(ResourceUtils.getResourceId(this, "bt_close"));
        imClose.setOnClickListener(this);

    }


    @SuppressLint("SetJavaScriptEnabled")
    private void doSetWebView() {

        WebSettings webSetting = mWebview.getSettings();
        //设置缓存加载模式，根据是否联网来设置
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setAllowFileAccess(false);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        // Wide viewport together with overview mode lays the page out at its viewport width and
        // then zooms out to fit the screen.
        webSetting.setUseWideViewPort(true);
        webSetting.setLightTouchEnabled(true);  //激活WebView为活跃状态，能够相应事件。
        webSetting.setSavePassword(true);   //保存密码
        webSetting.setDomStorageEnabled(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setSaveFormData(false);
        webSetting.setGeolocationEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // 对webview的加载状态进行监听
        mWebview.setWebViewClient(new CustomWebViewClient());
        mWebview.setWebChromeClient(new CustomWebChromeClient());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The BACK case breaks only inside the if. With no history it drops out of the switch with
        // handled still false, and the activity's default back handling runs.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (mWebview.canGoBack()) {
                    mWebview.goBack();
                    handled = true;
                    break;
                }
            }
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        // The WebView's child views are removed and the WebView is destroyed after the activity's
        // own teardown. Setting the field to null makes any later use here throw instead of
        // reaching a destroyed WebView.
        super.onDestroy();

        mWebview.removeAllViews();
        mWebview.destroy();
        mWebview = null;
    }

}
