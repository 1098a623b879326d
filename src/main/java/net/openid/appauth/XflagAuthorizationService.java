/*
 * Opens an authorization request in a Custom Tab. The request's JSON is saved in shared
 * preferences first, then the tab intent gets the request URI, an optional browser package from
 * BrowserPackageHelper and a hidden title before the activity starts.
 */
package net.openid.appauth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;

import com.garnevo.skewer.account.internal.AccountPreferences;
import com.garnevo.skewer.account.internal.LoginActivity;

public class XflagAuthorizationService extends AuthorizationService {
    public final void launchAuthorization(AuthorizationRequest authorizationRequest, CustomTabsIntent cti, boolean skipPackageSelection) {
        Uri authorizationUri = authorizationRequest.b();
        Context context = this.a;
        AccountPreferences accountpreferences = new AccountPreferences(context);
        String requestJson = authorizationRequest.a().toString();
        String requestKey = authorizationRequest.h;
        SharedPreferences.Editor editor = accountpreferences.a.edit();
        // The key is the prefix plus the request's h value, e.g. h "abc" gives "json_request_abc";
        // apply writes asynchronously.
        editor.putString("json_request_" + requestKey, requestJson);
        editor.apply();
        Intent intent = cti.intent;
        intent.setData(authorizationUri);
        // A package already set on the intent, or skipPackageSelection being true, leaves the
        // package untouched.
        if (!skipPackageSelection && TextUtils.isEmpty(intent.getPackage())) {
            intent.setPackage(BrowserPackageHelper.getInstance().a(context));
        }
        Logger.debug("Using %s as browser for auth", new Object[]{intent.getPackage()});
        // A value of 0 is the Custom Tabs NO_TITLE setting, so the page title is hidden.
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
        Logger.debug("Initiating authorization request to %s", new Object[]{authorizationRequest.a.a});
        context.startActivity(intent);
    }

    public XflagAuthorizationService(LoginActivity context) {
        super(context);
    }
}
