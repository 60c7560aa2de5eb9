/*
 * A confirmation dialog for removing one saved account. onCreateView inflates the layout, reads
 * the target User from the arguments and wires both buttons to this fragment. Cancel broadcasts
 * "NoDeleteUser". Ok deletes the stored account, clears a matching record of a user without
 * real-name verification, and broadcasts an app-specific delete action. Both buttons then dismiss
 * the dialog.
 */
package com.netease.npsdk.sh.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.netease.npsdk.sh.customview.BaseFragment;
import com.netease.npsdk.sh.heartbeat.InCaisCommon;
import com.netease.npsdk.sh.login.bean.User;
import com.netease.npsdk.sh.tool.AccountUtil;
import com.netease.npsdk.usercenter.NPUserCenter;
import com.netease.npsdk.utils.IUtils;
import com.netease.npsdk.utils.ResourceUtils;

public class DeleteAccountFragment extends BaseFragment {
    private User mUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(
                ResourceUtils.getLayoutId(getActivity(),
                        "ne_sh_delete_account_layout"), container);
        // Touches outside the dialog do not close it, so only the buttons end it by touch.
        getDialog().setCanceledOnTouchOutside(false);
        // The caller must pass a serializable User under the "index" key. Without arguments,
        // getArguments() returns null and this line throws.
        mUser = (User) getArguments().getSerializable("index");
        initView(view);
        return view;
    }

    private void initView(View view) {
        Button tvCancle = (Button) view.findViewById(ResourceUtils
                .getResourceId(getActivity(), "cancle"));
        tvCancle.setOnClickListener(this);
        Button tvOk = (Button) view.findViewById(ResourceUtils.getResourceId(
                getActivity(), "ok"));
        tvOk.setOnClickListener(this);
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Both button ids are looked up by resource name on every click and then compared with the
        // clicked view's id.
        if (v.getId() == ResourceUtils.getResourceId(getActivity(), "cancle")) {
            Intent intent = new Intent();
            intent.setAction("NoDeleteUser");
            getActivity().sendBroadcast(intent);
            dismissAllowingStateLoss();
        } else if (v.getId() == ResourceUtils
                .getResourceId(getActivity(), "ok")) {
            // The stored account is deleted by its account string, while the record check below
            // matches on the uid.
            AccountUtil.deleteAccount(getActivity(), NPUserCenter.instance().accountList, mUser.getAccount());
            if (InCaisCommon.isRecordNoRealNameUser(getActivity(),
                    mUser.getUid())) {
                InCaisCommon.recordNoRealNameUser(getActivity(), "");
            }
            Intent intent = new Intent();
            // The middle app id is appended to the action, so only receivers registered for that
            // exact string react.
            intent.setAction("DeleteUser_" + IUtils.getMiddleAppid());
            getActivity().sendBroadcast(intent);
            dismissAllowingStateLoss();
        }
    }
}
