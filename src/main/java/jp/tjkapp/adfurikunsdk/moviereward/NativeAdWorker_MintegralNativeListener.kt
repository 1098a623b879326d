/*
 * Turns Mintegral advanced native callbacks into notifications on the owning worker. A successful
 * load builds and reports an AdfurikunNativeAdInfo keyed by placement id, then stores it on the
 * worker so that isPrepared can become true. A failure is sent with code 0 and then notified.
 * Click maps to notifyClick and impression maps to notifyMovieStart. The remaining callbacks are
 * only logged.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.NativeAdvancedAdListener

internal class NativeAdWorker_MintegralNativeListener(private val owner: NativeAdWorker_Mintegral) :
    NativeAdvancedAdListener {

    override fun onLoadSuccessed(ids: MBridgeIds?) {
        LogUtil.d("adfurikun", "${owner.adLogPrefix()}: NativeAdvancedAdListener.onLoadSuccessed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")

        // When ids is null nothing is notified and adInfo stays unset, so this callback alone
        // cannot make the worker prepared.
        ids ?: return

        val adInfo = AdfurikunNativeAdInfo(owner, owner.adNetworkKey, ids.placementId)
        owner.notifyLoadSuccess(adInfo)

        // adInfo is stored only after notifyLoadSuccess has returned.
        owner.adInfo = adInfo
    }

    override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
        LogUtil.d("adfurikun", "${owner.adLogPrefix()}: NativeAdvancedAdListener.onLoadFailed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")

        // The message may be null; it is passed through unchanged to both reports.
        owner.sendLoadFail(owner.adNetworkKey, 0, message)

        owner.notifyLoadFail(AdNetworkError(owner.adNetworkKey, null, message))
    }

    override fun onClick(ids: MBridgeIds?) {
        LogUtil.d("adfurikun", "${owner.adLogPrefix()}: NativeAdvancedAdListener.onClick placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")

        owner.notifyClick()
    }

    override fun onLeaveApp(ids: MBridgeIds?) {
        LogUtil.d("adfurikun", "${owner.adLogPrefix()}: NativeAdvancedAdListener.onLeaveApp placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
    }

    override fun showFullScreen(ids: MBridgeIds?) {
        LogUtil.d("adfurikun", "${owner.adLogPrefix()}: NativeAdvancedAdListener.showFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
    }

    override fun closeFullScreen(ids: MBridgeIds?) {
        LogUtil.d("adfurikun", "${owner.adLogPrefix()}: NativeAdvancedAdListener.closeFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
    }

    override fun onClose(ids: MBridgeIds?) {
        LogUtil.d("adfurikun", "${owner.adLogPrefix()}: NativeAdvancedAdListener.onClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
    }

    override fun onLogImpression(ids: MBridgeIds?) {
        LogUtil.d("adfurikun", "${owner.adLogPrefix()}: NativeAdvancedAdListener.onLogImpression placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")

        // Unlike the AmoAd listener, no playing flag guards this call, so every impression
        // callback notifies a start.
        owner.notifyMovieStart()
    }

}
