/*
 * Runs an ad network's initialization at most once at a time, blocking the caller until it
 * finishes. startInitialization holds the inherited lock to check and change initState, runs the
 * subclass's parameter lambda, and then calls initializeSdk outside the lock. Callers that arrive
 * while the state is INITIALIZING wait on initCondition and receive the first caller's result. The
 * persisted state is set to INITIALIZING before initializeSdk and to NOTHING afterwards.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.sync

import java.util.concurrent.locks.Condition

import jp.tjkapp.adfurikunsdk.moviereward.FileUtil
import jp.tjkapp.adfurikunsdk.moviereward.LogUtil
import jp.tjkapp.adfurikunsdk.moviereward.initializer.AdNetworkInitializerBase

import kotlin.concurrent.withLock

/**
 * 同期型の広告ネットワークイニシャライザの抽象基底クラス。
 * 各広告ネットワークの同期型初期化処理を提供します。
 */
abstract class AdNetworkInitializerSync : AdNetworkInitializerBase() {
    /**
     * Bound to the inherited lock, so await and signalAll must be called while that lock is held,
     * as they are below.
     */
    private val initCondition: Condition = lock.newCondition()

    /**
     * 広告ネットワークの初期化を同期的に実行します。
     * 実際のSDK初期化処理はサブクラスで実装します。
     *
     * @param appId ワーカーアプリID
     * @param adnwKey アドネットワークキー
     * @param onInitialize 初期化処理を行うラムダ式
     * @return 初期化が成功した場合はtrue、失敗した場合はfalse
     */
    protected fun startInitialization(
        appId: String,
        adnwKey: String,
        onInitialize: (() -> Unit)? = null
    ): Boolean {
        var isSuccess = false

        // withLock is inline, so the returns inside this block leave the method and still release
        // the lock.
        lock.withLock {
            // When the subclass already reports success, initState is brought in line and the SDK
            // is not touched again.
            if (isInitialized()) {
                updateInitState(InitState.INITIALIZED)
                LogUtil.d("adfurikun", "${this::class.java.simpleName}: already initialized.")
                return true
            }

            if (this.initState == InitState.INITIALIZING) {
                LogUtil.d(
                    "adfurikun",
                    "${this::class.java.simpleName}: initialization in progress, waiting..."
                )
                try {
                    // A loop rather than a single await guards against spurious wakeups. Example:
                    // thread A is inside initializeSdk, thread B waits here, A fails and sets
                    // NOT_INITIALIZED, and B returns false without retrying.
                    while (this.initState == InitState.INITIALIZING) {
                        initCondition.await()
                    }
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag for the caller. initState is left as
                    // INITIALIZING for the thread doing the work.
                    Thread.currentThread().interrupt()
                    LogUtil.e(
                        "adfurikun",
                        "${this::class.java.simpleName}: interrupted while waiting for initialization."
                    )
                    return false
                }
                return this.initState == InitState.INITIALIZED
            }
            updateInitState(InitState.INITIALIZING)
            // Runs under the lock after the state is set to INITIALIZING, so the subclass fields
            // are assigned before initializeSdk reads them and no concurrent caller can change
            // them.
            onInitialize?.invoke()
        }

        // 初期化処理中のステータスを保存
        FileUtil.saveAdnwState(appId, adnwKey, FileUtil.AdnwState.INITIALIZING)

        LogUtil.d(
            "adfurikun",
            "${this::class.java.simpleName}: starting initialization."
        )
        try {
            // Called without the lock held, so other callers can enter and wait instead of
            // blocking on the lock itself.
            isSuccess = initializeSdk()
        } catch (e: Exception) {
            isSuccess = false
            LogUtil.e(
                "adfurikun",
                "${this::class.java.simpleName}: initialization threw an exception. ${e.message}"
            )
        } finally {
            // 初期化処理終了後のステータス
            FileUtil.saveAdnwState(appId, adnwKey, FileUtil.AdnwState.NOTHING)

            // The lock is taken again in finally, so waiters are always woken even if
            // initializeSdk throws. A failure returns the state to NOT_INITIALIZED so a later call
            // can retry.
            lock.withLock {
                val newState =
                    if (isSuccess) InitState.INITIALIZED else InitState.NOT_INITIALIZED

                updateInitState(newState)
                initCondition.signalAll()
            }
        }

        if (isSuccess) {
            LogUtil.d("adfurikun", "${this::class.java.simpleName}: initialization completed.")
        } else {
            LogUtil.e("adfurikun", "${this::class.java.simpleName}: initialization failed.")
        }
        return isSuccess
    }

    /**
     * 実際のSDK初期化処理を行います。
     * ネットワーク固有の初期化コードを実装します。
     *
     * @return 初期化が成功した場合はtrue、失敗した場合はfalse
     */
    abstract fun initializeSdk(): Boolean
}
