/*
 * Blocking dialog whose message resource and reason string come from the constructor: the no-arg
 * form uses the play-time texts, and subclasses pass their own. Pressing the button closes the
 * dialog, tells the login listener and clears the login state.
 */
package com.netease.npsdk.sh.heartbeat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.bean.BoltrendResult;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * Blocking notice for a verified minor whose play time is used up (status 140010, broadcast
 * "InCais"+appid). Its only button ends the login, or the session when already logged in.
 */
public class NeUserInCais extends BaseFragment {

    /**
     * Name of the string resource shown as the message.
     */
    private final String mContent;
    /**
     * Reason passed to logoutSuccess or loginFail.
     */
    private final String mReason;

    public NeUserInCais() {
        this("ne_sh_user_in_cais_content", BoltrendResult.NOT_ADULTS_LIMITED_QUANTUM);
    }

    protected NeUserInCais(String content, String reason) {
        mContent = content;
        mReason = reason;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_user_cais_block"), container);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Swallows back so only the button can close the dialog.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        TextView content = (TextView) view.findViewById(ResourceUtils.getResourceId(getActivity(), "content"));
        content.setText(ResourceUtils.getString(getActivity(), mContent));
        view.findViewById(ResourceUtils.getResourceId(getActivity(), "btn_agree")).setOnClickListener(this);
        return view;
    }

    @Override
    public void onNoDoubleClick(View v) {
        // The dialog closes first and the result is reported afterwards. The login flag must be
        // read before IUtils.setLoginFlag(false) below; read after it, every press would take the
        // loginFail branch.
        close();
        // Logged in: the session ends with logoutSuccess; otherwise the pending login fails.
        if (IUtils.getLoginFlag()) {
            AccountUtil.setLoginFlag(getActivity(), false);
            // The heartbeat is reset only for an active session.
            HeartbeatManager.getInstance().reset();
            NPUserCenter.instance().getLoginListener().logoutSuccess(90881, mReason);
        } else {
            NPUserCenter.instance().getLoginListener().loginFail(mReason);
        }
        // Cleared on both paths, whichever branch ran.
        IUtils.setLoginFlag(false);
        AccountUtil.recordAccount(getActivity(), false);
    }
}
