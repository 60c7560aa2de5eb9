/*
 * Shows a full-screen WebView for account pages. onCreate reads the intent extras, builds the page
 * address with query parameters, sets up the WebView (settings, a JavaScript bridge, cookies and
 * its clients) and loads it. When the main frame fails to load, the WebView is swapped for a retry
 * overlay, and isTimeout then makes the top back button leave the activity instead of moving
 * through history. Every exit path reports to listeners held by NPPayCenter and NPUserCenter: a
 * pay failure with code 20 when NPConst.IS_USER_CENTER is false, and a bind failure when a bind
 * callback was requested but finishAccountBind is still false.
 */
package com.netease.npsdk.sh.login;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.pay.NPPayCenter;
import com.netease.npsdk.sh.customview.BaseActivity;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

public class NeWebViewActivity extends BaseActivity {
    private WebView mWebview = null;
    private String mUrl;
    private String mType;
    private View imBack, imClose;
    private RelativeLayout rlTimeOut;// 超时、加载失败样式

    // 绑定参数，拼接到页面地址的bind参数
    private int isBind;
    // 更改绑定参数，-1时不拼接到页面地址
    private int isChangeBind;
    /**
     * True while the retry overlay is shown. The top back button then finishes the activity
     * instead of going back into the about:blank entry that error handling loads.
     */
    private boolean isTimeout;
    /**
     * The value -1 means the template parameter is left out of the page address.
     */
    private int mTemplate = -1;// 模板ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen(true);
        isTimeout = false;
        setContentView(ResourceUtils.getLayoutId(this, "ne_sh_webview_layout"));

        initViews();
        // Extras are read after initViews, and hasBindCallback is read before doSetWebView,
        // because doSetWebView hands it to the JavaScript interface object.
        String url = getIntent().getStringExtra("url");
        mType = getIntent().getStringExtra("type");
        isBind = getIntent().getIntExtra("bind", 0);
        isChangeBind = getIntent().getIntExtra("isChangeBind", -1);
        hasBindCallback = getIntent().getBooleanExtra("hasBindCallback", false);
        mTemplate = getIntent().getIntExtra("template", -1);

        // A non-empty type also overwrites the process-wide NPConst.LOGIN_TYPE_DEFAULT, so the
        // change outlives this activity.
        if (!TextUtils.isEmpty(mType))
            NPConst.LOGIN_TYPE_DEFAULT = mType;

        // The base url is expected to carry no query of its own, since "?" is always appended.
        // With base U, appid A, type "phone", template -1, bind 0, isChangeBind -1 and realname
        // false, the result is U?appid=A&type=phone&bind=0&realname=false.
        mUrl = url + "?appid=" + IUtils.getMiddleAppid() + (!TextUtils.isEmpty(mType) ? "&type=" + mType : "");
        if (mTemplate != -1)
            mUrl += "&template=" + mTemplate;
        mUrl += "&bind=" + isBind;

        if (isChangeBind != -1)
            mUrl += "&isChangeBind=" + isChangeBind;

