/*
 * Shows a dialog, which back and outside taps cannot cancel, asking the user to confirm the name,
 * number and phone passed in its arguments, with an adult notice chosen from the adult argument.
 * Agree hands those values to RealNameRegProtocol. On success the listener saves the account data,
 * stacks NeRealNameAuthBlockFragment or NeHaveRealNameAuthFragment depending on the integer in the
 * success message, and dismisses this dialog. Tapping the title text opens NeUserCaisFragment,
 * while cancel and close only dismiss.
 */
package com.netease.npsdk.sh.protocol;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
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
import com.netease.npsdk.sh.heartbeat.InCaisCommon;
import com.netease.npsdk.sh.heartbeat.NeUserCaisFragment;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.usercenter.NPRealNameRegListener;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.usercenter.info.AcessInfo;
import com.netease.npsdk.usercenter.info.HistoryAccountsInfo;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.usercenter.protocol.RealNameRegProtocol;
import com.netease.npsdk.utils.ResourceUtils;

/**
 * 实名认证信息无误的确定弹窗
 */
public class NeRealNameAuthSureFragment extends BaseFragment{
    private Button btnAgree;
    private Button btnCancle;
    private RelativeLayout imClose;
    private String mName;
    private String mNumber;
    private String mPhone;
    private int mAdult;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(ResourceUtils.getLayoutId(
                getActivity(), "ne_sh_real_name_auth_sure_fragment"), container);
        getDialog().setCanceledOnTouchOutside(false);
        //弹窗不能由返回键取消
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    return true;
                }
                return false;
            }
        });
        // Arguments must be set before the dialog is created, or getArguments() returns null and
        // these reads throw; a missing string key leaves its field null, and a missing adult key
        // reads as 0.
        mName = getArguments().getString("name");
        mNumber = getArguments().getString("number");
        mPhone = getArguments().getString("phone");
        mAdult = getArguments().getInt("adult");
        getDialog().setCanceledOnTouchOutside(false);// 设置dialog外部不可点击
        initView(view);
        return view;
    }

    private void initView(View view){
        //点击阅读服务协议
        TextView content = (TextView)view.findViewById(ResourceUtils.getResourceId(getActivity(),"auth_sure_tile"));
        String html = ResourceUtils.getString(getActivity(), "ne_sh_real_name_auth_sure_content");
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(html);
        }
        content.setText(spanned);
        // This listener is attached directly rather than through this fragment as the buttons are,
        // and it adds NeUserCaisFragment over this dialog without dismissing it.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                NeUserCaisFragment neUserCaisFragment = new NeUserCaisFragment();
                ft.add(neUserCaisFragment, "NeUserCaisFragment");
                ft.commitAllowingStateLoss();
            }
        });

        btnAgree  = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(),"btn_agree"));
        btnAgree.setOnClickListener(this);
        btnCancle  = (Button) view.findViewById(ResourceUtils.getResourceId(getActivity(),"btn_cancle"));
        btnCancle.setOnClickListener(this);
        imClose = (RelativeLayout) view.findViewById(ResourceUtils.getResourceId(getActivity(),"close"));
        imClose.setOnClickListener(this);
        TextView adult = (TextView)view.findViewById(ResourceUtils.getResourceId(getActivity(),"adult"));
        // Only the value 1 gets the first text in dark grey; every other value, including 0 from a
        // missing key, gets the other text in red.
        if(mAdult==1){
            //已成年
            adult.setText(ResourceUtils.getString(getActivity(), "ne_sh_real_name_auth_sure_adult_content_one"));
            adult.setTextColor(Color.parseColor("#333333"));
        }else{
            adult.setText(ResourceUtils.getString(getActivity(), "ne_sh_real_name_auth_sure_adult_content"));
            adult.setTextColor(Color.parseColor("#E60113"));
        }
        TextView name = (TextView)view.findViewById(ResourceUtils.getResourceId(getActivity(),"name"));
        TextView number = (TextView)view.findViewById(ResourceUtils.getResourceId(getActivity(),"number"));
        TextView phone = (TextView)view.findViewById(ResourceUtils.getResourceId(getActivity(),"phone"));
        // TextView.setText accepts null, so a missing argument shows as an empty field.
        name.setText(mName);
        number.setText(mNumber);
        phone.setText(mPhone);
    }




    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if(id == ResourceUtils.getResourceId(getActivity(),"btn_agree")){
            // 进行实名认证注册接口
            new RealNameRegProtocol(getActivity(), mName,
                    mNumber, mPhone, new NPRealNameRegListener() {
                        @Override
                        public void realNameRegSuccess(String msg) {
                            int adult = 0;
                            // msg must be a decimal integer string: "1" gives adult 1, "0" gives
                            // 0, and a non-numeric string throws NumberFormatException before
                            // anything is saved.
                            adult = Integer.parseInt(msg);
                            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                            // This stores mAdult from the arguments, while the branch below uses
                            // adult parsed from msg, so the two values can differ.
                            UserInfo.setAdult(mAdult);
                            // 保存实名信息
                            AccountUtil.updateHistoryAccount(getActivity(),
                                    NPUserCenter.instance().accountList);
                            AccountUtil.recordAccount(getActivity(),
                                    true);
                            AcessInfo.savaUserLoginInfo(getActivity(), false);
                            HistoryAccountsInfo.setHistoryAccount(getActivity());
                            // With msg "1" the transaction adds NeRealNameAuthBlockFragment; any
                            // other number adds NeHaveRealNameAuthFragment instead.
                            if(adult == 1){
                                NeRealNameAuthBlockFragment authBlockFragment = new NeRealNameAuthBlockFragment();
                                ft.add(authBlockFragment, "NeRealNameAuthBlockFragment");
                                ft.commitAllowingStateLoss();
                            }else{
                                // recordNoRealNameUser is called with an empty string only when
                                // isRecordNoRealNameUser reports the current user id, turned into
                                // a string, as recorded.
                                if(InCaisCommon.isRecordNoRealNameUser(getActivity(), String.valueOf(UserInfo.getUserId()))){
                                    InCaisCommon.recordNoRealNameUser(getActivity(), "");
                                }
                                NeHaveRealNameAuthFragment neHaveRealNameAuthFragment = new NeHaveRealNameAuthFragment();
                                ft.add(neHaveRealNameAuthFragment, "NeHaveRealNameAuthFragment");
                                ft.commitAllowingStateLoss();
                            }
                            // This dialog is dismissed only after the next one is committed; the
                            // callback needs the fragment still attached, since getActivity() is
                            // dereferenced throughout it.
                            dismissAllowingStateLoss();
                        }

                        @Override
                        public void realNameRegFail(String msg) {
                        }
                    });

        }else if(id == ResourceUtils.getResourceId(getActivity(),"btn_cancle")){
            // Cancel and close both only dismiss, with no call to the login listener and no change
            // to saved account data.
            dismissAllowingStateLoss();
        }else if(id == ResourceUtils.getResourceId(getActivity(),"close")){
            dismissAllowingStateLoss();
        }
    }
}
