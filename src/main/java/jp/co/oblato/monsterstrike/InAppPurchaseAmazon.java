package jp.co.oblato.monsterstrike;

import android.app.Activity;
import android.content.Context;

import com.amazon.device.iap.PurchasingService;

import jp.co.oblato.monsterstrike.amazon.MSAmazonIapManager;
import jp.co.oblato.monsterstrike.amazon.MSAmazonPurchasingListener;

/**
 * Static front end to the Amazon store, as InAppPurchase is to Google Play. setup registers the
 * listener and asks for the account and its outstanding receipts; startBuyProduct buys
 * targetProductId. The answers reach MSAmazonPurchasingListener, which sets the status.
 */
public class InAppPurchaseAmazon extends InAppPurchaseBase
{
	public static MSAmazonIapManager iapManager = null;

	public static void setup( Activity act, Context ctx )
	{
		me = act;
		me_context = ctx;
		iapManager = new MSAmazonIapManager();
		PurchasingService.registerListener(ctx.getApplicationContext(), new MSAmazonPurchasingListener(iapManager));
		InAppPurchaseBase.setStatus(2);
		PurchasingService.getUserData();
		PurchasingService.getPurchaseUpdates(false);
	}

	public static void startBuyProduct()
	{
		InAppPurchaseBase.setStatus(7);
		PurchasingService.purchase(targetProductId);
	}

	public static int makeMsPlaytoreErrorCode( int errCode )
	{
		return InAppPurchase.makeMsPlaytoreErrorCode(errCode);
	}

	/** The receipt in hand becomes the receipt that the game sends for verification. */
	public static void setTargetReceipt()
	{
		targetOrderId = iapManager.receiptId;
		targetOriginalJson = iapManager.receiptJson.toString();
		targetSignature = iapManager.userId;
	}
}
