package jp.co.oblato.monsterstrike;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import jp.co.oblato.monsterstrike.billing.BillingDataSource;

/**
 * State shared by the purchase front ends and read back by the native game: the stored activity,
 * the Google Play data source, the requested product ids, the receipt of the purchase in hand,
 * the progress status and the last store error.
 */
public class InAppPurchaseBase
{
	public static Activity me = null;
	public static Context me_context = null;
	public static BillingDataSource mBillingDataSource = null;
	public static List<String> additionalSkuList = null;

	public static String targetFinishPurchaseToken = "";
	public static String targetOrderId = "";
	public static String targetOriginalJson = "";
	public static String targetSignature = "";
	public static String targetProductId = "";
	public static String targetPrice = "";

	/** The game's player id that a purchase is made for; 0 and -1 mean none. */
	public static long invitationID = 0;

	protected static volatile int status = 0;
	public static int lastAppStoreError = 0;
	public static String lastAppStoreErrorMessage = "";

	public static int getStatus()
	{
		return status;
	}

	public static void setStatus(int st)
	{
		LogUtil.d("InAppPurchase", "status:" + st);
		status = st;
	}

	public static void setLastAppStoreError(int code, String message)
	{
		lastAppStoreError = code;
		lastAppStoreErrorMessage = message;
	}

	/** The store's formatted price of a queried product, or "" when its details are not known. */
	public static String getItemPriceFromProductIdStr(String productId)
	{
		if (mBillingDataSource == null) {
			return "";
		}
		return mBillingDataSource.getFormattedPrice(productId);
	}

	public static long getInvitationID()
	{
		return invitationID;
	}
}
