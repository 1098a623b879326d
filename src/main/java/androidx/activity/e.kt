/*
 * Lifecycle observer that acts on ON_CREATE only. It gets the activity's platform back dispatcher
 * through the API 33 helper, stores it in the back pressed dispatcher's field e, and then calls e
 * with field g. Other events are ignored.
 */
package androidx.activity

import android.window.OnBackInvokedDispatcher

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class e (
    @JvmField val activity: ComponentActivity,
    @JvmField val dispatcher: OnBackPressedDispatcher
): LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) {
            // Hands the platform back dispatcher of the activity to the back pressed dispatcher.
            val invoker: OnBackInvokedDispatcher = ComponentActivity.Api33Impl.a.a(activity)
            dispatcher.e = invoker
            dispatcher.e(dispatcher.g)
        }
    }
}
