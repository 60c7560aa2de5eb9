/*
 * Shows a prompt that cannot be cancelled, offering a visitor account the choice of binding now or
 * closing. Both choices first store the current time under the user id in the LoginPrompt
 * preferences, which NeHaveRealNameAuthFragment reads to decide when to prompt again. Both then
 * set the login flag, report success to the login listener and show the toast. Binding also opens
 * NeWebViewActivity on the register URL, with a template picked from the region and the login type
 * list.
 */
package com.netease.npsdk.sh.protocol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.netease.npsdk.base.NPConst;
import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.login.NeWebViewActivity;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.login.bean.LoginType;
import com.netease.npsdk.sh.tool.ToastUtils;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.NPUserInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;

public class NeLoginPromptFragment extends BaseFragment implements View.OnClickListener{
    private Button btnBind;
    private RelativeLayout imClose;
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
        LogHelper.log("NeLoginPromptFragment onCreateView");
        View view = layoutInflater.inflate(ResourceUtils.getLayoutId(getActivity(), "ne_sh_bind_alert_fragment"), viewGroup);
        getDialog().setCanceledOnTouchOutside(false);
        // Back presses are swallowed and outside touches ignored, so one of the two buttons must
        // be used.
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
        imClose = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(), "close"));
        // Closing completes login without opening anything else; the timestamp is written first,
        // so the next prompt check measures from this dismissal.
        imClose.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               modifyAgreeStatus(String.valueOf(UserInfo.getUserId()), System.currentTimeMillis());
               IUtils.setLoginFlag(true);
               NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(),
                       UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
               NPUserCenter.instance().getLoginListener()
                       .loginSuccess(userinfo);
               ToastUtils.getInstance(getActivity()).show();
               close();
           }
       });
        btnBind = (Button)  view.findViewById(ResourceUtils.getResourceId(getActivity(), "bind"));
        btnBind.setOnClickListener(this);
    }

    /**
     * Uses commit(), which finishes the write before returning, so the stored time is in place
     * before login is reported to the listener.
     */
    public void modifyAgreeStatus(String userId,long time) {
        SharedPreferences sp = getActivity().getSharedPreferences("LoginPrompt", Context.MODE_PRIVATE);
        sp.edit().putLong(userId,time).commit();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceUtils.getResourceId(getActivity(), "bind")) {
            modifyAgreeStatus(String.valueOf(UserInfo.getUserId()), System.currentTimeMillis());


            IUtils.setLoginFlag(true);
            NPUserInfo userinfo = new NPUserInfo(UserInfo.getUserId(),
                    UserInfo.getUserName(), UserInfo.getSessionId(), UserInfo.getExtend());
            NPUserCenter.instance().getLoginListener()
                    .loginSuccess(userinfo);
            ToastUtils.getInstance(getActivity()).show();




            Intent intent = new Intent(getActivity(), NeWebViewActivity.class);
            NPConst.IS_EMAIL_LOGIN = false;
            intent.putExtra("url", NPConst.REGISTER_URL);
            intent.putExtra("type", "mobile");

            // isHave ends true only if some entry matches the region's type, because the loop
            // breaks on the first match. Region 0 looks for type 3, region 1 for type 1, and any
            // other region or an empty list leaves it false. Example: region 0 with types [1, 3]
            // stops at the second entry and picks template 1, while region 2 always gets template
            // 3.
            boolean isHave = false;
            switch (LoginInfo.mRegion){
                case 0:
                    for (LoginType loginType : LoginInfo.mListLoginTypes) {
                        LogHelper.log("type+++++++++"+loginType.getType());
                        LogHelper.log("type1+++++++++3");
                        if(loginType.getType() == 3){
                            isHave = true;
                            break;
                        }else {
                            isHave = false;
                        }
                    }
                    break;
                case 1:
                    for (LoginType loginType : LoginInfo.mListLoginTypes) {
                        if(loginType.getType() == 1){
                            isHave = true;
                            break;
                        }else {
                            isHave = false;
                        }
                    }
                    break;
            }
            if(isHave){
                intent.putExtra("template", 1);
            }else {
                intent.putExtra("template", 3);
            }
            intent.putExtra("bind", 1);
            startActivity(intent);
            close();
        }
    }
}
