/*
 * Hosts a full-screen web page whose address comes from the launching intent's "url" extra. The
 * page loads in a WebView with JavaScript enabled and a script bridge object. onCreate sets the
 * layout, then runs initViews, doSetWebView and loadUrl in that order, because each step needs the
 * WebView that initViews finds. The on-screen back button and the hardware back key both step back
 * through the page history and leave the activity only when no history remains. An SSL error opens
 * a dialog whose buttons and back key cancel the load.
 */
package com.netease.npsdk.pay.dratenor;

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

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.sh.customview.BaseActivity;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;


public class NPDrateNorWeb extends BaseActivity {

    /**
     * Assigned in initViews and set to null in onDestroy, so it is only usable between those two
     * calls.
     */
    private WebView mWebview = null;

    /**
     * Both buttons use this activity as their click listener, so taps pass through the one-second
     * throttle in BaseActivity.onClick before they reach onNoDoubleClick.
     */
    private View imBack;
    private View imClose;


    /**
     * Returning false skips the forced-landscape branch in BaseActivity.onCreate, so this page
     * keeps the default orientation.
     */
    @Override
    public boolean canLandScreen() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by resource name at runtime, so renaming those
        // resources breaks the lookups here and in onNoDoubleClick.
        setContentView(ResourceUtils.getLayoutId(this, "ne_sh_webview_layout"));

        setFullScreen(true);
        initViews();
        doSetWebView();

        // No default is applied: a missing extra gives null, which is logged and passed unchanged
        // to loadUrl.
        String url = getIntent().getStringExtra("url");
        LogHelper.log(url);

        mWebview.loadUrl(url);
    }

    private void initViews() {
        mWebview = (WebView) findViewById(ResourceUtils.getResourceId(this, "ne_sh_webview"));

        // Remote debugging of page content is turned on only from KitKat, where this API exists,
        // and only when NPConst.IS_WEBVIEW_DEBUG is set; the call affects every WebView in the
        // process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && NPConst.IS_WEBVIEW_DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        this.imBack = findViewById(ResourceUtils.getResourceId(this, "bt_back"));
        this.imBack.setOnClickListener(this);

        this.imClose = findViewById(ResourceUtils.getResourceId(this, "bt_close"));
        this.imClose.setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void doSetWebView() {
        // These settings must be applied before loadUrl in onCreate, so the first page load
        // already has JavaScript, DOM storage and the wide viewport.
        WebSettings settings = mWebview.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLightTouchEnabled(true);
        settings.setSavePassword(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(false);
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Page scripts reach the NPDrateNorJSAPI object through the global name sfpapi, so this
        // name must match the one the loaded pages use.
        mWebview.addJavascriptInterface(new NPDrateNorJSAPI(this), "sfpapi");
        mWebview.setWebViewClient(new CustomWebViewClient());
        mWebview.setWebChromeClient(new CustomWebChromeClient());
    }

    @Override
    public void onDestroy() {
        // super.onDestroy unregisters BaseActivity's ExitApp receiver; the WebView then drops its
        // child views, is destroyed, and the field is cleared.
        super.onDestroy();
        mWebview.removeAllViews();
        mWebview.destroy();
        mWebview = null;
    }

    @Override
    public void onNoDoubleClick(View view) {
        int id = view.getId();

        if (id == ResourceUtils.getResourceId(this, "bt_back")) {
            // In-page history is used up first. For example, if the user loads page A and then
            // follows links to B and C, two taps return to A and a third finishes the activity.
            if (mWebview.canGoBack()) {
                mWebview.goBack();
            } else {
                finish();
            }

        } else if (id == ResourceUtils.getResourceId(this, "bt_close")) {
            finish();

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // The hardware back key mirrors the on-screen button and returns true to consume the
        // event; any other key, or back with empty history, falls through to the default Activity
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack()) {
            mWebview.goBack();
            result = true;
        }
        else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }


    /**
     * Only SSL errors get custom handling; every other callback keeps the WebViewClient default.
     */
    class CustomWebViewClient extends WebViewClient {

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            AlertDialog.Builder builder = new AlertDialog.Builder(NPDrateNorWeb.this);
            builder.setMessage("ssl证书验证失败");
            // The load waits on the handler until the user responds; "确定" and "取消" both call
            // cancel, so they differ only in label.
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });

            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Testing for ACTION_UP makes one back press cancel once, instead of acting on
                    // both the down and the up event.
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
     * onJsAlert only delegates to the superclass, so script alerts get the stock WebChromeClient
     * behaviour.
     */
    class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

    }
}
