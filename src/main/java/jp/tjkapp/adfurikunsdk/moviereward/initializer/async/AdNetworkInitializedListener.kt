/*
 * Callback contract delivering one initialization outcome: success flag, error code and optional
 * error message.
 */
package jp.tjkapp.adfurikunsdk.moviereward.initializer.async

/**
 * Initialization complete notifier.
 *
 * When [isSuccess] is false, [errorMessage] may include error details.
 */
internal fun interface AdNetworkInitializedListener {
    fun onInitialized(isSuccess: Boolean, errorCode: Int, errorMessage: String?)
}
