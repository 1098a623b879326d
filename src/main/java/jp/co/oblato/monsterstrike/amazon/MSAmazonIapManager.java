package jp.co.oblato.monsterstrike.amazon;

import org.json.JSONObject;

/**
 * What the Amazon store last reported: the account, and the receipt in hand (null when none).
 */
public class MSAmazonIapManager
{
    public volatile String userId = null;
    public volatile String receiptId = null;
    public volatile JSONObject receiptJson = null;

    /** A null id means the store has no account to report. */
    public void handleUserId(final String userId)
    {
        this.userId = userId;
    }
}
