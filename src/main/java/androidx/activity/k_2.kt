/*
 * Layout listener that, when any edge of the view moves, works out the view's position in its
 * window through PipHintTrackerKt and passes that Rect to the producer scope's q.
 */
package androidx.activity

import android.graphics.Rect
import android.view.View

import kotlinx.coroutines.channels.ProducerScope

class k_2(
    @JvmField val scope: ProducerScope<Rect>
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // Layout passes that leave all four edges where they were emit nothing.
        if (
            left != oldLeft ||
            right != oldRight ||
            top != oldTop ||
            bottom != oldBottom
        ) {
            val rect = PipHintTrackerKt.`_access$trackPipAnimationHintView$positionInWindow`(view)
            scope.q(rect)
        }
    }
}
