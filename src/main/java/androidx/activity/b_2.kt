/*
 * Lifecycle observer whose integer kind picks its behaviour. With kind 0 it cancels pending input
 * events on the decor view when ON_STOP arrives. Any other kind passes every event, with the
 * activity and owner, to ComponentActivity.b.
 */
package androidx.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class b_2(
    @JvmField val activity: ComponentActivity,
    @JvmField val kind: Int
) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        when(kind){
            // Drops pending input events once the activity stops.
            0 -> if (event == Lifecycle.Event.ON_STOP) {
                val window = activity.getWindow()
                if (window != null) {
                    // peekDecorView gives null until the decor view exists, so a stop before that
                    // cancels nothing.
                    val peekDecorView = window.peekDecorView()
                    if (peekDecorView != null) {
                        peekDecorView.cancelPendingInputEvents()
                    }
                }
            }
            else -> ComponentActivity.b(activity, owner, event)
        }
    }
}
