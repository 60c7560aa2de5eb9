/*
 * Shows the minors' rules as HTML from a string resource, with a close button as the only click
 * target. Since the fragment is the only click listener, onNoDoubleClick needs no view check.
 */
package com.netease.npsdk.sh.heartbeat;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * The anti-addiction rules for minors, opened over the real-name confirm dialog; close dismisses
 * only this page.
 */
public class NeUserCaisFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_user_cais_fragment"), container);
        TextView content = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "content"));
        // Html.fromHtml renders the resource's markup, such as bold text or line breaks, into
        // styled text.
        content.setText(Html.fromHtml(ResourceUtils.getString(getActivity(), "ne_sh_user_cais_content")));
        view.findViewById(ResourceUtils.getResourceId(getActivity(), "close")).setOnClickListener(this);
        return view;
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Allows state loss, so closing works even after the activity has saved its state.
        dismissAllowingStateLoss();
    }
}
