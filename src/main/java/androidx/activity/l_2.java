/*
 * Scroll listener tied to one view and one coroutine producer scope: on every view-tree scroll it
 * recomputes the view's rectangle in window coordinates and passes a fresh Rect to the scope's
 * q().
 */
package androidx.activity;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import kotlinx.coroutines.channels.ProducerScope;

public final class l_2 implements ViewTreeObserver.OnScrollChangedListener {
    public final ProducerScope scope;
    public final View view;

    public l_2(ProducerScope producerScope, View view) {
        this.scope = producerScope;
        this.view = view;
    }

    @Override
    public final void onScrollChanged() {
        Rect rect = PipHintTrackerKt._access$trackPipAnimationHintView$positionInWindow(this.view);
        this.scope.q(rect);
    }
}
