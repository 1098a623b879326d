/*
 * Runnable that holds two objects and an int, with the kind a picking the task. The tasks forward
 * an activity result or a send failure to an ActivityResultRegistry, notify a DRM session
 * listener, call into a profile writer or a player object, or advance an ad countdown. The
 * countdown step lowers the ad's counter z and sends tracking urls for played points that are now
 * due. While z stays positive, it also shows z as text, posts runnable k again after one second
 * and may reveal view h.
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.view.View

import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.profileinstaller.DeviceProfileWriter

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Rtb
import jp.tjkapp.adfurikunsdk.moviereward.rtb.AdfurikunRTBAd
import jp.tjkapp.adfurikunsdk.moviereward.rtb.PlayedPoint
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbTracking
import jp.tjkapp.adfurikunsdk.moviereward.rtb.RtbVideo

class g_2(
    @JvmField val b: Any?,
    @JvmField val c: Int,
    @JvmField val d: Any?,
    @JvmField val a: Int
) : Runnable {
    /**
     * Takes the same values with c and d swapped, so callers can pass the object before the int.
     */
    constructor(
        b: Any?,
        d: Any?,
        c: Int,
        a: Int
    ) : this(b, c, d, a)
    override fun run() {
        // The kind given at construction selects the task to run.
        when (a) {
            // Passes the int c and the synchronous result's value a to the registry's a.
            0->{
                (b as ActivityResultRegistry).a(
                    c,(d as ActivityResultContract.SynchronousResult<*>).a)
            }
            // Reports a failed IntentSender launch as a cancelled result for c, with the
            // SendIntentException carried as an extra on an intent that has the request action.
            1->{
                (b as ActivityResultRegistry).b(
                    c,
                    Activity.RESULT_CANCELED,
                    Intent()
                        .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                            d as IntentSender.SendIntentException))
            }
            2->{
                val dispatcher = b as DrmSessionEventListener.EventDispatcher
                val listener = d as DrmSessionEventListener
                val index = dispatcher.a
                val mediaPeriodId = dispatcher.b
                // Calls the listener with the dispatcher's own a and b plus the int c.
                listener.D(index, mediaPeriodId, c)
            }
            3->{
                (b as DeviceProfileWriter).b.a(c, d)
            }
            4->{
                (b as com.five_corp.ad.internal.movie.exoplayer.a_2).a(
                    c, d as com.five_corp.ad.internal.l_2)
            }
            else->{
                // One second of the countdown: fires due tracking urls and schedules the next tick.
                val rtb = b as AdfurikunRTBAd
                val rtbVideo = d as RtbVideo?
                --rtb.z
                if(rtbVideo != null) {
                    val tracking : RtbTracking? = rtbVideo.tracking
                    if( tracking != null) {
                        val points: List<PlayedPoint>? = tracking.playedPoints
                        if (points != null && points.isNotEmpty()) {
                            val it = points.iterator()
                            while (it.hasNext()) {
                                val playedPoint: PlayedPoint = it.next()
                                val urls = playedPoint.urls
                                if (urls != null && urls.isNotEmpty() &&
                                    rtb.z == c - playedPoint.sec) {
                                    val worker: AdNetworkWorker_Rtb? = AdfurikunRTBAd.G
                                    if (worker != null) {
                                        worker.sendTracking(playedPoint.urls)
                                    }
                                }
                            }
                        }
                    }
                }
                // Once z reaches 0, nothing is updated or posted, so the countdown stops.
                if (rtb.z > 0) {
                    if (rtb.e != null) {
                        rtb.e?.text = "" + rtb.z
                    }
                    // When t is set, the next tick is not posted and h is not revealed.
                    if (!rtb.t) {
                        if (rtb.k != null && rtb.j != null) {
                            rtb.j?.postDelayed(rtb.k!!, 1000)
                        }
                    }
                    var skipOffset = 0
                    if (rtbVideo != null) {
                        skipOffset = rtbVideo.skipOffset
                    }
                    if (skipOffset > 0) {
                        // With c = 30 and skipOffset = 5, h becomes visible once z is 25 or lower.
                        // A skipOffset of 0 or a null video never shows it.
                        if (c - skipOffset >= rtb.z && !rtb.t) {
                            if (rtb.h != null) {
                                rtb.h?.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
    }
}
