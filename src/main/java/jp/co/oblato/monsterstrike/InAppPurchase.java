/*
 * Static front end to a BillingDataSource for in-app products and subscriptions. setup disposes
 * any previous state, stores the activity and context, and creates the data source. setProductId
 * collects product ids, which requestProductDataStart hands to the data source before querying
 * product details and owned in-app purchases. Purchases go through startBuyProduct and finishing
 * through finishTransaction, each reporting progress through InAppPurchaseBase.setStatus. Those
 * paths dereference mBillingDataSource and me without a null check, so setup must run first.
 */
package jp.co.oblato.monsterstrike;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import jp.co.oblato.monsterstrike.billing.BillingDataSource;

public class InAppPurchase extends InAppPurchaseBase
{
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_SETUP_BASE				= 0;
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_CALL_BASE				= 10000;
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_CALLBACK_BASE			= 20000;
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_CALLBACK_RECIPT_BASE		= 30000;
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_CONSUME_BASE				= 40000;
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_CALLBACK_CONSUME_BASE	= 41000;

	/**
	 * Added by makeMsPlaytoreErrorCode to every code passed in, so UNKOWN_ERROR 99999 becomes
	 * 499999.
	 */
	private static final int MS_PLAYSTORE_ERROR_REQUEST_BASE				=400000;
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_DISCONNECT		=99998;
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_UNKOWN_ERROR		=99999;
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_UPDATE_PARAM_ERROR	=99997;
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_PRODUCTDETAILS_NOT_FOUND_ERROR		=99996;
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_MANY_PRODUCTS_ERROR		=99995;
	public static final int MS_PLAYSTORE_ERROR_REQUEST_BUY_NULL_SKU_DATAMAP_ERROR		=99994;

	private static final int REQUEST_CODE = 826;

	protected static String consumeProductId = "";
	/**
	 * Counts setup calls and is not reset by dispose; getErrorInfo reports it.
	 */
	protected static int setupCnt = 0;
	protected static List<String> additionalSkuListInApp = null;
    protected static List<String> additionalSkuListSubs = null;

	/**
	 * 初期化
	 */
	public static void setup( Activity act, Context ctx )
	{
		// cleanup
		dispose();

		// アプリのコンテキストを保持
		me = act;
		me_context = ctx;
		
		// add
		setupCnt++;

		// dispose has just nulled mBillingDataSource, so each setup that gets this far asks
		// getInstance for a data source.
		if( mBillingDataSource == null )
		{
			mBillingDataSource = BillingDataSource.getInstance(act.getApplication(), null, null, null);
		}
	}

	/**
	 * 終了
	 */
	public static void dispose()
	{
		// 破棄
		me = null;
		me_context = null;

		// An IllegalArgumentException from ending the connection is printed and ignored, so the
		// field is still cleared. Any other throwable propagates and leaves mBillingDataSource
		// set.
		if( mBillingDataSource != null ) {
			try {
				mBillingDataSource.billingClient.endConnection();
				BillingDataSource.instance = null;
				if (mBillingDataSource.isSetupFinish) {
					mBillingDataSource.billingClient.endConnection();
				}
				mBillingDataSource.isSetupFinish = false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			mBillingDataSource = null;
		}
	}

	/**
	 * Each id goes into the combined list and into exactly one typed list: type 1 to
	 * subscriptions, any other value to in-app. Duplicates are not filtered, so registering an id
	 * twice lists it twice.
	 */
	public static void setProductId(String pid, int type){
		if (additionalSkuList == null) {
			additionalSkuList = new ArrayList<String>();
		}
		LogUtil.d("InAppPurchase", pid);
		additionalSkuList.add(pid);
		if (additionalSkuListInApp == null) {
            additionalSkuListInApp = new ArrayList<String>();
        }
		if (additionalSkuListSubs == null) {
			additionalSkuListSubs = new ArrayList<String>();
		}
		LogUtil.d("InAppPurchase", pid);

		// 1 は定期購入
		if (type == 1) {
			additionalSkuListSubs.add(pid);
		} else {
			additionalSkuListInApp.add(pid);
		}

	}

	/**
	 * 商品リクエスト開始
	 */
	public static void requestProductDataStart()
	{

		if (InAppPurchaseBase.getStatus() == -999)
		{
			return;
		}

		try {
			// 開始
			InAppPurchaseBase.setStatus(2);

			//アイテムIDをリクエスト
			mBillingDataSource.setProductIdLists(additionalSkuListInApp, additionalSkuListSubs);
            mBillingDataSource.queryProductDetails();
            // 購入済みのアイテムを照会
            final BillingDataSource billingDataSource = mBillingDataSource;
            // Only in-app purchases are queried here. The callback uses the data source captured
            // in the local, so a later dispose or setup does not change which instance processes
            // the result.
            billingDataSource.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().
					setProductType(BillingClient.ProductType.INAPP).build(),
					(billingResult, purchases) -> billingDataSource.processPurchases(billingResult, purchases));
		}
		catch( Exception e )
		{
			// Any exception, including a missing data source, records 499999 as the store error
			// and ends with status -994.
			InAppPurchaseBase.setLastAppStoreError( makeMsPlaytoreErrorCode(MS_PLAYSTORE_ERROR_REQUEST_BUY_UNKOWN_ERROR ), "" );
			e.printStackTrace();
			// 失敗した場合アプリストアの問題で終了
			InAppPurchaseBase.setStatus(-994);
		}
	}

