/*
 * Makes repeated callers share one asynchronous SDK initialization attempt per initializer.
 * startInitialization uses the base class lock to decide whether the SDK is already up, an attempt
 * is running, or a new attempt must start. Only the caller that starts an attempt records the
 * INITIALIZING file state and calls the subclass's doInitialize. Listeners gather in a shared list
 * guarded by that lock, and the paths here drain and notify them outside it.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.async

import initcallback.InitCompleteCallback
import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.initializer.AdNetworkInitializerBase
import kotlin.concurrent.withLock

/**
 * Base initializer for async SDKs.
 */
internal abstract class AdNetworkInitializerAsync : AdNetworkInitializerBase() {

    /**
     * Pending listeners. This code reads and writes the list only under lock and clears it each
     * time it notifies.
     */
    val listeners = ArrayList<AdNetworkInitializedListener>()

    fun startInitialization(
        appId: String,
        adnwKey: String,
        listener: AdNetworkInitializedListener? = null,
        onBeforeInitialize: (() -> Unit)? = null
    ) {
        // These flags carry the decision made under the lock out of the block, so the work that
        // follows runs unlocked.
        var alreadyInitialized = false
        var inProgress = false
        lock.withLock {
            if (isInitialized()) {
                state = InitState.INITIALIZED
                LogUtil.d("adfurikun", "${javaClass.simpleName}: already initialized.")
                // The listener is queued even when the SDK is already up. Every queued listener is
                // then drained below, so earlier waiters are also told success.
                listener?.let { listeners.add(it) }
                alreadyInitialized = true
            } else {
                listener?.let { listeners.add(it) }

                // A second caller during a running attempt only adds its listener and returns,
                // without starting another attempt.
                if (state == InitState.INITIALIZING) {
                    LogUtil.d("adfurikun", "${javaClass.simpleName}: initialization in progress, listener queued.")
                    inProgress = true
                } else {
                    state = InitState.INITIALIZING
                    // The hook runs inside the lock, before doInitialize, and only for the caller
                    // that switched the state to INITIALIZING.
                    onBeforeInitialize?.invoke()
                }
            }
        }

        if (alreadyInitialized) {
            // Notify outside the lock so listeners may call back into the initializer.
            val pending = lock.withLock {
                listeners.toList().also { listeners.clear() }
            }
            pending.forEach { it.onInitialized(true, 0, null) }
            return
        }

        if (inProgress) {
            return
        }

        FileUtil.saveAdnwState(appId, adnwKey, FileUtil.AdnwState.INITIALIZING)
        LogUtil.d("adfurikun", "${javaClass.simpleName}: starting initialization.")

        try {
            doInitialize(InitCompleteCallback(appId, adnwKey, this@AdNetworkInitializerAsync, 0))
        } catch (e: Exception) {
            LogUtil.e("adfurikun", "${javaClass.simpleName}: doInitialize threw an exception. ${e.message}")
            // A synchronous throw rolls the file state back to NOTHING and the state to
            // NOT_INITIALIZED, so a later call can start again.
            FileUtil.saveAdnwState(appId, adnwKey, FileUtil.AdnwState.NOTHING)
            val pending = lock.withLock {
                state = InitState.NOT_INITIALIZED
                listeners.toList().also { listeners.clear() }
            }
            pending.forEach { it.onInitialized(false, 0, e.message) }
        }
    }

    /**
     * Run the SDK-specific initialization logic.
     */
    abstract fun doInitialize(onComplete: InitCompleteCallback)
}
