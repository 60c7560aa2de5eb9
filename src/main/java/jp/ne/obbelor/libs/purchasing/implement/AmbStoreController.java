/*
 * Connects in-app purchases from the native game code to the NetEase SDK payment flow, then
 * reports the outcome back to native code. init creates one shared instance that keeps the
 * Activity. purchase hands the request to NEOnlineHelper.pay and registers that instance as the
 * result listener. Each SDK callback (onSuccess, onFailed, onOderNo) is queued onto the Cocos2d-x
 * GL thread and passed to its matching native method. After deinit clears the instance, purchase
 * returns false until init runs again.
 */
package jp.ne.obbelor.libs.purchasing.implement;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.nusdk.helper.NEOnlineHelper;
import com.netease.nusdk.helper.NEOnlinePayResultListener;

import java.util.Set;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * アプリ内購入管理クラス
 */
public class AmbStoreController implements NEOnlinePayResultListener
{
	// シングルトン
	private static AmbStoreController _instance = null;
	
	// クエリ用
	private Set<String> _querySkuSet = null;

	/** 本体 Activity */
	private Activity _mainActivity = null;

	/**
	 *	構築済みチェック
	 */
	public static void init(Activity mainActivity)
	{
		// A second init call is ignored, so the first Activity stays in use until deinit clears
		// the instance.
		if(_instance != null)
		{
			return;
		}
		
		_instance = new AmbStoreController();
		_instance._mainActivity = mainActivity;
	}
	
	public static void deinit()
	{
		if(_instance != null)
		{
			_instance._querySkuSet = null;
			_instance = null;
		}
	}
	
	/**
	 * 商品の購入を開始します  
	 * @param productIdentifier　商品識別子
	 * @param productName　商品名
	 * @param price　価格
	 * @param gameId　ゲーム識別子
	 * @param extra　付加情報
	 * @return 購入処理を開始できたかどうか
	 */
	public static boolean purchase(String productIdentifier, String productName, int price, String gameId,String extra)
	{
		// Verify
		if(_instance == null)
		{
			// Before init, or after deinit, the purchase is refused without contacting the SDK.
			return false;
		}

		if(TextUtils.isEmpty(productIdentifier))
		{
			return false;
		}
		
		// The currency is fixed to "CNY" and the quantity to 1, and price is passed through
		// unchanged. A true result only means the request was handed over; the outcome arrives
		// later through the listener callbacks below.
		NEOnlineHelper.pay(_instance._mainActivity, price, productName, productIdentifier, "CNY", 1, gameId, extra, _instance);

		// 呼び出しに成功し、購入確認を実行中です。
		return true;
	}

	/** 
	 * 購入結果を native 側へ通知します。
	 */
	private native void netEaseStoreControllerPurchaseSuccess(String orderNo);
	/**
	 * Failure carries the SDK's status string rather than an order number.
	 */
	private native void netEaseStoreControllerPurchaseFailed(String status);
	/**
	 * The order number is reported on its own, separately from success or failure.
	 */
	private native void netEaseStoreControllerPurchaseOrderNumber(String orderNo);

	private void eventPurchaseSuccess(final String orderNo)
	{
		// runOnGLThread queues the Runnable for the thread that runs the Cocos2d-x game loop, so
		// native code is entered there and not on the thread the SDK called back on.
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				netEaseStoreControllerPurchaseSuccess(orderNo);
			}
		});
	}

	private void eventPurchaseFailed(final String status)
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				netEaseStoreControllerPurchaseFailed(status);
			}
		});
	}

	private void eventPurchaseOrderNumber(final String orderNo)
	{
		Cocos2dxHelper.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				netEaseStoreControllerPurchaseOrderNumber(orderNo);
			}
		});
	}


	/**
	 *	購入結果コールバック。
	 */

	@Override
	public void onSuccess(String orderNo)
	{
		eventPurchaseSuccess(orderNo);

	}

	@Override
	public void onFailed(String status)
	{
		eventPurchaseFailed(status);
	}

	@Override
	public void onOderNo(String orderNo)
	{
		// The order-number callback is forwarded in the same way as success and failure, each to
		// its own native method.
		eventPurchaseOrderNumber(orderNo);
	}
}
