/*
 * Runs in-game purchases and platform recharges through one shared object that keeps the caller's
 * listener, activity and pay info, asks the order-info service for the order and then shows the
 * payment fragment. For verified minors, pay first asks the heartbeat service for a spending
 * check. Depending on the returned status and age, it then either shows a tips dialog or continues
 * into the ordinary flow. The ordinary flow reads mPayInfo rather than the payItem argument, so
 * setPayInfo must have been called before pay or doPay. Every failure goes back through the most
 * recently stored listener.
 */
package com.netease.npsdk.pay;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.widget.Toast;

import com.netease.npsdk.analysis.NpAnalysis;
import com.netease.npsdk.base.OrderInfo;
import com.netease.npsdk.helper.NPInfoListener;
import com.netease.npsdk.helper.NPPayInfo;
import com.netease.npsdk.helper.NPSDKHelper;
import com.netease.npsdk.protocol.PayInfoIml;
import com.netease.npsdk.sh.heartbeat.HeartbeatUtils;
import com.netease.npsdk.sh.heartbeat.NePayTipsFragment;
import com.netease.npsdk.sh.heartbeat.bean.PayCheckResponse;
import com.netease.npsdk.sh.login.bean.LoginInfo;
import com.netease.npsdk.sh.pay.NePayFragment;
import com.netease.npsdk.usercenter.info.UserInfo;
import com.netease.npsdk.usercenter.protocol.GiftInfoIml;
import com.netease.npsdk.utils.ResourceUtils;

public class NPPayCenter implements PayManager {

	public static final String ACCOUNT_NAME = "ACCOUNT_NAME";

	private NPPayListener mPayListener;

	private NPPayInfo mPayInfo;

	private Activity mActivity;

	/**
	 * volatile lets the double-checked locking in instance() hand other threads a fully built
	 * object without locking on every call.
	 */
	private static volatile NPPayCenter instance = null;

	private NPPayCenter() {
	}

	public static NPPayCenter instance() {
		if (instance == null) {
			synchronized (NPPayCenter.class) {
				if (instance == null) {
					instance = new NPPayCenter();
				}
			}
		}
		return instance;
	}


    /**
     * 初始化
     * @param context
     */
	@Override
	public void init(Context context) {
		NPPayInterface.instance().init(context);
	}



    /**
     * 充值
     * @param activity
     * @param payItem
     * @param listener
     */
	@Override
	public void pay(final Activity activity, final NPPayInfo payItem, NPPayListener listener) {
		// Listener and activity are shared with the private pay and every async callback, so a
		// second call before the first finishes replaces them for both.
		mPayListener = listener;
		mActivity = activity;
		// Minors who are verified go through the payment limit check first
		if (UserInfo.getAdult() == 0 && UserInfo.getVerified() == 1) {
			// productPrice is in hundredths, so 600 becomes 6.0; the same value, cast to float, is
			// sent with the check request.
			final double currentPay = payItem.productPrice * 1.0 / 100;
			HeartbeatUtils.payCheck(new HeartbeatUtils.ResponseCallback<PayCheckResponse>() {
				@Override
				public void onResult(PayCheckResponse response) {
					switch (response.getStatus()) {
						case 200://成功
                            // With status 200, an age from 8 through 15 or from 16 through 17
                            // shows the tips dialog and stops. For example, age 12 picks the first
                            // code and age 17 the second, while any other age falls through to
                            // pay(activity).
                            if (response.getAge() >= 8 && response.getAge() < 16) {
                                NePayTipsFragment nePayTipsFragment = NePayTipsFragment.newInstance(2000816, currentPay, response.getPaidAmount(), response.getMonthCanPayAmount());
                                nePayTipsFragment.showAllowingStateLoss(mActivity.getFragmentManager(), "NePayTipsFragment");
                                break;
                            } else if (response.getAge() >= 16 && response.getAge() < 18) {
                                NePayTipsFragment nePayTipsFragment = NePayTipsFragment.newInstance(2001618, currentPay, response.getPaidAmount(), response.getMonthCanPayAmount());
                                nePayTipsFragment.showAllowingStateLoss(mActivity.getFragmentManager(), "NePayTipsFragment");
                                break;
                            }
							pay(activity);
							break;
						// These statuses hand their own code to the tips dialog, together with the
						// paid and monthly allowed amounts from the response, and the order is not
						// started.
						case 140013:
						case 140014:
						case 140015:
						case 140016:
						case 140017: {
							NePayTipsFragment nePayTipsFragment = NePayTipsFragment.newInstance(response.getStatus(), currentPay, response.getPaidAmount(), response.getMonthCanPayAmount());

							nePayTipsFragment.showAllowingStateLoss(mActivity.getFragmentManager(), "NePayTipsFragment");
							break;
						}
						// Any other status is reported as failure code 3, the same code used when
						// no pay types are loaded.
						default:
							Toast.makeText(activity, ResourceUtils.getString(activity, "errormsg_pay_no_support"), Toast.LENGTH_LONG).show();
							mPayListener.payFail(3, "pay failed");
							break;
					}
				}
			}, (float) (payItem.productPrice * 1.0 / 100));
		} else {
			// Adults and unverified users skip the spending check entirely.
			pay(activity);
		}

	}



