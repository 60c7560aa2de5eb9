/*
 * Tells the player, with the configured prompt text, that payment goes elsewhere, and offers a
 * download link. Both the download button and the close button close the screen and report a
 * failed payment to the game's pay listener with code 3. So a pay request that reached this screen
 * never succeeds.
 */
package com.netease.npsdk.sh.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * Shown instead of the pay dialog when the login config's pay status is 1: payments of this build
 * are diverted, LoginInfo.mPrompt says where, and download opens LoginInfo.mDownloadUrl. Either
 * button closes it and the game's pay ends in payFail(3).
 */
public class NeTapTapFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_taptap_fragment"), container);
        TextView tvContent = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "content"));
        // The prompt text comes from the static login config, read once when the view is built.
        tvContent.setText(LoginInfo.mPrompt);
        view.findViewById(ResourceUtils.getResourceId(getActivity(), "btn_download")).setOnClickListener(this);
        view.findViewById(ResourceUtils.getResourceId(getActivity(), "close")).setOnClickListener(this);
        return view;
    }

    @Override
    public void onNoDoubleClick(View view) {
        if (view.getId() == ResourceUtils.getResourceId(getActivity(), "btn_download")) {
            LogHelper.log("NeTapTapFragment download " + LoginInfo.mDownloadUrl);
            // The URL from the config is handed to whatever activity handles ACTION_VIEW for it,
            // usually a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LoginInfo.mDownloadUrl)));
        }
        // Both buttons reach this point. The download branch only adds opening the link before the
        // payment is failed.
        close();
        NPSDKHelper.payListener.payFail(3, "pay_fail");
    }
}
