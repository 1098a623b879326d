/*
 * OkHttp interceptor that adds an accept-language header built from preferredLocale and the device
 * default locale, but only when the request has none.
 */
package com.garnevo.skewer.net;

import com.garnevo.skewer.locale.LocaleCompat;
import com.garnevo.skewer.util.TextUtilsCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;

class AcceptLanguageInterceptor implements Interceptor {
    public Locale preferredLocale;

    @Override
    public final Response intercept(Chain chain) {
        RealInterceptorChain localeChain = (RealInterceptorChain) chain;
        final Request request = localeChain.request();
        final Headers headers = request.headers();

        // A header already set by the caller wins and passes through untouched. OkHttp header
        // lookup ignores name case, so any casing counts.
        if (headers.get("accept-language") != null) {
            return localeChain.proceed(request);
        }

        List<Locale> items = new ArrayList<>();
        Locale preferredLocale = this.preferredLocale;
        if (preferredLocale != null) {
            items.add(preferredLocale);
        }
        Locale defaultLocale = Locale.getDefault();
        // Compares against the field, so a null preferredLocale never matches and the default is
        // then added. When both locales are equal, only one tag is sent. Preferred ja_JP with
        // default en_US gives two tags, joined by a comma, preferred first.
        if (!defaultLocale.equals(this.preferredLocale)) {
            items.add(defaultLocale);
        }
        final List<String> screened = new ArrayList<>();
        for (Locale item : items) {
            screened.add(LocaleCompat.toLanguageTag(item));
        }

        final Request modifiedRequest = request.newBuilder()
            .addHeader("accept-language", TextUtilsCompat.join(",", screened))
            .build();

        return localeChain.proceed(modifiedRequest);
    }

    public AcceptLanguageInterceptor() {}
}
