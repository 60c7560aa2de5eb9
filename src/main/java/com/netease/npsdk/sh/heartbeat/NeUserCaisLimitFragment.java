/*
 * Shows a blocking dialog with one button: the back key is consumed and outside touches do not
 * cancel it. Pressing the button dismisses the dialog, calls InCaisCommon.onHeartCodeSuccess and
 * starts the heartbeat alarm with false.
 */
package com.netease.npsdk.sh.heartbeat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

public class NeUserCaisLimitFragment extends BaseFragment {

    private Button btnAgree;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LogHelper.log("NeAnnouncementFragment onCreateView");
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_user_cais_limit_fragment"), container);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        getDialog().setCanceledOnTouchOutside(false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        btnAgree = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), "btn_agree"));
        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss does not throw when the activity has already saved its
                // state, so the click still closes the dialog in that case.
                dismissAllowingStateLoss();
                InCaisCommon.onHeartCodeSuccess(getActivity());
                HeartbeatUtils.triggerHeartbeatAlarm(getActivity(), false); // play-time beat, whichever login led here
            }
        });
    }
}
