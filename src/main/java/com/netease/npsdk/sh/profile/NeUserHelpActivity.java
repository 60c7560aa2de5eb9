/*
 * Takes three URLs held statically on LoginInfo, chooses one from two boolean intent extras, and
 * loads it in a WebView found by resource name. The back button is wired to the activity itself.
 */
package com.netease.npsdk.sh.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.npsdk.sh.customview.BaseActivity;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * Shows one agreement page of the login config: extra "protocol" the user agreement, "private"
 * the privacy policy, otherwise ("underage") the minors' rules. Back closes it.
 */
public class NeUserHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "ne_sh_user_help"));
        Intent intent = getIntent();
        // protocol is tested before private, so with both true the agreement loads; with neither
        // set, the third URL is the fallback.
        String url = intent.getBooleanExtra("protocol", false) ? LoginInfo.mAgreeMentUrl
                : intent.getBooleanExtra("private", false) ? LoginInfo.mPrivacyUrl : LoginInfo.mUnderAgeUrl;
        WebView webView = (WebView) findViewById(ResourceUtils.getResourceId(this, "ne_sh_webview"));
        // A plain WebViewClient makes links open inside this WebView instead of leaving the app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        // The back button is the only view given this listener, so onNoDoubleClick needs no check
        // of v.
        findViewById(ResourceUtils.getResourceId(this, "bt_back")).setOnClickListener(this);
    }

    @Override
    public void onNoDoubleClick(View v) {
        finish();
    }
}
