/*
 * Reads the signing signature of an installed package through PackageManager and turns it into
 * strings for comparison. verify checks a caller-supplied value against the string from
 * getPackageSignatureHash, and getPackageFingerprint derives one from the X.509 certificate. A
 * package that is missing, or that has other than exactly one signature, yields no signature:
 * verify then returns false and the fingerprint is empty.
 */
package com.garnevo.skewer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import okio.ByteString;

@Keep
public class SignatureVerifier {
    private static final String TAG = "SignatureVerifier";

    @NonNull
    private final Context context;

    public SignatureVerifier(@NonNull Context context) {
        // Keeps the application context, so this object does not hold on to a shorter-lived
        // context such as an Activity.
        this.context = context.getApplicationContext();
    }

    public boolean verify(@NonNull String packageName, @NonNull String signature) {
        // equalsIgnoreCase returns false for a null hash, so an absent package never verifies. The
        // letter case of the expected value does not matter.
        return signature.equalsIgnoreCase(getPackageSignatureHash(packageName));
    }

    @VisibleForTesting
    public String getPackageSignatureHash(@NonNull String packageName) {
        final Signature sig = getPackageSignature(packageName);
        if (sig == null) {
            return null;
        }
        return ByteString.of(sig.toByteArray()).e("SHA-256").g();
    }

    @Nullable
    public Signature getPackageSignature(@NonNull String packageName) {
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures.length != 1) {
                return null;
            }
            return packageInfo.signatures[0];
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getPackageFingerprint(@NonNull String packageName) {
        final Signature sig = getPackageSignature(packageName);

        if (sig == null) {
            return "";
        }

        try {
            // Parse failures are swallowed and reported as the empty string, unlike
            // getPackageSignatureHash, which returns null.
            final CertificateFactory cf = CertificateFactory.getInstance("X509");
            final Certificate c = cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
            if (c != null) {
                return ByteString.of(c.getEncoded()).e("SHA-1").g();
            }
        } catch (CertificateException e) {
            // Fall down to return empty string
        }

        return "";
    }
}