    public static int makeMsPlaytoreErrorCode( int errCode )
	{
		return MS_PLAYSTORE_ERROR_REQUEST_BASE + errCode;
	}

	public static String getErrorInfo()
	{
		if (mBillingDataSource == null) {
			// Yields count, connection state and a trailing comma, for example "1,null," when no
			// data source exists.
			return setupCnt + ",null,";
		}
		return setupCnt + "," + mBillingDataSource.billingClient.getConnectionState() + ",";
	}

	public static boolean isIabService()
	{
		// True only when a data source exists, its client reports CONNECTED and the data source
		// has marked setup finished.
		return mBillingDataSource != null
				&& mBillingDataSource.billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED
				&& mBillingDataSource.isSetupFinish;
	}

	public static void resetRequestProductId() {
		if(additionalSkuList != null) {
			additionalSkuList.clear();
		}
		if(additionalSkuListInApp != null) {
			additionalSkuListInApp.clear();
		}
		if(additionalSkuListSubs != null) {
			additionalSkuListSubs.clear();
		}
	}

	public static void setConsumeProductId(String productId)
	{
		consumeProductId = productId;
	}

	public static void setFinishPurchaseToken(String purchaseToken)
	{
		targetFinishPurchaseToken = purchaseToken;
	}

	/**
	 * レシートデータセット
	 */
	public static void setReciptData( String orderId, String originalJson, String signature, String productId )
	{
		targetOrderId = orderId;
		targetOriginalJson = originalJson;
		targetSignature = signature;
		targetProductId = productId;
		targetPrice = getItemPriceFromProductIdStr(targetProductId);
	}

	
	/**
	 * アイテムコンシューム
	 */
	public static void finishTransaction()
	{
		LogUtil.d("InAppPurchase", ">>> finishTransaction");

		LogUtil.d("InAppPurchase", "consumeProductId:" + consumeProductId);
		
		// Status goes to 100, then to 102 without any query when consumeProductId is already in
		// consumedProductIds.
		InAppPurchaseBase.setStatus(100);
		// clear
		setFinishPurchaseToken("");

		// 消費済みチェック
		if ( mBillingDataSource.consumedProductIds.contains( consumeProductId ) ) {
			// 消費済みなら消費は行わない
			// 消費済みで終了
			InAppPurchaseBase.setStatus(102);
		} else {
			final BillingDataSource billingDataSource = mBillingDataSource;
			// The product id is copied at call time, so a later setConsumeProductId does not
			// change which purchase findFinishedPurchase looks for.
			final String productId = consumeProductId;
			billingDataSource.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().
					setProductType(BillingClient.ProductType.INAPP).build(),
					(billingResult, purchases) -> billingDataSource.findFinishedPurchase(billingResult, purchases, productId));
		}
		LogUtil.d("InAppPurchase", "finishTransaction <<<");
	}

	
	/**
	 * 購入開始
	 */
	public static void startBuyProduct()
	{
		LogUtil.d("InAppPurchase", ">>>>>> startBuyProductID start : itemId=" + targetProductId);

		// 購入開始
		InAppPurchaseBase.setStatus(7);

		// Runs on the stored activity's UI thread. An invitation id of 0 or -1 sets status -995
		// and starts no purchase. Only ids registered through setProductId with type 1 use the
		// subscription flow; all others use launchPurchaseFlow.
		me.runOnUiThread(new Runnable(){
			public void run() {
				long pNo = getInvitationID();
				if(pNo == 0 || pNo == -1){
					InAppPurchaseBase.setStatus(-995);
				} else {
					if(additionalSkuListSubs.contains(targetProductId)) {
						mBillingDataSource.launchPurchaseFlowForType(me, targetProductId, BillingClient.ProductType.SUBS);
					} else {
						mBillingDataSource.launchPurchaseFlow(me, targetProductId);
					}

				}
			}

		});

	}

}
