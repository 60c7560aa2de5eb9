/*
 * Starts an Alipay payment through NPDrateNor with type 1001 as soon as the activity is created,
 * and shows a loading dialog over its layout. Results arrive on two paths. The listener passed to
 * pay() sends success to the NPPayCenter listener; on failure it dismisses the dialog, finishes
 * and reports code 3 there. The PaymentManager callbacks dismiss the dialog, finish, and report to
 * the static listener that NePayFragment exposes, with code 0 for success and 3 for failure.
 */
package com.netease.npsdk.sh.pay;

import android.os.Bundle;

import com.netease.npsdk.pay.NPPayCenter;
import com.netease.npsdk.pay.dratenor.NPDrateNor;
import com.netease.npsdk.pay.dratenor.NPDrateNorListener;
import com.netease.npsdk.sh.customview.BaseActivity;
import com.netease.npsdk.usercenter.widget.LoadingDialog;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;
import com.dratenor.sdk.PaymentManager;
import com.dratenor.sdk.models.Payment;

import java.util.HashMap;

/**
 * Opened by NePayFragment when the user confirms pay type 1001.
 */
public class NeDrateNorActivity extends BaseActivity implements PaymentManager.PaymentManagerEventListener {

    private LoadingDialog mLoadingDialog;

    @Override
    public boolean canLandScreen() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is shown before setContentView, so it covers the screen while the payment
        // starts.
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.show();
        setContentView(ResourceUtils.getLayoutId(this, "ne_sh_dratenor_layout"));
        LogHelper.log("dratenor alipay 1");
        // Type 1001 matches the smart2alipay case in NePayFragment.
        NPDrateNor.instance().pay(this, 1001, Payment.PaymentProvider.ALIPAY, new NPDrateNorListener() {
            @Override
            public void onSuccess(int code, final String msg) {
                // Posting through runOnUiThread runs the listener on the main thread, whatever
                // thread calls onSuccess.
                NeDrateNorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NPPayCenter.instance().getPayListener().paySuccess(msg);
                    }
                });
            }

            @Override
            public void onFail(int code, final String msg) {
                // The isDestroyed guard stops the dialog from being touched after the activity has
                // gone.
                if (!isDestroyed() && (mLoadingDialog != null)) {
                    mLoadingDialog.dismiss();
                }
                NeDrateNorActivity.this.finish();
                // runOnUiThread is still called after finish(), so the failure is reported while
                // the activity closes.
                NeDrateNorActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NPPayCenter.instance().getPayListener().payFail(3, msg);
                    }
                });
            }
        });
    }

    @Override
    public void onPaymentFailure(Payment payment) {
        LogHelper.log("NPDrateNor onPaymentFailure. Payment failed from: " + payment.getInstructions());
        if (!isDestroyed() && (mLoadingDialog != null)) {
            mLoadingDialog.dismiss();
        }
        NeDrateNorActivity.this.finish();
        // getNPS2PListener stays null until a NePayFragment has run onCreateView.
        NePayFragment.getNPS2PListener().onFail(3, "NPDrateNor onPaymentFailure.");
    }

    @Override
    public void onPaymentSuccess(Payment payment, HashMap<String, Object> body) {
        LogHelper.log("NPDrateNor onPaymentSuccess. Payment successful from : " + payment.getType());
        if (!isDestroyed() && (mLoadingDialog != null)) {
            mLoadingDialog.dismiss();
        }
        NeDrateNorActivity.this.finish();
        // Code 0 goes to NePayFragment's s2pListener.onSuccess, which closes that dialog and
        // forwards the message as the order id.
        NePayFragment.getNPS2PListener().onSuccess(0, "NPDrateNor onPaymentSuccess.");
    }

    protected void onPause() {
        super.onPause();
    }

}
