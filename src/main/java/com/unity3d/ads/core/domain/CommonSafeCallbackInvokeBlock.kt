package com.unity3d.ads.core.domain

import com.unity3d.services.core.misc.Utilities
import kotlinx.coroutines.CoroutineScope

// Default wrapper for callbacks
internal class CommonSafeCallbackInvoke {
    // Coroutine body that runs the customer callback through the listener wrapper
    operator fun invoke(block: () -> Unit): suspend CoroutineScope.() -> Unit = {
        Utilities.wrapCustomerListener { block() }
    }
}
