/*
 * Shows a dialog, which back and outside taps cannot cancel, telling the user that real-name
 * authentication is unfinished; onNoDoubleClick handles its three exits. Cancel ends the session:
 * it logs out a logged-in user or reports a login failure to the user center's login listener. It
 * then clears the login flag and the recorded account. Agree stacks a NeRealNameAuthFragment on
 * top with pay set to false, and close only dismisses this dialog.
 */
package com.netease.npsdk.sh.protocol;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.heartbeat.HeartbeatManager;
import com.netease.npsdk.sh.heartbeat.bean.HeartbeatConfig;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * 询问实名认证未完成
 */
public class NeRealNameAuthNoCompleteFragment extends BaseFragment{
    private Button btnCancel;
    private Button btnAgree;
    private RelativeLayout imClose;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(
                getActivity(), "ne_sh_real_name_auth_no_complete"), container);
        getDialog().setCanceledOnTouchOutside(false);
        //弹窗不能由返回键取消
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every back key event, both down and up, so back never
                // cancels the dialog; all other keys return false and keep their default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    return true;
                }
                return false;
            }
        });
        getDialog().setCanceledOnTouchOutside(false);// 设置dialog外部不可点击
        initView(view);
        return view;
    }

    private void initView(View view){
        btnCancel  = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(),"btn_cancle"));
        btnAgree  = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(),"btn_agree"));
        imClose = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(),"close"));
        btnCancel.setOnClickListener(this);
        btnAgree.setOnClickListener(this);
        imClose.setOnClickListener(this);
        TextView content = (TextView)view.findViewById(ResourceUtils.getResourceId(getActivity(),"content"));
        String html = ResourceUtils.getString(getActivity(), "ne_sh_real_name_auth_no_complete_content");
        Spanned spanned;
        // Html.fromHtml(String) is deprecated from API 24, so newer devices use the flag overload;
        // FROM_HTML_MODE_LEGACY matches the output of the old single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(html);
        }
        content.setText(spanned);

    }




    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if(id == ResourceUtils.getResourceId(getActivity(),"btn_cancle")){
            //取消按钮
            close();
            // The flag is read before the IUtils.setLoginFlag(false) below, so the branch reflects
            // the state at the moment cancel is tapped; moving that reset above this check would
            // always take the loginFail path.
            if (IUtils.getLoginFlag()){
                //如果当前是已登陆,注销
                AccountUtil.setLoginFlag(getActivity(), false);
                HeartbeatManager.getInstance().reset();// 注销后重置心跳
                // Passes the fixed code 90881 along with the same reason string that the
                // login-failure branch uses.
                NPUserCenter.instance().getLoginListener().logoutSuccess(90881,
                        "not_real_name_auth_device_limited");
            }else{
                NPUserCenter.instance().getLoginListener().loginFail("not_real_name_auth_device_limited");
            }
            IUtils.setLoginFlag(false);
            // 登录失败后清除登录信息
            AccountUtil.recordAccount(getActivity(), false);
        }else if(id == ResourceUtils.getResourceId(getActivity(),"btn_agree")){
            //继续实名认证
            NeRealNameAuthFragment realNameAuthFragment = new NeRealNameAuthFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("pay", false);
            HeartbeatConfig.isClick = true;
            realNameAuthFragment.setArguments(bundle);
            // This branch leaves the current dialog open underneath; commitAllowingStateLoss lets
            // the add go through even after the activity has saved its state, where a plain commit
            // would throw.
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.add(realNameAuthFragment, "NeRealNameAuthFragment");
            ft.commitAllowingStateLoss();
        }else if(id == ResourceUtils.getResourceId(getActivity(),"close")){
            // Close only dismisses: unlike cancel, it leaves the login flags, the saved account
            // and the login listener untouched.
            dismissAllowingStateLoss();
        }
    }
}
