/*
 * Stand-in for the Adfurikun ad SDK (this machine has no ad network): the part that every ad class
 * below shares. An ad loads at once unless its app id is empty, and serves a placeholder: a solid
 * coloured view with the word "AD". Playing a loaded ad starts it; a tap on an inline ad reports
 * a click, and a tap on a full-screen ad closes it. Each answer is posted to the main thread, as
 * the SDK answers there.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

abstract class PlaceholderAd {
    static final int NO_AD = 1;
    static final int NOT_PREPARED = 2;

    final Activity activity;
    final String appId;
    final Handler handler = new Handler(Looper.getMainLooper());
    int width;
    int height;
    boolean prepared;
    View view;
    HashMap<String, String> trackingId;

    PlaceholderAd(Activity activity, String appId, int width, int height) {
        this.activity = activity;
        this.appId = appId;
        this.width = width;
        this.height = height;
    }

    abstract void loaded();

    abstract void loadFailed(AdfurikunMovieError error);

    abstract void started();

    abstract void failed(AdfurikunMovieError error);

    /** Inline ads report a click; full-screen ads close. */
    abstract void tapped();

    public void load() {
        handler.post(() -> {
            if (appId == null || appId.isEmpty()) {
                loadFailed(new AdfurikunMovieError(NO_AD, "no ad for this app id"));
            } else {
                prepared = true;
                loaded();
            }
        });
    }

    public void loadWithTimeout(float timeout) {
        load();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setTrackingId(HashMap<String, String> trackingId) {
        this.trackingId = trackingId;
    }

    public void changeAdSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (view != null) view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    /** Starts a loaded ad once; an ad that is not loaded fails to play. */
    void startPlay(Runnable show) {
        handler.post(() -> {
            if (!prepared) {
                failed(new AdfurikunMovieError(NOT_PREPARED, "ad is not prepared"));
                return;
            }
            prepared = false;
            show.run();
            started();
        });
    }

    View placeholder(int color) {
        TextView ad = new TextView(activity);
        ad.setText("AD");
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(color);
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(v -> tapped());
        return ad;
    }

    /** Inline ads: the view exists from creation until it is released. */
    View inlineView() {
        if (view == null) view = placeholder(Color.rgb(0, 90, 160));
        return view;
    }

    /** Full-screen ads: the placeholder covers the activity until it is tapped. */
    void showFullScreen() {
        view = placeholder(Color.rgb(120, 0, 90));
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void closeFullScreen() {
        if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        view = null;
    }

    public void onDestroy() {
        prepared = false;
        handler.removeCallbacksAndMessages(null);
    }
}
