/*
 * Shows a blocking two-button dialog; the back key is consumed and outside touches do not cancel
 * it. Agree only dismisses it. Cancel closes it and sends the close broadcast through
 * BoltrendLoginUtils. It then tells the login listener either that a logged-in session ended
 * (logout code 90881) or that the pending login failed, chosen by the login flag in IUtils. In
 * both cases the flag and the recorded account state are cleared afterwards.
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
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.utils.BoltrendLoginUtils;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;

public class NoRealNameLoginLimitFragment extends BaseFragment {

    private Button btnOk;
    private Button btnCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_real_name_tips_fragment"), container);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        getDialog().setCanceledOnTouchOutside(false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        btnOk = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), "btn_agree"));
        btnCancel = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(), "btn_cancle"));
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if (id == ResourceUtils.getResourceId(getActivity(), "btn_agree")) {
            dismissAllowingStateLoss();

        } else if (id == ResourceUtils.getResourceId(getActivity(), "btn_cancle")) {
            close();
            BoltrendLoginUtils.sendWXCloseBroadcast(getActivity());
            // The flag has to be read here, before setLoginFlag(false) below clears it. When it is
            // set, the stored flag in AccountUtil is cleared and HeartbeatManager is reset before
            // the listener hears of the logout.
            if (IUtils.getLoginFlag()) {
                AccountUtil.setLoginFlag(getActivity(), false);
                HeartbeatManager.getInstance().reset();
                NPUserCenter.instance().getLoginListener().logoutSuccess(90881, "not_real_name_auth_timeup");
            } else {
                NPUserCenter.instance().getLoginListener().loginFail("not_real_name_auth");
            }
            IUtils.setLoginFlag(false);
            AccountUtil.recordAccount(getActivity(),false);

        }
    }
}