        mUrl += "&realname=" + LoginInfo.isRealNameAuth ;
        LogHelper.log(mUrl);
        // This must come after mUrl is complete, because doSetWebView scopes the auth cookie to
        // mUrl.
        doSetWebView();
        mWebview.loadUrl(mUrl);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the back-navigation switch and the bind-finished flag are saved. The page address
        // is rebuilt from the intent when onCreate runs again.
        outState.putBoolean("canWebGoBack", mCanWebGoBack);
        outState.putBoolean("finishAccountBind", finishAccountBind);
    }
    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        if (outState != null) {
            // If a key is missing, the defaults match the field initialisers: history navigation
            // allowed, bind not finished.
            mCanWebGoBack = outState.getBoolean("canWebGoBack", true);
            finishAccountBind = outState.getBoolean("finishAccountBind", false);
        }

    }

    private void initViews() {
        rlTimeOut = (RelativeLayout) findViewById(ResourceUtils.getResourceId(this,"ll_time_out"));
        mWebview = (WebView) findViewById(ResourceUtils.getResourceId(this,"ne_sh_webview"));
        imBack = findViewById(ResourceUtils.getResourceId(this,"bt_back"));
        imBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button goes back in web history only if there is history, mCanWebGoBack
                // allows it, and no error overlay is showing. Otherwise it closes the page and
                // reports a failure to the listeners.
                if (canWebGoBack() && !isTimeout) {
                    mWebview.goBack();
                } else {
                    if (!NPConst.IS_USER_CENTER) {
                        if (NPPayCenter.instance().getPayListener() != null) {
                            NPPayCenter.instance().getPayListener().payFail(20,"Fail");
                        }
                    }
                    finish();
                    // 绑定回调 并且 没有回调绑定成功
                    if (hasBindCallback && !finishAccountBind) {
                        NPUserCenter.instance().invokeBindListener(false, "bind_failure");
                    }
                }
            }
        });

        imClose = findViewById(ResourceUtils.getResourceId(this,"bt_close"));
        // The activity itself is the click listener, and onNoDoubleClick checks for this view's
        // id.
        imClose.setOnClickListener(this);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void doSetWebView() {
        WebSettings settings = mWebview.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setLightTouchEnabled(true);
        settings.setSavePassword(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(false);
        settings.setGeolocationEnabled(true);

        // 修改user-agent
        String userAgent = settings.getUserAgentString();
        settings.setUserAgentString(userAgent + " boltrend-npsdk-android-" + IUtils.getMiddleAppid() + " v" + NPConst.NPSDK_VERSION);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        LogHelper.log(settings.getUserAgentString());
        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        // 添加JavaScriptInterface
        // 源生给JS暴露了一个接口，其他语言就可以通过Webview访问API源生API
        // 参数1，接口对象展示为JS中的window对象的属性
        // 参数2，是window属性的属性赋值，其他语言就可以通过Webview访问源生API接口對象了
        BoltrendJSAPI boltrendJSAPI = new BoltrendJSAPI(this, hasBindCallback);
        // The bridge object is exposed to page scripts as the window property btjsapi. It receives
        // hasBindCallback, so that flag must already be read from the intent.
        mWebview.addJavascriptInterface(boltrendJSAPI, "btjsapi");

        //同步cookie到webview
        CookieManager cookieManager = CookieManager.getInstance();
        // All cookies in the app's WebView store are wiped on every open before any auth cookie is
        // set.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        LogHelper.setDebug(true);

        LogHelper.log("cookie+1+++++" + NPConst.IS_EMAIL_LOGIN);
        // NPConst.IS_EMAIL_LOGIN is process-wide. Once it is true, later openings skip the auth
        // cookie, and the removeAllCookie above has already cleared any earlier one.
        if (!NPConst.IS_EMAIL_LOGIN) {
            NPConst.IS_EMAIL_LOGIN = true;
            if (IUtils.getLoginFlag()
                    && !TextUtils.isEmpty(String.valueOf(UserInfo.getUserId()))
                    && !TextUtils.isEmpty(String.valueOf(UserInfo.getSessionId()))) {
                LogHelper.log("cookie++++++");
                // The cookie value has the form auth=<userId>|<sessionId>, scoped to the address
                // in mUrl.
                cookieManager.setCookie(mUrl, "auth=" + UserInfo.getUserId() + "|" + UserInfo.getSessionId());
            }
        }

        // Below Lollipop, cookie writes reach the WebView only after a CookieSyncManager sync.
        // From Lollipop on, CookieManager handles this itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getApplicationContext());
            cookieSyncManager.sync();
        }
        mWebview.setWebViewClient(new CustomWebViewClient());
        mWebview.setWebChromeClient(new CustomWebChromeClient());

    }

    /**
     * The overlay replaces the WebView until it is tapped. The tap reloads mUrl, the starting
     * address, rather than the page that failed.
     */
    private void showTimeout() {
        isTimeout = true;
        rlTimeOut.setVisibility(View.VISIBLE);
        mWebview.setVisibility(View.GONE);
        //点击重新加载
        rlTimeOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //页面展示变更
                isTimeout = false;
                rlTimeOut.setVisibility(View.GONE);
                mWebview.setVisibility(View.VISIBLE);
                //重新加载
                mWebview.loadUrl(mUrl);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is torn down after super. Nulling the field means any later use of mWebview
        // in this instance would throw.
        mWebview.removeAllViews();
        mWebview.destroy();
        mWebview = null;
    }

    @Override
    public void finish() {
        super.finish();
    }

    class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

    }

    /**
     * 是否账号绑定完成，用户回退 让游戏接受失败回调
     */
    boolean finishAccountBind = false;

    class CustomWebViewClient extends WebViewClient {
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            int code = errorResponse.getStatusCode(); //返回码
            LogHelper.log("code++++++" + code);

            int statusCode = errorResponse.getStatusCode();
            // Only 404 and 500 responses for the main document switch to the overlay. Failed
            // sub-resources and other status codes leave the page as it is.
            if ((404 == statusCode || 500 == statusCode) && request.isForMainFrame()) {
                view.loadUrl("about:blank");// 避免出现默认的错误界面
                showTimeout();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // This overload only acts from API 23 up and only for the main frame. An error code of
            // 0 blanks the page without showing the overlay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
                view.loadUrl("about:blank");// 避免出现默认的错误界面
                int code = error.getErrorCode(); //返回码
                if (code != 0) {
                    showTimeout();
                }
                LogHelper.log("code++1++++" + code);

            }
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogHelper.log("code++2++++" + errorCode);
            // The older four-argument callback has no main-frame check, so any nonzero error code
            // blanks the page and shows the overlay.
            if (errorCode != 0) {
                view.loadUrl("about:blank");// 避免出现默认的错误界面
                showTimeout();

            }
        }

        /**
         * 处理https请求
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // Both dialog buttons and the back key call handler.cancel(). The page with the
            // certificate error is therefore never loaded, whatever the user picks.
            AlertDialog.Builder builder = new AlertDialog.Builder(NeWebViewActivity.this);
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
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Acting only on key release prevents handling the back key twice per press.
                    // Returning true stops the dialog's own back handling.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        handler.cancel();
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        int viewId = v.getId();
        // The close button first finishes the activity, then reports a bind failure if one is
        // pending, then reports a pay failure when outside the user center.
        if (viewId == ResourceUtils.getResourceId(this,"bt_close")) {
            finish();
            if (hasBindCallback && !finishAccountBind) {
                NPUserCenter.instance().invokeBindListener(false, "bind_failure");
            }
            if (!NPConst.IS_USER_CENTER){
                if (NPPayCenter.instance().getPayListener() != null) {
                    NPPayCenter.instance().getPayListener().payFail(20,"Fail");
                }
            }
        }
    }

    /**
     * When this is false, the back button and back key skip web history even if the WebView has
     * pages to return to.
     */
    boolean mCanWebGoBack = true;

    private boolean canWebGoBack() {
        return mWebview.canGoBack() && mCanWebGoBack == true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key navigates web history when possible. Unlike the top button, it does not
        // check isTimeout.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack() && canWebGoBack()) {
            mWebview.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!NPConst.IS_USER_CENTER){
                if (NPPayCenter.instance().getPayListener() != null) {
                    NPPayCenter.instance().getPayListener().payFail(20,"Fail");
                }
            }
        }
        // For the back key, super starts tracking the key so that its release reaches
        // onBackPressed, which finishes the activity and reports a bind failure.
        return super.onKeyDown(keyCode, event);
    }

    // 绑定回调 并且 没有回调绑定成功
    private boolean hasBindCallback;

    // 重写该方法,主要就是在按下返回键后,调用游戏的接口并退出当前界面
    @Override
    public void onBackPressed() {
        // super finishes the activity. The bind failure is reported only if a bind callback was
        // requested and finishAccountBind was never set.
        super.onBackPressed();
        if (hasBindCallback && !finishAccountBind) {
            NPUserCenter.instance().invokeBindListener(false, "bind_failure");
        }
    }
}