	public NPPayListener getPayListener() {
		return mPayListener;
	}

	public void setPayInfo(NPPayInfo info) {
		mPayInfo = info;
	}

	public NPPayInfo getPayInfo() {
		return mPayInfo;
	}

	public void setPayListener(NPPayListener listener) {
		mPayListener = listener;
	}


	/**
	 * 校验礼包码
	 * 
	 * @param activity
	 * @param giftCode
	 * @param callback
	 */
	public void checkGiftCode(Activity activity, final String giftCode, final NPInfoListener callback) {
		GiftInfoIml.instance().checkGiftCode(activity, giftCode, callback);
	}

	@Override
	public void rechargeCurrency(Activity activity, String orderid, NPPayListener listener) {
		mPayListener = listener;
		// Recharges use order type 1 here and 2 in rechargeWallet, with zero price and the order
		// id filling both id slots. Only errors are handled; success needs no further step in this
		// class.
		OrderInfo.init(1, "充值平台币", 0L, orderid, orderid, "", "");
		PayInfoIml.instance().getPayInfo(activity, new NPInfoListener() {
			@Override
			public void onCallBack(int errorCode, String msg) {
				if (errorCode != 0) {
					mPayListener.payFail(4, msg);
				}
			}
		});
	}

	@Override
	public void rechargeWallet(Activity activity, String orderid, NPPayListener listener) {
		mPayListener = listener;
		OrderInfo.init(2, "充值钱包", 0L, orderid, orderid, "", "");
		PayInfoIml.instance().getPayInfo(activity, new NPInfoListener() {
			@Override
			public void onCallBack(int errorCode, String msg) {
				if (errorCode != 0) {
					mPayListener.payFail(4, msg);
				}
			}
		});
	}

	public void doPay(Activity activity) {
		pay(activity);
	}

	private void pay(Activity activity){
		// The order is logged to analytics before any check, so even an attempt that fails right
		// after is recorded, with price converted from hundredths.
		NpAnalysis.getInstance(activity).AnalysisOrder(mPayInfo.orderid, mPayInfo.getCurrentcyType(), mPayInfo.productPrice / 100f);


		// A null or empty pay type list fails with code 3 before any order request is made.
		if (LoginInfo.mListPayTypes == null || LoginInfo.mListPayTypes.size() <= 0) {
			Toast.makeText(activity, ResourceUtils.getString(activity, "errormsg_pay_no_support"), Toast.LENGTH_LONG).show();
			mPayListener.payFail(3, "pay failed");
			return;
		}

		// Item purchases use order type 0, unlike the 1 and 2 given by the recharge methods.
		OrderInfo.init(0,
				mPayInfo.mProductId,
				mPayInfo.productName, mPayInfo.productPrice,
				mPayInfo.orderid,mPayInfo.callbackInfo, mPayInfo.callbackURL, mPayInfo.mCurrentcyType);

		// The callback uses mActivity rather than the parameter; in the minor-check flow both are
		// the activity stored by the public pay.
		PayInfoIml.instance().getPayInfo(mActivity, new NPInfoListener() {
			@Override
			public void onCallBack(int errorCode, String msg) {
				if (errorCode == 0) {
					NPSDKHelper.hideFloatView(mActivity);
					// The tag lookup keeps a second NePayFragment from being added while one is
					// attached. commitAllowingStateLoss avoids an exception if the activity has
					// already saved its state.
					if (mActivity.getFragmentManager().findFragmentByTag("NePayFragment") == null) {
						NePayFragment nePayFragment = new NePayFragment();
						FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
						transaction.add(nePayFragment, "NePayFragment");
						transaction.commitAllowingStateLoss();
					}
				} else {
					// Order-info failures are reported with code 4, the same as in the recharge
					// methods.
					mPayListener.payFail(4, msg);
				}
			}
		});

	}
}
