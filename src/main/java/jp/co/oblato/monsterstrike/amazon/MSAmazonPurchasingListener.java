/*
 * Receives the asynchronous callbacks of the Amazon in-app purchasing library and turns them into
 * state on the shared MSAmazonIapManager and status codes in InAppPurchaseBase. A successful
 * purchase, or an outstanding receipt found by an update query, copies the receipt JSON, receipt
 * ID and user ID into the manager. It then calls InAppPurchaseAmazon.setTargetReceipt and sets a
 * positive status. Failures record a store error code, built from the status ordinal plus an
 * offset, and set a negative status. User-data responses pass only the user ID, or null, to the
 * manager, and product-data responses are just logged.
 */
package jp.co.oblato.monsterstrike.amazon;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Iterator;

import jp.co.oblato.monsterstrike.InAppPurchaseAmazon;
import jp.co.oblato.monsterstrike.InAppPurchaseBase;
import jp.co.oblato.monsterstrike.LogUtil;

public class MSAmazonPurchasingListener implements PurchasingListener
{
    /**
     * Set once by the constructor; every callback writes its results into this manager instead of
     * returning them.
     */
    public final MSAmazonIapManager iapManager;

    public MSAmazonPurchasingListener(final MSAmazonIapManager manager)
    {
        iapManager = manager;
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response)
    {

        // Product data only produces log lines here; neither outcome changes purchase state or
        // status.
        final ProductDataResponse.RequestStatus status = response.getRequestStatus();
        LogUtil.d("MSAmazonIAP","onProductDataResponse: RequestStatus (" + status + ")");

        switch (status)
        {
            case SUCCESSFUL:
            	LogUtil.d("MSAmazonIAP",
                        "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

                LogUtil.d("MSAmazonIAP","onProductDataResponse: " + response.getUnavailableSkus().size()
                        + " unavailable skus");
                break;
            case FAILED:
            case NOT_SUPPORTED:
                LogUtil.d("MSAmazonIAP","onProductDataResponse: failed, should retry request");
                break;
        }
    }

    /**
     * The call to PurchasingService.purchase for a specific
     * product has returned.
     */
    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
    {

       	final String requestId = purchaseResponse.getRequestId().toString();
        final String userId = purchaseResponse.getUserData().getUserId();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        LogUtil.d("MSAmazonIAP","onPurchaseResponse: requestId (" + requestId + ") userId (" + userId
                + ") purchaseRequestStatus (" + status + ")");
        // Every branch sets exactly one status, and the three failure branches record an error
        // code before setting it.
        switch (status)
        {
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
                final String userId1 = purchaseResponse.getUserData().getUserId();
                // The manager receives the purchasing user ID before the receipt fields are
                // written.
                this.iapManager.handleUserId(userId1);
                LogUtil.d("MSAmazonIAP","onPurchaseResponse: receipt json:" + receipt.toJSON());
                final UserData userData = purchaseResponse.getUserData();

                // The receipt fields are filled before setTargetReceipt and setStatus(8), so code
                // reacting to the status finds the receipt already stored.
                this.iapManager.receiptJson = receipt.toJSON();
                this.iapManager.userId = userData.getUserId();
                this.iapManager.receiptId = receipt.getReceiptId();

                InAppPurchaseAmazon.setTargetReceipt();
                InAppPurchaseBase.setStatus(8);

                break;
            case ALREADY_PURCHASED:
            	LogUtil.d("MSAmazonIAP", "onPurchaseResponse: already purchased, should never get here for a consumable.");
				// The error code is the status ordinal plus 30000, so an ordinal of 3 gives 30003,
				// which makeMsPlaytoreErrorCode then converts. The update path uses 20000, which
				// keeps codes from the two sources apart.
				InAppPurchaseBase.setLastAppStoreError(InAppPurchaseAmazon.makeMsPlaytoreErrorCode(status.ordinal() + 30000), "");
                InAppPurchaseBase.setStatus(-997); //決済失敗（もう決済がおわってる）
                break;
            case FAILED:
        	case NOT_SUPPORTED:
            	LogUtil.d("MSAmazonIAP", "onPurchaseResponse: failed so remove purchase request from local storage");
				InAppPurchaseBase.setLastAppStoreError(InAppPurchaseAmazon.makeMsPlaytoreErrorCode(status.ordinal() + 30000), "");
         		InAppPurchaseBase.setStatus(-997); //決済失敗
            	break;
            case INVALID_SKU:
            	LogUtil.d("MSAmazonIAP", "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
				InAppPurchaseBase.setLastAppStoreError(InAppPurchaseAmazon.makeMsPlaytoreErrorCode(status.ordinal() + 30000), "");
                InAppPurchaseBase.setStatus(-997); //決済失敗
            break;
        }
    }

    /**
     * Scans purchase updates for one outstanding receipt. The manager's fields are cleared and
     * then filled from the first receipt on this page, if there is one.
     */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
        LogUtil.d("MSAmazonIAP","onPurchaseUpdatesResponse: requestId (" + purchaseUpdatesResponse.getRequestId()
                + ") purchaseUpdatesResponseStatus (" + purchaseUpdatesResponse.getRequestStatus()
                + ") userId (" + purchaseUpdatesResponse.getUserData().getUserId() + ")");

        final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
        switch (status)
        {
            case SUCCESSFUL:
                final String userId = purchaseUpdatesResponse.getUserData().getUserId();
                this.iapManager.handleUserId(userId);

                // Clearing first means a page without receipts leaves receiptJson null, and the
                // check below relies on that to choose between paging on and finishing.
                this.iapManager.receiptJson = null;
                this.iapManager.receiptId = null;
                this.iapManager.userId = null;
                final Iterator<Receipt> itr = purchaseUpdatesResponse.getReceipts().iterator();
                // Only the first receipt is taken
                if (itr.hasNext())
                {
                    final Receipt receipt = itr.next();
                    final UserData userData = purchaseUpdatesResponse.getUserData();

                    this.iapManager.receiptJson = receipt.toJSON();
                    this.iapManager.userId = userData.getUserId();
                    this.iapManager.receiptId = receipt.getReceiptId();
                }
                // With no receipt and more pages, getPurchaseUpdates(false) asks for the next page
                // and this callback runs again. With no receipt and no pages left, the scan ends
                // with status 3; a found receipt ends it with status 4.
                if (this.iapManager.receiptJson == null)
                {
                    if (purchaseUpdatesResponse.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    } else {
                        LogUtil.d("MSAmazonIAP", "recept check ok! ");
                        InAppPurchaseBase.setStatus(3);
                    }
                } else {
                    InAppPurchaseAmazon.setTargetReceipt();
                    InAppPurchaseBase.setStatus(4);
                }
                break;
            case FAILED:
            case NOT_SUPPORTED:
                LogUtil.d("MSAmazonIAP", "onProductDataResponse: failed, should retry request");
                // Offset 20000 marks errors from the update query; for example, an ordinal of 1
                // gives 20001 before makeMsPlaytoreErrorCode converts it.
                InAppPurchaseBase.setLastAppStoreError(InAppPurchaseAmazon.makeMsPlaytoreErrorCode(status.ordinal() + 20000), "");
                InAppPurchaseBase.setStatus(-999);
                break;
        }
    }

    /**
     * Invoked once the call from PurchasingService.getUserData is
     * complete.
     */
    @Override
    public void onUserDataResponse(final UserDataResponse userDataResponse)
    {

        // Reports the store account to the manager: the user ID on success, or null when the
        // request failed or is not supported.
        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
        LogUtil.d("MSAmazonIAP","onGetUserDataResponse: requestId (" + userDataResponse.getRequestId()
                + ") userIdRequestStatus: " + status + ")");
        final MSAmazonIapManager manager = this.iapManager;
        switch (status)
        {
            case SUCCESSFUL:
                LogUtil.d("MSAmazonIAP","onUserDataResponse: get user id ("
                        + userDataResponse.getUserData().getUserId() + ", marketplace ("
                        + userDataResponse.getUserData().getMarketplace()
                        + ") ");

                final String userId = userDataResponse.getUserData().getUserId();
                // Only the user ID reaches the manager; this path sets no purchase status.
                manager.handleUserId(userId);

                break;
            case FAILED:
            case NOT_SUPPORTED:
                LogUtil.d("MSAmazonIAP","onUserDataResponse failed, status code is " + status);
                // We will have a null user id
                manager.handleUserId(null);
                break;
        }
    }
}
