/*
 * Starts a WeChat Pay payment by checking that the WeChat app is installed and recent enough, then
 * asking the pay server for a prepay order over the SDK's binary protocol. The signed fields from
 * the reply are then handed to the WeChat SDK. Each failure is posted as a message to a Handler,
 * which shows a toast and calls the listener's payFail. The activity and listener are stored on
 * each call and read later by that handler, so they always belong to the latest wxPay call.
 */
package com.netease.npsdk.pay.channel;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.netease.npsdk.pay.NPPayListener;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.utils.ComReq;
import com.netease.npsdk.utils.IHttpListener;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.IPW;
import com.netease.npsdk.utils.LogHelper;
import com.netease.npsdk.utils.ResourceUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPay {
	public static final int WX_PAY_SUCCESS = 1;
	public static final int WX_PAY_ERROR = 2;
	public static final int NETWORK_ERROR = 3;
	private static WXPay instance = null;

	private Activity mActivity;
	private NPPayListener mResultListener = null;

	public static synchronized WXPay instance() {
		if (instance == null) {
			instance = new WXPay();
		}
		return instance;
	}

	/**
	 * A Handler built without a Looper binds to the Looper of the thread that creates the WXPay,
	 * meaning the first caller of instance(), so that thread must have one.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A network failure shows the localized network text and passes it, with code
			// NETWORK_ERROR, to the listener.
			if (msg.what == NETWORK_ERROR) {
				Toast.makeText(mActivity, ResourceUtils.getString(mActivity, "toastmsg_network_error"), Toast.LENGTH_LONG)
						.show();
				mResultListener.payFail(NETWORK_ERROR, ResourceUtils.getString(mActivity, "toastmsg_network_error"));
			} else if (msg.what == WX_PAY_ERROR) {
				String payRet = "请求微信支付失败";
				if (payRet != null && !payRet.isEmpty()) {
					payRet = String.valueOf(msg.obj);
				}
				Toast.makeText(mActivity, payRet, Toast.LENGTH_LONG).show();
				mResultListener.payFail(NETWORK_ERROR, payRet);
			}
		}
	};

	public void wxPay(final Activity activity, NPPayListener eventHandler) {
		mActivity = activity;
		mResultListener = eventHandler;
		IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, WXfg.APPID);

		// Minimum WeChat API level that supports payment
		boolean isPaySupported = msgApi.getWXAppSupportAPI() >= 570425345;
		boolean isInstall = msgApi.isWXAppInstalled();

		// "Not installed" and "too old" produce the same message; only an installed, supporting
		// app goes on to request a prepay id.
		if (!isInstall) {
			sendMessage(WX_PAY_ERROR, ResourceUtils.getString(activity, "toastmsg_wechatpay_notinstalled"));
		} else if (isPaySupported) {
			requestWXPrepayID(activity, msgApi);
		} else {
			sendMessage(WX_PAY_ERROR, ResourceUtils.getString(activity, "toastmsg_wechatpay_notinstalled"));
		}
	}

	public void requestWXPrepayID(final Activity activity, final IWXAPI msgApi) {
		// Each UTF-8 field is written with a ULEB128 length prefix in a fixed order, so reordering
		// these writes would shift every field on the server side.
		IPW w = new IPW();
		w.writeUTF8WithULEB128Length("APP");
		w.writeUTF8WithULEB128Length(WXfg.APPID);
		// The app secret and the API key stay with the pay server, which signs the order.
		w.writeUTF8WithULEB128Length("");
		w.writeUTF8WithULEB128Length(WXfg.MCHID);
		w.writeUTF8WithULEB128Length("");
		w.writeUTF8WithULEB128Length(WXfg.NOTIFY_URL);
		w.writeUTF8WithULEB128Length("5.1.4");
		LogHelper.log("requestWXPrepayID+++++++");
		ComReq cq = new ComReq();
		cq.request(activity, 7, false, w, NPSdkProtocol.WEIXIN_GET_PREPAYID_REQ,
				NPSdkProtocol.WEIXIN_GET_PREPAYID_RESP, new IHttpListener() {

					@Override
					public void response(boolean result, IPR r, String notes) {
						LogHelper.log("requestWXPrepayID r:" + result + "   notes:" + notes);
						if (result) {
							// The reply must be read in order: a U16 result code and a message,
							// then on code 0 the prepayId, timestamp, sign and nonceStr strings.
							int resultcode = r.readU16();
							String msg = r.readUTF8AsStringWithULEB128Length();
							LogHelper.log("requestWXPrepayID #resultcode=" + resultcode + " #msg=" + msg);

							if (resultcode == 0) {

								String prepayId = r.readUTF8AsStringWithULEB128Length();
								String timestamp = r.readUTF8AsStringWithULEB128Length();
								String sign = r.readUTF8AsStringWithULEB128Length();
								String nonceStr = r.readUTF8AsStringWithULEB128Length();

								PayReq req = new PayReq();
								req.appId = WXfg.APPID;
								req.partnerId = WXfg.MCHID;
								req.prepayId = prepayId;
								// "Sign=WXPay" is the fixed package value the WeChat SDK expects
								// for app payments.
								req.packageValue = "Sign=WXPay";
								req.nonceStr = nonceStr;
								req.timeStamp = timestamp;
								req.sign = sign;
								LogHelper.log("requestWXPrepayID prepayId = " + prepayId + " timestamp = " + timestamp
										+ " sign = " + sign + " nonceStr = " + nonceStr);
								// false means the request could not be handed to WeChat; a payment
								// WeChat accepts is never reported from this class.
								boolean sendReq = msgApi.sendReq(req);
								LogHelper.log("requestWXPrepayID sendReq = " + sendReq + " #errormsg=" + msg);
								if (!sendReq) {
									sendMessage(WX_PAY_ERROR, ResourceUtils.getString(mActivity, "toastmsg_wechatpay_notinstalled"));
								}
							} else {
								sendMessage(WX_PAY_ERROR, msg);
							}
						} else {
							// A transport failure always ends as a network error, whatever the
							// notes say.
							if (notes != null && notes.equals("networkerror")) {
								sendMessage(NETWORK_ERROR, ResourceUtils.getString(mActivity, "toastmsg_network_error"));
							} else {
								sendMessage(NETWORK_ERROR, ResourceUtils.getString(mActivity, "toastmsg_network_error"));
							}
						}
					}
				});

	}

	/**
	 * Wrapping the code and text in a Message lets the toast and listener run on the handler's
	 * thread even when called from the HTTP callback.
	 */
	private void sendMessage(int code, String errorMsg) {
		Message msg = new Message();
		msg.what = code;
		msg.obj = errorMsg;
		handler.sendMessage(msg);
	}

}
