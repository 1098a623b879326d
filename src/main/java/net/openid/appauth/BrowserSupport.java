/*
 * Chooses which installed browser package the login flow uses and adjusts Custom Tabs intents for
 * that choice. selectBrowserPackage reuses resolvedBrowser when set; otherwise it queries the apps
 * that handle BROWSER_PROBE_INTENT, filters them and picks one. The choice is cached in
 * resolvedBrowser and written into the BrowserPackageHelper singleton by reflection.
 * stripSessionExtra removes the Custom Tabs session extra unless the device reports the
 * HPE_EXPERIENCE feature or the helper reports com.android.chrome passing the signature check.
 * Both methods need activity and signatureVerifier to be set first.
 */
package net.openid.appauth;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.garnevo.skewer.account.internal.LoginActivity;
import com.garnevo.skewer.token.XflagTokenException;
import com.garnevo.skewer.util.SignatureVerifier;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BrowserSupport {

    /**
     * Within this class it is only passed to queryIntentActivities, to discover which apps handle
     * a plain http VIEW intent.
     */
    public static final Intent BROWSER_PROBE_INTENT = new Intent("android.intent.action.VIEW", Uri.parse("http://www.example.com"));

    /**
     * Once non-null, selectBrowserPackage skips the package query; a failed selection stores null,
     * so the next call queries again.
     */
    public ResolveInfo resolvedBrowser;
    public LoginActivity activity;
    public SignatureVerifier signatureVerifier;

    public final void selectBrowserPackage() throws XflagTokenException {
        BrowserPackageHelper browserPackageHelper = BrowserPackageHelper.getInstance();
        ResolveInfo resolveInfo = resolvedBrowser;
        String packageName;
        if (resolveInfo != null) {
            packageName = resolveInfo.activityInfo.packageName;
        } else {
            List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(BROWSER_PROBE_INTENT, 131136);
            ArrayList<ResolveInfo> browsers = new ArrayList<>();
            for (ResolveInfo candidate : resolveInfos) {
                // Only candidates for which BrowserPackageHelper.b returns true are kept.
                if (BrowserPackageHelper.b(candidate)) {
                    browsers.add(candidate);
                }
            }
            // If the parental-controls browser is the only one available, use it;
            // otherwise prefer a verified Chrome, then the first other browser.
            boolean onlyParentalControls = !browsers.isEmpty();
            // The flag starts true only for a non-empty list, so an empty list takes the else
            // branch, selects nothing and ends in the exception below.
            for (ResolveInfo candidate : browsers) {
                if (!candidate.activityInfo.packageName.equals("jp.softbank.mb.parentalcontrols")) {
                    onlyParentalControls = false;
                    break;
                }
            }
            ResolveInfo selected = null;
            if (onlyParentalControls) {
                selected = browsers.get(0);
            } else {
                // Example: [parentalcontrols, X, com.android.chrome passing verify] selects
                // chrome; if chrome fails verify, X is kept.
                for (ResolveInfo candidate : browsers) {
                    String candidatePackage = candidate.activityInfo.packageName;
                    if (candidatePackage.equals("jp.softbank.mb.parentalcontrols")) {
                        continue;
                    }
                    if (candidatePackage.equals("com.android.chrome")
                            && signatureVerifier.verify(candidatePackage, "f0fd6c5b410f25cb25c3b53346c8972fae30f8ee7411df910480ad6b2d60db83")) {
                        selected = candidate;
                        break;
                    }
                    // The first non-parental candidate is kept as a fallback while the loop keeps
                    // looking for a verified chrome further on.
                    if (selected == null) {
                        selected = candidate;
                    }
                }
            }
            resolvedBrowser = selected;
            if (selected != null) {
                packageName = selected.activityInfo.packageName;
            } else {
                packageName = null;
            }
        }
        if (packageName == null) {
            throw new XflagTokenException(126, "no available browsers");
        }
        try {
            // Writes the package name into the helper's declared field a; a missing or
            // inaccessible field is silently ignored.
            Field declaredField = BrowserPackageHelper.class.getDeclaredField("a");
            declaredField.setAccessible(true);
            declaredField.set(browserPackageHelper, packageName);
        } catch (NoSuchFieldException | IllegalAccessException e) {
        }
    }

    public final void stripSessionExtra(CustomTabsIntent customTabsIntent) {
        boolean hasSystemFeature = false;
        try {
            // A RuntimeException from the lookup leaves the flag false, so the extra may still be
            // stripped.
            hasSystemFeature = activity.getPackageManager().hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
        } catch (RuntimeException e) {
        }
        if (!hasSystemFeature) {
            Intent intent = customTabsIntent.intent;
            String packageName = BrowserPackageHelper.getInstance().a(this.activity);
            // The session extra stays only when the helper's package is com.android.chrome and
            // passes verify; any other package loses it.
            if (!packageName.equals("com.android.chrome") || !signatureVerifier.verify(packageName, "f0fd6c5b410f25cb25c3b53346c8972fae30f8ee7411df910480ad6b2d60db83")) {
                intent.removeExtra("android.support.customtabs.extra.SESSION");
            }
        }
    }
}
