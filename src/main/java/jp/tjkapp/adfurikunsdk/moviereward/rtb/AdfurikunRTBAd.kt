/*
 * Plays a downloaded RTB video ad full screen, then shows a close button and, when one is
 * provided, an end card. The ad data comes from the shared worker in the companion object, and
 * every playback, tracking and close report goes back through that same worker. onCreate builds
 * the controls and a TextureView. Playback then runs from onSurfaceTextureAvailable to startVideo,
 * where prepareAsync leads to onPrepared, which seeks to savedPosition. onSeekComplete sets
 * playerPrepared and calls resumePlayback, which schedules the countdown and played-event
 * runnables on one main-thread Handler. pausePlayback, onCompletion and destroy remove those
 * runnables again.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.app.Activity
import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.g
import androidx.core.view.WindowCompat

import com.google.android.material.snackbar.a_2

import callbacks.EndCardTapCallback

import rtbactions.OptOutClickListener
import rtbactions.RtbAdClickListener
import rtbactions.RtbAdRunnable

import java.io.FileInputStream

import jp.tjkapp.adfurikunsdk.moviereward.AdNetworkWorker_Rtb
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieOptions
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunSdk
import jp.tjkapp.adfurikunsdk.moviereward.GlossomAdsUtils
import jp.tjkapp.adfurikunsdk.moviereward.R
import jp.tjkapp.adfurikunsdk.moviereward.Util

/**
 * RTB 全画面動画広告 
 */
internal class AdfurikunRTBAd: Activity(), 
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {
    
    companion object {
        /**
         * Shared worker that supplies rtbContent and receives every event. If it is null when
         * onCreate runs, setup skips to the failure path and the activity closes.
         */
        internal var sAdNetworkWorker: AdNetworkWorker_Rtb? = null
    }

    /**
     * Not read or written anywhere in this class.
     */
    var elapsedSeconds = 0
    /**
     * Countdown length in seconds, taken from the video metadata or 5 when absent. It is passed to
     * the countdown runnable and shown as the starting countdown text.
     */
    var videoDuration = 0
    /**
     * Millisecond timestamps set together in onCreate. resumePlayback uses their difference to
     * work out how long to wait before the next played-interval event.
     */
    var playStartTime: Long = 0L
    var lastPlayTime: Long = 0L
    /**
     * Played-event period in seconds from the worker. A value of 0 or less turns off
     * played-interval tracking altogether.
     */
    var playedEventInterval = 0
    /**
     * Playback position in milliseconds, stored by pausePlayback and sought to in onPrepared so
     * that a recreated player resumes where it stopped.
     */
    var savedPosition = 0
    var playedEventCount = 0
    
    /**
     * While this dialog is showing, onPause and onResume return early and leave playback as it is.
     * onCompletion clears the field.
     */
    var dialog: AlertDialog? = null
    
    var mainContentLayout: RelativeLayout? = null
    var endCardView: RtbEndCardView? = null
    var soundIconLayout: RelativeLayout? = null
    var soundIconView: ImageView? = null
    var countdownLayout: RelativeLayout? = null
    var countdownText: TextView? = null
    var closeButtonLayout: RelativeLayout? = null
    var closeButtonView: ImageView? = null
    var skipIconView: ImageView? = null
    
    var privacyPolicyLayout: RelativeLayout? = null
    var privacyPolicyView: ImageView? = null
    
    var handler: Handler? = null
    /**
     * Held so the same instance can be removed from and reposted to the handler on pause, resume,
     * completion and destroy.
     */
    var countdownRunnable: g? = null
    /**
     * Created only when playedEventInterval is positive. A null value makes every schedule and
     * removal call for it a no-op.
     */
    var playedEventRunnable: RtbAdRunnable? = null

    /**
     * textureView is created in onCreate. surfaceTexture is filled by the listener and wrapped in
     * a new Surface each time startVideo runs.
     */
    var textureView: TextureView? = null
    var mediaPlayer: MediaPlayer? = null
    var surfaceTexture: SurfaceTexture? = null
    
    /**
     * Icons scaled to 24dp and swapped by setSoundEnabled. Either may be null if decoding fails,
     * which leaves the icon view with no image.
     */
    var soundOnBitmap: Bitmap? = null
    var soundOffBitmap: Bitmap? = null

    /**
     * soundEnabled holds the current mute state. It starts true and becomes false when the SDK
     * sound option is DISABLE, and startVideo reapplies it to each new player.
     */
    var soundEnabled: Boolean = true
    /**
     * Becomes true in onSeekComplete. Until then, pausePlayback and resumePlayback do nothing, so
     * no countdown can run before the first seek finishes.
     */
    var playerPrepared: Boolean = false
    /**
     * Set by onCompletion. After that, pause and resume return at once and the countdown is not
     * rescheduled.
     */
    var playbackCompleted: Boolean = false
    /**
     * Set only by closeAd, so that onDestroy does not send adClose or releaseAdPlaying a second
     * time.
     */
    var adClosed: Boolean = false
    /**
     * True when the worker has no end card or reports it as an empty resource. This also tells
     * releasePlayer to keep the player when playback ends or the surface is destroyed.
     */
    var endCardEmpty: Boolean = false
    
    /**
     * File path of the downloaded video, checked to be an existing file before it is stored.
     * startVideo opens it each time it builds a data source.
     */
    var videoPath: String = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lays the window out edge to edge. The insets listener on the root layout then handles
        // the system bar areas.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.adfurikun_rtb_ad)
        Util.setOnApplyWindowInsetsListener(findViewById(R.id.rl_parent))
        
        resources.configuration

        val layout = findViewById<RelativeLayout>(R.id.rl_parent)
        mainContentLayout = findViewById(R.id.fl_main_content)
        endCardView = findViewById(R.id.rtb_end_card_view)
        soundIconLayout = findViewById(R.id.fl_sound_icon)
        soundIconView = findViewById(R.id.iv_sound_icon)
        countdownLayout = findViewById(R.id.fl_countdown)
        countdownText = findViewById(R.id.tv_countdown)
        closeButtonLayout = findViewById(R.id.fl_close_button)
        closeButtonView = findViewById(R.id.iv_close_button)
        skipIconView = findViewById(R.id.iv_skip_icon)

        privacyPolicyLayout = findViewById(R.id.fl_privacy_policy_icon)
        privacyPolicyView = findViewById(R.id.iv_privacy_policy_icon)

        // The global SDK sound option can start the ad muted. setSoundEnabled later applies this
        // flag to the player.
        if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.DISABLE) {
            soundEnabled = false
        }

        // 広告表示
        sAdNetworkWorker?.let { worker ->
            worker.rtbContent?.let { content ->
                content.video?.let { video ->

                    val videoFile = video.dlVideoPath
                    // A missing or non-file video path reports failure and closes the ad before
                    // any view or runnable is created.
                    if (videoFile == null || !videoFile.isFile) {
                        // 動画ファイルが存在しない場合は閉じる
                        worker.failedPlaying("content setup failure")
                        closeAd()
                        return
                    }

                    // 動画
                    videoPath = videoFile.toString()

                    // The TextureView is built in code, and its listener is set before it is added
                    // to the layout. Playback then starts only once its surface becomes available.
                    val tv = TextureView(this)
                    textureView = tv
                    tv.surfaceTextureListener = surfaceTextureListener
                    mainContentLayout?.addView(tv)

                    // A click listener on the video is attached only when the click-through is
                    // neither null nor blank.
                    val clickThrough = sAdNetworkWorker?.rtbContent?.video?.clickThrough
                    if (!clickThrough.isNullOrBlank()) {
                        tv.setOnClickListener(
                            a_2(1, this, clickThrough)
                        )
                    }

                    // エンドカード
                    endCardEmpty = sAdNetworkWorker?.rtbContent?.endCard?.isEmptyResource ?: true

                    // ハンドラー初期化
                    handler = Handler(Looper.getMainLooper())

                    // スキップアイコン
                    skipIconView?.let { skipIcon ->
                        val skipText =
                            "iVBORw0KGgoAAAANSUhEUgAAAGQAAAAhCAMAAAAYqf65AAACmlBMVEX///8AAAD9/f3+/v78/Pz7+/vn5+fy8vLm5ub39/f19fX09PTo6Ojl5eX29vbz8/P4+PjT09NjY2PW1tZkZGTV1dU4ODjp6elxcXHR0dHx8fHu7u7Q0NDFxcXv7+9ycnLU1NTk5OS/v79zc3Pc3Nzw8PDf39/6+vrX19ekpKSurq7s7Oze3t6fn5/j4+NnZ2czMzPHx8fi4uLr6+uTk5O9vb3S0tLq6urh4eG4uLjGxsZDQ0NcXFyioqJlZWV2dnbg4OCamppCQkJGRkacnJyYmJiysrJAQEBISEisrKxra2uPj491dXWoqKilpaVHR0dwcHCwsLCNjY1FRUWOjo4/Pz9/f3+QkJB5eXnExMSCgoKtra1KSkqBgYFJSUnCwsL5+flvb2+UlJR8fHwxMTGqqqqenp6IiIgYGBibm5tZWVkXFxcGBgaDg4MsLCx3d3ft7e2KioqZmZlTU1PPz886OjonJydERETOzs4fHx+VlZW3t7ciIiIdHR3a2trY2NgHBweMjIw7OzttbW2+vr50dHQuLi4oKCinp6fNzc3JycmAgIDMzMx7e3skJCSLi4tPT08ODg68vLympqZdXFwjIyNQUFDZ2dmzs7NaWVnIyMi5ubm7u7tdXV1hYWF9fX1MTEwICAidnZ3Ly8ugoKC2trZiYWHi4eHBwcEcHBwNDQ20tLQPDw9sa2uhoaE+Pj45ODiSkpIgICCWlpZOTk4VFRVYWFiXl5fh4OACAgLKysrAwMBXV1doaGgvLy8wMDCjo6NgYGCpqalubm4DAwMyMjJfXl7o5+dWVlZeXV0qKio8PDx+fn49PT1ZWFhfX181NTWEhIQUFBSGhoYQEBC6urppaWl4eHiRkZHDw8NqampSUlJcW1sLCwudZbJwAAAExklEQVR4Xr2Wg7MkSxfEM8/pHuPatu21bdv2bfvZtm2bn83/5UX33J6eu3F3Y2Nf3JcxUZURUxO/yTqnugtPvj5+1qgB1Kzxc15CU0eBJ3MA5SlIH4c9tRhg5S5FRjFMGTAZYsIzChk+CAZQgsxp/UBUJMEqblHxpe5PLGMgFIeoYYUz1AG54w0oYrh8d2nMiBMi92Ev3CTiwrXsdKrRu74zvye3X8r1fIXZUVIBqCLSAhiwZKDijbALEWhFc/uyvLCp0JWc77epgnwyG9IvpfVYWF2KIpDGZwAVlE+sAURtyPPPheIQwfZ5r9BSWwSyk0ssiMLAAjIPogqo9t0c/xV+4oHhMASBFay2TfQ9TmoFxIJ0/c/jQAwkLSFTZq6bzs8LYGzgn5MgKqro7GnOhaqqKDQhkSCZZDdiZHtpMIt32xDvP8g78gBRQdfgOMTEBXKCH6j07Q5ARnBhEkw4BRQ40oS2eJtbOTkAiVemcjqnxiAp/JZckwQ1+yZ5gOszIbFiqw1B8P6iMkTTU6Mw64r8webupwvilRaEMli6lckQm9HZ82xy52QHksarB8j5DQC67kmAjCVLevvShgQQ3UEuQB6ZjpzHWD+U5MZ0J4ugm0uLFvKpWIUfGkdy8Tv8woEc5vojbMoXfOAmMVFEzln7UVcAMCzI4yInLIYFSUXOp+QdMxbdx5FhZwP9Z/hXjOUTHhiKKrLx5Zpd5BAHci+5eS85orL4wYQkOoEkMwpneGFBTgTrrWiKDhuSxUu5QPZZfuUc4g7yBZQd4SMQGDuY1gBkPspqF/IheXgvhzW/6nMgotDU10p/IrkqBzKGV9rIbsBEtg0p5CIAxhZe8vcWYScH56JyNrdFgMzxrAFgnuFUF0K++yJ5V1WKC4EACIQuZpF3Qdt4J/kvQKQXksXzUOhansqJtb9vFv87782VaWQyUEbmw0BwRR/IW2RKFcJ/8LgQiKEAKuawHjjIxkYuLoMacciUWNcVeiFQxSE6el9x1IKYCGS5kAPHr5JjvMBwt7vipyw8kl9Ax3Be3VBuDKEyvl0TAPhLOdu0Uwcnc2L7spKP/72FJ31oyIjtZqkL+WwT/7QMMBMPoyDvQm5kub94NtkD2cCFqPsLV0WADrIKOdM5txU4bfeCQlD0N7bDUtVm/h3+bUwZDiQPck58Cu/kP1sA6fNYEczktNK5hZvIa37IQesBmU9ei2C/fU7+QzaNnkT+LmAHkTb+PgRTTPiHcWgQF8ld9etIjrYh0YnkFD9EYCQmMXD5j7T05aIgoEM40w8cOsexSD939hhyTnHu1yQn1UIAgSeFQzRWnPZvVhdBSxaTrB7ttPCg1dmAocB1SRBsSd+fXFcOyxcUbxeFZPo8kuTzROAtZE3S0csVBhSWIh5f0DaKpJDPC6C2Y3cYgYYCAILy88XWBBvy3fcuxJFrFXFFre5yv1RncKyijwyBSsxh+A8JSVRE1Rrcd7yKiGUNRIdxDSAifV/8rlVR+yO9YFGgN8mPCZB+/pGbzdvIamu+iVT78wp/y3J1ITeWILqEMwDFravf28rNF0pt2IvblNj3rlu4QSoAuW3ZN8g9rb/BXbgpuTzUOYAKlaePw/GT+0b+Wg260WzZfT///xdL4xWenMFdsgAAAABJRU5ErkJggg=="

                        // The decoded bitmap is scaled to 66x22dp. If decoding returns null, no
                        // image is set, but the click listener on the icon is still attached.
                        val skipIconBitmap = GlossomAdsUtils.decodeBase64(skipText)
                        if (skipIconBitmap != null) {
                            val resizedBitmap = Bitmap.createScaledBitmap(skipIconBitmap,
                                GlossomAdsUtils.convertDpToPixel(this, 66).toInt(),
                                GlossomAdsUtils.convertDpToPixel(this, 22).toInt(),
                                true
                            )
                            skipIcon.setImageBitmap(resizedBitmap)
                        }

                        skipIcon.setOnClickListener(
                            RtbAdClickListener(this, 2)
                        )
                    }

                    // クローズボタン
                    styleCloseButton(closeButtonLayout)
                    // The close button image is set to 24dp square inside the 30dp circle that
                    // styleCloseButton gives its layout. The button stays hidden until
                    // onCompletion makes it visible.
                    val closeButtonText =
                        "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAE6UlEQVR4Xu2aV88dNRBAT+hNPPB/QhUgRA0CQu+htwgEAhIQoSMQvfeS0JtAIET9R4gHegk6sEaXq7u7Htv7RZ++69e1xzPH41l7POtY423dGrefJYClB6xxAsstsMYdYBkES7bAAcB24FDgKeDmXehFuwGPABcDXwJnAj9G9IkC2B/4HFg/M4kQrgJ2RiZu0FfjXwLOm5H1HXAs8FOu/AiA/YDPgEMWCH8WuHwFIWj8K8A5C3T5toPwcw6EXAAa/ylw2IDQF4BLVgDC7sCrwFkDunwDHAeMQsgBsG9n/OEZRF/u9uNfGX1Lumj868AZGYO/Bo4fg5AD4H3g5IwJU5fXgAuA1hD26ILvaQFd3gNOHeqfA+B3wMkj7Q3gfODPyKCBvs7/JnBKUJ7B0MDd23IAGGld0WhTYYNULYQ9gbeCXph0fRq4ohZAieulOd/pgtUfUXpdf41/G9hQMN5YoRcObsUcD3Bug49ufXqBIu5Dg1YUwl6AAE8smNNf5EVjxis3F0CCMPb76dP1Q2AjYDzJaRovOKN4tLllN+UYHwVg/6EDyJiiHwNG8N9GOu4N+OfxRBdtzwOXRs4iEQ9IygjhxW5/RRX0MGUk/7VnoMbrLcdEBQPPdAEvdCQvAZA8QdoXFijqXcKgNg9hH+Aj4OgCmcX3kVIAaft4B3C/RdsXwEnAL91AT5tukSOjgoDHgWsKxv0zpAZAGi/9ywoU8PqaIvwnwBEFMrwKby4Y99+QWgAJwhNjB44eJT2vq0POPWNexEPADTXGt/CA2fkfA66uVShz/APATZl9B7u18IDZCR4Grmuh2ICMe4FbWs3RGoB6PQhc30rBOTl3AVtbyp4CgPrdD9zYUlFgG3B7Y5nVf4Ehfe5pmDDVcAE0b1N5QFL0TmBLpdaOv7tSRu/wqQE48R3AbYUG3AroSZO1qQF4bzBZWpJQ0Whvdub8Q+f7CK0pASjbS1Op8ckOZXjcngTCVACU68qXXJYWLeBkKfcpACjTm6IZmZZtEgitAUxlfAIZTniMrUBLAMp6rgtaY/PWfHcOb59NYkIrAMopzQ2UwGj2FtkCgDJMR/kuGG0+pdlK/hRFKbB5BWsB1BifUtfqVJpj9OHjyprtUAPAsSpgFjbaTK/7i0yPFove+nNlmpESQlErBeC40lRY3+OpENwS5xZYUgyhBIBjnuwKIqK6jr0c10BQJytVQi0KoMZ4n9YsZxl7Nq95fDE3GUrLRQFIefC1tQe/RVW69pjxabgQjBNnh5bz386hNHkEQKnxOzrjo8/kQnDLDJXC9PExQXttDrxcAKXG19YI+CotBMvfou3RnARtDoD7ClPQFjXowtGVnzc0Uhc0P3Y0iZoD4AfgwCB+ixp03Vrj07SlEL4HDhrSPQfAB8EKDYsadNlWxs9CiBZpqIt1Cb0tB0BOjWCa4N3O+Gg1SK6D6Qn+UQaN6oR9BZzQokxOeUNVokn50lKYXONnPcE/y1C5XFaNoAJzPCBNbLmZpbIHL9DYig7rh6Za+fkpLdwSwqIawOwq0SgA+y8qljZG6JIrZXyCsah2cNJi6TSx5fK6+1HdfvRWl1v8FHX3sf5CMFdoPaKVJ26L7ErxEg+YVcgavl1l+DwYT425x+z/jY3EgLHVWJXflwBW5bI1VHrpAQ1hrkpRSw9YlcvWUOm/Aa812kErBGjPAAAAAElFTkSuQmCC"

                    val closeButtonBitmap = GlossomAdsUtils.decodeBase64(closeButtonText)
                    if (closeButtonBitmap != null) {
                        val resizedBitmap = Bitmap.createScaledBitmap(closeButtonBitmap,
                            GlossomAdsUtils.convertDpToPixel(this, 24).toInt(),
                            GlossomAdsUtils.convertDpToPixel(this, 24).toInt(),
                            true
                        )
                        closeButtonView?.setImageBitmap(resizedBitmap)
                    }

                    closeButtonLayout?.setOnClickListener(
                        RtbAdClickListener(this, 1)
                    )
                    
                    // プライバシーポリシー
                    val privacyPolicyUrl = sAdNetworkWorker?.rtbContent?.optOut?.url
                    // A blank or missing opt-out URL hides the privacy icon entirely.
                    if (!privacyPolicyUrl.isNullOrBlank()) {
                        // Opt-out画像
                        val optOutValid = sAdNetworkWorker?.rtbContent?.optOut?.isValid ?: false
                        // The icon size is bounded in pixels by 22dp (min) and 200dp (max), and it
                        // starts as a square of min size.
                        val privacyMinSize = GlossomAdsUtils.convertDpToPixel(this, 22).toInt()
                        val privacyMaxSize = GlossomAdsUtils.convertDpToPixel(this, 200).toInt()

                        var privacyWidth = privacyMinSize
                        var privacyHeight = privacyMinSize

                        if (optOutValid) {
                            val imagePath = sAdNetworkWorker?.rtbContent?.optOut?.dlImagePath
                            val optOutImagePath = Drawable.createFromPath(imagePath?.toString())
                            if (optOutImagePath != null) {
                                var scale = 0f
                                // When both sides fit within max, the shorter side is scaled to
                                // min. For example, with min = 66px and a 120x60 image, the wider
                                // side is width, so scale = 66/60 = 1.1, giving 132x66.
                                if (optOutImagePath.intrinsicWidth <= privacyMaxSize && optOutImagePath.intrinsicHeight <= privacyMaxSize) {
                                    scale = if (optOutImagePath.intrinsicWidth > optOutImagePath.intrinsicHeight) {
                                        privacyMinSize.toFloat() / optOutImagePath.intrinsicHeight
                                    } else {
                                        privacyMinSize.toFloat() / optOutImagePath.intrinsicWidth
                                    }
                                } else {
                                    // When either side exceeds max, the longer side is scaled down
                                    // to max. For example, with max = 600px and a 900x300 image,
                                    // scale = 600/900 ≈ 0.667, giving 600x200.
                                    if (optOutImagePath.intrinsicWidth > optOutImagePath.intrinsicHeight) {
                                        scale = privacyMaxSize.toFloat() / optOutImagePath.intrinsicWidth
                                    } else {
                                        scale = privacyMaxSize.toFloat() / optOutImagePath.intrinsicHeight
                                    }
                                }

                                // With a zero scale, the icon falls back to the min-size square
                                // instead of collapsing to 0x0.
                                if (scale == 0f) {
                                    privacyWidth = privacyMinSize
                                    privacyHeight = privacyMinSize
                                } else {
                                    privacyWidth = (optOutImagePath.intrinsicWidth * scale).toInt()
                                    privacyHeight = (optOutImagePath.intrinsicHeight * scale).toInt()
                                }

                                privacyPolicyView?.setImageDrawable(optOutImagePath)
                            }
                        } else {
                            // When the opt-out image is not valid, this built-in icon is decoded
                            // and scaled to privacyWidth by privacyHeight. Those values are still
                            // the min-size square here.
                            val privacyPolicyText = """iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAL90lEQVR4AbVZBVRcSdPtz2Xdd+PuLkRxIkjcBYisu7tr3D24hfBj6x53wbLEE2zCMMjgMsLcv+4H6cNGyGqfcx8v3dW37uuuapmoX1IA/FXwN4EiQkN3/ttoLHIrLja/UVJamlBaWppqNpeWlJSY6wm+s45ttKFt6M6d/xYoglyNnOpGuKHBsWPH/iFQxLlzOT2KikqWlZjNF0rLKlBsrsaZC4XYe/gCEr9KQ0T8YRB8Zx3baENb9jFJX3IIFKG5m8F1G/iFjVCnT+e2MJmKNsnIWMsq6rDn0HksWr/DMfHJeNs/xkdalXuYXeBQnmEg+M66v0sbbWjLPuxLDnKRU6D9/NoR1NOZYzAGlJSUmkke/0UKpj2dYFWjw+1qbISjx/RojAjYBrd5sXCbfwWkjm20oS37sC85yEXOHIMpQKAI7fMKNCvuUn5RkMVaj4PHL2LOC0lW5RLm6Dw1Gs6BsXBtFDBk7jY4XQdsow1t2Yd9yUEucpKbPgSKoO9mBcaJgUBJ+YvRVPKVxQZExh+xqTER9naTo+AuIzMyIJaOfxPYlxzkIie56YO+6FOgNVyGfmkaB/nSoaq2Hos27rAo1zAHiV1kFJzmaGe/GeQgFznJvVh80Bd9ChRBLVeOoK7MkyGvs6FB3Mgwh8eC7Rjmr6fsDwG5yEluNTIU9EWf9C24SqBO9xxDsX+NxYEITqtbgzgS/pmgD/qiT/q+mGMKEGhNWm2KpL2xuMy871iWxEe4ncEtX9mELAZDBcP8G8B/E1c5ZZ22E8zVYH+2yTQTl+0aEkmNDbfTt0k0UItAUZvOHEOBeVNRuRWzn0+ytpcgdg7UMddANicaTrMi0GdqGPpPD8eQ2ZFSH32FSNrFYPDsKPSbHi62oegzJUQQzL8YMD0Uw2dHwDUgCi4B0eyPwWLPmOwgPumbGqhFoKiND5V5ztjDWFRui/08Dco1tN59/nYtjk6dxOGgGWHoNG4j+k9aj57j16P7hC0UfIXIBnEDRUj/yZvQZ/xa9PZbRaCX4AGvFVD9l0J1FDivxYjZ4RjpL9yzo5nd9O2ghoLiCis1CZTiw2AqW2Yqs2Pq04nWrlOjMKLJUkIBznMjofqtwLc/psi2VYkCkxlvL0oQJ+vgHBCtp2u4TGn3KWEYHRiMs+cNKCouQ76xWCM7x4j0E+fx5bdH8PpHEnu9FuNfozYIf4SEQDToe6os5tRCTQKluPHnF1Vc+OFAFrjac2qbTtkI/2i089sC38CNqK6uxeVy+NgpqA6L4CLk/AjaU2CnCcHwCdyMqqoaNFfq6+txIvMiZj++VTJ5NUWKrxjREGanFmriAUNlGUvdjOY6fLBup0MC1cF4EGc69twkXlTnpYiO2wkWu90OFgqY9ehmPOC9CcPl653kYxoEBmGs/wbZysrAUlxciu0JO5D42V589+MxikJtbZ0WWlFRhSdfjYByXQvP+dGSoGEOaqEmalOGwuo38opsGP9Egq1n496qA54jMzMUasRSXMy6BBabzQa7fD1LXOIeqDaL4RYYJbEXrQV6U6C5HCxZ2Zeg1PNQ934A1f4TmdaP8eCzQTh5OluLzDOYcJfHcgyeHoLe0yNBLXnFNlCbMhRXJ6SdLcOtcvIYTnFNRo+ZpoavwTuL4sApYdl3IBU5uUaw5OQV4Fa3ZRgwLRhD51BgtBZobhRI294+y+A8Kxiu/uFwnhMmnKugur8v4vO1yKCI70T8CnjMi8Et4yOsaWdLKTBBGYpqUr87kAvlEWp3bbKdMa5c/COhWnyC/Yd+0kSPP78OX393ECwOhwPvLfk/qMGr5GOiwEDvNP5qgS09l2HgtBAM4WowKwqjF0RJ/C7G8nVJmjct4zxUjyXwnCdt7iF2aqI2lWuqLon5/CcKdLjq5YXxFI22vpvhG7ABZeWVYCkwFUPd+RI+WBKjiQ8clr73fyyjEyGjGCUCt14lsJXXci49HOWGxVnsWnpvBGO4sqoaLIZLhejsvQoj5oSLlhAHNVGbyjHV1G/dfhzKKxSu82MZ7A3JEcivXIqI2B1aTNJnEnPqMahur+tpLpcgn7xwI9r4boKzrGkdmxM4tzHb5W/HcVvgPXedtjMVmjF08tqGmB8VAmqiNpVdUFu/5X8CwxyXBTI5hs0Kgxq0GOcuGMBisVrx4ZJITF+wAl5TP8YPOw5r4cxw1XEJPAIj0YGOmx9BERiFVj6bMPWhjcximvFciB6+q2SnCedgOagpu0AEyqMk6vNMKM/QegrUySEr/esfxurk4PLC5aGuzoJagfyVuoa2bBFxs+tSDJkRjM7jKXD9zwS28GQihcCpMQY9GGdOK/Du4u1gHLP8dPIiVN/GGPQMqY+WKaY2lV1oSf16fx4FMkmgk6PdIuzZn6GTofniADNdDV2FPpO2YOzcnwvs5bMczrND4C4j7BYQgd4TN0Op15GSdlYzxCZI+HRaitELYxiDdmqiNpVlqks4eroCd0lqc5lhcnCafCQ5eBtjKS2twKoNiVi6JlEyLxkrN3wqiRKLz77cpx0w09UDH6HfpI0icN0V6+ArUF0WQXVdCtXyE9zmsghff3+EH675PWauQxfZ350DYnDXhAgrNVGbOptf++Z5E+Ani2OPaVHwmh8jybEMYTE/auc796Q2LLaDl8s0rIAauBLqro/l3x+gSHYKFma6X+B6qBEr4BewXgSW6cxfujoOqzd9itDo7/HdjmPcl9mkQ+eTlYlQ/VfICEehx7RIjBMt1HS+wPKGOpVX6XaxsB5vr9nt+IePJAq3tqErZefI19P7hsSicluD0fOjwHYXydaxCyKh2izCjt2p2llM/G4o9QEmLtgIZveNirGgRNbReKgByzFSlpeRMnp/9Q5zUAs1ncqqdFM8LJwzWi58sTcPt/uF2+/0DcaL7yXozf7MuTwo15UYJFnIIGcSDZY45TFJuW7AS+9tB235IafO5MoIroR34BZw2bDZ7KipqQOTqrqmFgyZPFnvjhw/jS1h36K7zyqoIavkoBCOwZI8IwO3cS+2f7HXAGoKDc36t5KHOmWoW3ahGJj0VKK19fhQTHgkCg+/vA0PvRgFvwUh6D4xqPGAqs99DYfNmRLwkhRzngoHbRe+KKdmyeSBU7ci4JlILHw+HPOfCQHh/0QQGNftRkt4tJd47L4cvScHgQnJMyTPAN0lxKiBWs7k1y0TKMXHocySHqeNVltIMneU4HonEfOfsVtxm/cWdJscwh3imqdn1jnNikSrcUG4VWzv9g3CQBE9SNDCT+rGbMZtYzbi1tEbcffYTdxluNxQlGwE0eDWSA5+uOxi3OIcocmZOFNgs1KTQOl7aGZu3abzRcD055Kt3aZEymWGV0NueRTS/P2Dds4C/uWRn+C7hnAQ5OJu0vRO4sT+vNSLT/qmBmoRKGrTl6Z9p4tanLpkN3910AjlHWbnkjOU100trBnQEe2ugNMVuNZFiz54gqfPrw8WgBr2pRS1EChqa7x24h8ClXKx1j+3ElgXm2bjhu02/8+/dtIHfdEnfVODQGviC6FHMi27LiivGnh77X6Lcg0CCYb+CRd3cpKbPuiLPulbcO1fFt6VSoEiMnJtX10saxDJr+MUME7+qJ8+yDVcOMlNH/RFnwJFNNXCh0ZcHP4mUFL+ki4dcqqAtbEZtr9JfHSRIGamkfi3imNfcpCLnOTOqQToiz4FWsNl8NEU+iJPpGRbg7IqgM8OFGLac59aZQlycDvkCDjPi9Vina4FLYq228E+7Kvcgx3k+lw4s8oZc9YggSJu9PObRtOvOHrR6n/C4DCfLAS2JJ3GxKeSrGpsqP1W2RZ7T5djvn+DAJcrwLrh0kYb2rIP+5KDXOQ8fL42QKCIpj6bG0ENxoFeglKqW6Tk2jelX4ItU8jjdxfgtdX7HL6PJ9payclDeYXYBQ41OgQE31nHNtrQln0yTQA5yPWdLCUCRR865q4BPpqDTndiT2Zlj5Tc+mXpBlw4YQTSLgE7My2I32PCluSzWBWTAYLvrGMbbWjLPuxLDoEiNHcz4OOG4Fc2/eWTm/jRLJtbSi7eFMcJ6flIlZEpSTOgnuA769hGG9qyj0ARcb/ivyH+H6dai8N+kbnMAAAAAElFTkSuQmCC"""
                            val privacyPolicyBitmap = GlossomAdsUtils.decodeBase64(privacyPolicyText)
                            if (privacyPolicyBitmap != null) {
                                val resizedBitmap = Bitmap.createScaledBitmap(privacyPolicyBitmap, privacyWidth, privacyHeight, true)
                                privacyPolicyView?.setImageBitmap(resizedBitmap)
                            }
                        }
                        // The size worked out in either branch is applied to the privacy view,
                        // with an 8dp margin on every side.
                        val privacyPolicyParams = RelativeLayout.LayoutParams(privacyWidth, privacyHeight)
                        val padding = GlossomAdsUtils.convertDpToPixel(this, 8).toInt()
                        privacyPolicyParams.setMargins(padding, padding, padding, padding)
                        privacyPolicyView?.layoutParams = privacyPolicyParams
                        privacyPolicyLayout?.setOnClickListener(
                            OptOutClickListener(0)
                        )
                    } else {
                        privacyPolicyLayout?.visibility = View.GONE
                    }

                    // カウントダウン
                    styleCloseButton(countdownLayout)
                    // Without a duration from the worker, the countdown starts at 5.
                    videoDuration = sAdNetworkWorker?.rtbContent?.video?.duration ?: 5
                    countdownText?.text = videoDuration.toString()
                    countdownLayout?.visibility = View.VISIBLE
                    
                    countdownRunnable = g(
                        this,
                        sAdNetworkWorker?.rtbContent?.video,
                        videoDuration,
                        5
                    )

                    // イベントトラッキング
                    playedEventInterval = sAdNetworkWorker?.playedEventInterval ?: 0

                    // The start timestamps and the runnable are created only when an interval is
                    // set, and an event with value 0 is sent straight away. resumePlayback also
                    // checks lastPlayTime > 0 before scheduling.
                    if (playedEventInterval > 0) {
                        playStartTime = System.currentTimeMillis()
                        lastPlayTime = System.currentTimeMillis()
                        playedEventRunnable = RtbAdRunnable(this, 0)
                        sAdNetworkWorker?.sendPlayedIntervalEvent(0)
                    }

                    // サウンドアイコン
                    val soundIconSize = GlossomAdsUtils.convertDpToPixel(this, 24).toInt()
                    
                    val soundOn =
                        "iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEn0lEQVR4AV2Uc3AkWxSH79q2bdu2bduM0ZMOJy/mxMnaG07MP7JZTNaKs7ZRb95kZn7v3K5KL07V1xdV97s8zX6P7Ozs6gTj/Pz5s83nzz82fPz83fv9xy/n3r//dO7jx69eX7/+WPv27Y9WBCPkMZXIFQDVCVZY+Kr5uw+f/Z49f/312bOXeFxQhDt370nw+rPnL/H8xZvPb99/9iwvL29MyGM5/CN3PH/+eiSJXpWUPsHly9EIDgnWq4JUupCQEF1QUJBOpQrkdX10dAzKy5+R/NXTFy/eDiJkh7zk0tJnI0pKyv/NyMiCu7ub1sfHx0ASo6+vD+zs7ODm5obAwECoVCqjt5eXwcrKQpuWlo6i4tJvBQVlAwkurcY/7N69e00KCoufJyenwF60+8/H2xv/uLpi39492LljOy6cPw8fHx8Igi0cHOxhamKCSxcvwszMRBsXF4+CguKShw8f1icY458HDx575uVdw9bNm7Q7d+zAhnXrsHTxYgQGBKCsrAw8NBoNlixaKIn5ZLm5uUhLS8OiBfO0Gs1NPHpU5EgwdutWcYvc3LyPgiDAy9PTcOb0aURERIAmwu+Rn68BPQTagYiioiLY24u4e/cudu/aqXd3c8f16/mv8/NLG9F2H66Ii0vAoYMH9Fqt1oi/Qq/Xg0d6ejroTPmkSE5OxqmTJ5GakoLQkBDjkkULDJmZ2bhz5/58lnfthjI0NAzmZma6ysEGg0HCaDQSBvBIIYmfn6+0Kn5BKSQ7deoUoqOj0a9n1wr+KvLybgh0yzlRfMmHDx3UVVRUgAcXUchyHjk5ORg9cgTu378PTw8PpKamIiI8HGq1Go0Z00VFRSEzK0fF6OojnZ2c+ZZ1FPI2ufR3YVZWFkaNGC4JPdzdpRXys46Pj+NnS+8zlI4iPZCp1SlOrkpX7N+3V4e/gmSyMCEhAWFhodJte9AKefvs2TM4TdsmYUUYHZtanWTNYmISFqtUwZgyfpzhypUrxtLSUnoCj0C5/Mf2k5KS4vhYMQiaj9xWsqLH8xnT/Ihbrv77L/Udk6xKGdujz3hkvTCwKRvRPLyHwu5dVzCGtuxD0HzCMP3w4PbTn7YdU3EF/UFqMpQYXzJ+7L0cL7BiF4BdPdUp+j/7A+w5nhWbnxCuFrL3o+yxm+4V9dnc2buEqQpkGDbe4aTvl7b5f1IzdiJL5Tt9NhR9y0YvJpvjxLAIOZhnqFhTzjZ0FgiEiB1+A6TYCAttWGQZPhT4Um8/TuoNIbeLY9YOE/FtNjcRdjsaeW0ZzBzpr2L9Cb11bVb+TVJ0fAk37dXMqL/O6D5t09DfO31cs7bYwYmVZUqKE4gL7ol/JhgbzrF55YpYpnAuCZfKc8eYeiO/fdnLdcNXhrYHhBYw0vxptYtx1+m67ID8bSpjbHrcY9nnt1Bg3MQ3pDQYrmx8lfxd4ywlEdgzQNJsr+EYv0uRG0kQ+4Sb1Ij7BJ+9vBhKiNF66VjZSJTQgRgdHdRH7XmTAkcVDufJ6hzrWefnWdZR9cP2xYFgNY4M0Y4AAAAASUVORK5CYII="
                    // The decoded icon is scaled to 24dp square. A null decode leaves
                    // soundOnBitmap null through the safe call.
                    soundOnBitmap = GlossomAdsUtils.decodeBase64(soundOn)?.let {
                        Bitmap.createScaledBitmap(it, soundIconSize, soundIconSize, true)
                    }

                    val soundOff =
                        "iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEgUlEQVR4AW2TA5QcWxPHO7Zt27Zt2zZn46y9O1wMlrFtO5NvbW+4+k525iXzovH/1e1z0mGd82sU/n3r3mruZ3v48GFpgmMUF39p8I/h82K93iAr1n88VVz88ZT+w79Sg+Hzos+fP9cnOMbPNQzhAUBpgsvPz6/1XvdB8S6vyPAurwAZmdlITEpm8M/Ml5df9PG9Ti/Py8urSQi1DHYRHO/eFfUhoYKXr97g/IULUGvUVqVKadZoNGaVWmVWKoPZs5XFKIfEC/MLCwt7EYKGsOSXL9/1zn355uv9+w/g7+9nlMtlNpVKZVcoFHB2doafnx+Cg4OhVCrtCrncJvb3Nz548BBU8+XNmzc9CV6Lbzc5OblGZmZO3s2bt+Hq4mySy2Tw9fXBpo0bsWb1Kpw+fRoKhRxOjgchEYt5pFIJnJ0Omm7euo3M7Ny3CQkJ1QmOY5e0tCyxVvs/rFyxzLh2zRosWbwIM6dPR1BgIF6+fAlmsbGxmDd3Dtzd3AQ8PTzgINppjIqKQXp6th/BcfHx8XWePdPqnRwdIZGIbSeOH0d4eDhSU1Pxs0VHR2Pc2DFYvWoVtm7ZAtHOnbSA5dTFBpufrx+0L6J0GRkZtbiE5OQ5ly9fZUnWb9++2fGbWa1WMLt16xYuXDgPmgJMmjABNGWg7pCWlmYfP3a09d69B4iPT5rFUaveISGh2OUgMlssFjCz2Ww8drudvzN7/PgxFi5YgK9fvzIR0N7zcSUd1Mhhg81nz57DixdRHnQojyL9/cW0ws1mMjBjiWTfxYWW2aqmTZ2K7x92dXXlfYvmz6NxCsGDx45CuburrkeHfiyFPbPZXAmpmXtx43ZhWG6KbIN3jIw4dHUHNkyFi3MFMzexudpyPWlb5e3Xm5mn0hwsHmp9Q9c7mu9BRc0oTRAg4uJ9mqmqQspzp7vvWmsxFq1QNDrsOCpL2uAY4Rpsuer/c4AE+qKMxgx3ZqaZnZT4E9f0Kc7zkKdO1TzsLDsaDO0hGwJOvhLi2ifaFexYGd5aBQzCWDabk2yM1GJGz8+YRG8k9cV3bFqoaqdgJNIuN71FQ8Ds8ivBAyuRIIXCb9J5+bPGIvTvCwrILaiNuAIT7RPv0OaZV2zHv5qzi5JiY1JBxj7FOajtt8l9j9sUcLHqT3S1+5aWVD1EKAbkrwULVwC+UDrklPKlnCCkiFsYFFIIS1XPnM4WTmWUqgo0zhx4o8Y6v1RyVb3ckd16rtOz2vKO1PaWEMf2LsDVsGSYe3eM3dLqkiKzXKnJ+Mm8VcNJeH+WVYLiqNMiZGOSmbUVZ7DqoQfIGwLJhnAolIsoRk6XGg1QW9IiZIg5kWfH8xuqQLeQ4kCXiR85j5DOb3SpbJ48R9XjTDtmqlWDvhHu05vMZfdZHX0S72oWo0xPeXU8/lZPkOI4uDlNKysutg9O1TdmRWTzZM98nnW6D/RzHjdZiZn2jXgZu44bKI+GGT9kTRkLDEhPE2l/EBx7bUxb9t1vyiSmjoIAhyn5zh8SXGjfQh5oSXRUfY/aeXalN0x1AXs2RKbPYMvwExk4VwUVEsCzVvyQP9Xc8n0wnfGqdZrHcDI6cNMPE2yHG/qS/b/D5KgA+wjTzZa9Iv2YmYjsuAahcM3t9eTZ0QTh92FbtM6rPm+uJdCvn4bhDVdHzp6ZrfeXpS5u7Jy2o5JH8Nlpg4CO4jfa5vLSAaUGNaxnyBkd3z9p1q+Kxu+Td2QIyKmomuj8nzVEWY8ZhNdr+RVoLDEnyQlDGaTxe+yYwSk8L1jEvmadsZWAQSQ73+jscr5+XxS5cFCgf6/eIxCG8rF4iTMpoXWz1Bh6fJzykrd/KH3wnfwc0OMQyNOubOzqrCXbh03B+XRJn5DtOe2iBZ3PoHGZqKMC7NrnJHDdbE7tdTiYxZvHAhaNmYaEvMKchJhzjwQ5Ilp0+4lMA45ZXFVyJMCNMQ5FKzhDjkWHBHoknRAFBYmvzmbiLOKOLTcCfxWvbpwkmQGIlEaPPjjy+tPTZmzfGt3UAIQ/yVyo1d7bf2wv5rk2Be0TvcdSZNXzFebfeolhZfssjYSQ4m8s+IbdIKpebkKQ2KKFdqkotjnw7sOvyyg/rQi4l5BY+aGtzm+ud1gEaYG+zXRFY1kXQ6sHLMafMT4mdr0Z4T9rM6t/1UdEb4NV5mafGpCbalXqWB8yQvptLRXzy/sjYhcVYeuWcQDYI6cGkt6tpBVhpdlstCcdT7vzjGk/dkJ1RTvqNOmRx+wwVQVqlfoMxEqN8ka3NsVw3jmpTFj5e+hGdHxUAjdFwRK5Fd52cPbc+Qhw/RvSRdFwbSlWzBMz7Id4kvPSD2PhjxWpq4xzgfaK/iTF3ZVGfkIv8RbmN/bD+ioMIidMEpTPjfLWNTfIOxqIJQjY48W3b0qf+iakZgzDDbtPfRz37Y1x9JCyqQfr4N3SBWspalQyVWMY2dXWvHt5f8zDQN82N2BpFDiaQ5hjyeEyW0k9e2V5pgXcn/n2/kRM9BwoO3UHsEJlzQgAAAABJRU5ErkJggg=="
                    soundOffBitmap = GlossomAdsUtils.decodeBase64(soundOff)?.let {
                        Bitmap.createScaledBitmap(it, soundIconSize, soundIconSize, true)
                    }

                    // サウンドコントロール
                    soundIconLayout?.apply {
                        visibility = View.VISIBLE
                        // The tap handler goes on the surrounding layout rather than the image
                        // view. The layout is made visible here and hidden again at completion.
                        setOnClickListener(
                            RtbAdClickListener(this@AdfurikunRTBAd, 0)
                        )
                    }

                    // エンドカード
                    if (!endCardEmpty) {
                        // The end card is set up during onCreate but stays hidden. onCompletion
                        // makes it visible and clickable only if it is not empty.
                        endCardView?.apply {
                            sAdNetworkWorker?.rtbContent?.let { content ->
                                setup(
                                    content.endCard,
                                    EndCardTapCallback(6),
                                    androidx.window.core.a_2(content, 13)
                                )
                            }
                        }
                    }

                    // Success exits here. Reaching the lines below means the worker, its
                    // rtbContent or its video was null.
                    return
                }
            }
        }

        // This shared failure path reports a setup failure and finishes the activity.
        sAdNetworkWorker?.failedPlaying("content setup failure")
        closeAd()
    }

    /**
     * Gives a view a white background whose 1000px corner radius rounds the 30dp square into a
     * circle. It pins the view to the top end with a 16dp end margin and a 24dp top margin, and a
     * null view is ignored.
     */
    fun styleCloseButton(view: View?) {
        val closeButtonView = view ?: return
        
        val background = GradientDrawable().apply {
            cornerRadius = 1000f
            setColor(Color.parseColor("#FFFFFF"))
        }
        closeButtonView.background = background

        val size = GlossomAdsUtils.convertDpToPixel(this, 30).toInt()
        val layoutParams = RelativeLayout.LayoutParams(size, size).apply {
            addRule(RelativeLayout.ALIGN_PARENT_TOP)
            addRule(RelativeLayout.ALIGN_PARENT_END)
            marginEnd = GlossomAdsUtils.convertDpToPixel(this@AdfurikunRTBAd, 16).toInt()
            topMargin = GlossomAdsUtils.convertDpToPixel(this@AdfurikunRTBAd, 24).toInt()
        }
        
        closeButtonView.layoutParams = layoutParams
    }

    /**
     * Returns without action until the TextureView's surface is available, because
     * onSurfaceTextureAvailable calls it again at that point. The player is created once with this
     * activity as every listener, and later calls only reset it. Any exception reports failure and
     * closes the ad.
     */
    fun startVideo() {
        val textureView = textureView
        if (textureView == null || !textureView.isAvailable) {
            return
        }

        textureView.visibility = View.VISIBLE

        var pfd: FileInputStream? = null
        try {
            // Wraps the surface saved by the listener so that video frames are drawn into the
            // TextureView.
            val mySurface = Surface(surfaceTexture)

            if (mediaPlayer == null) {
                mediaPlayer = MediaPlayer()
                mediaPlayer?.also { mp ->
                    mp.setOnPreparedListener(this)
                    mp.setOnCompletionListener(this)
                    mp.setOnSeekCompleteListener(this)
                    mp.setOnErrorListener(this)

                    mp.setScreenOnWhilePlaying(true)
                }
            } else {
                // reset puts an existing player back into the idle state, which lets setDataSource
                // and prepareAsync run again on it.
                mediaPlayer?.reset()
            }

            // Reapplies the current mute state and icon to the new or reset player without sending
            // a tracking event.
            setSoundEnabled(soundEnabled, false)

            mediaPlayer?.let { mp ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mp.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                } else {
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC)
                }

                // The player reads from the stream's file descriptor. setDataSource allows the
                // caller to close that descriptor once it returns, so the finally block closes the
                // stream.
                val stream = FileInputStream(videoPath)
                pfd = stream
                mp.setDataSource(stream.fd)
                mp.setSurface(mySurface)
                // Preparation is asynchronous and continues in onPrepared on the listener this
                // activity registered.
                mp.prepareAsync()
            }
        } catch (e: Exception) {
            sAdNetworkWorker?.failedPlaying(e.toString())
            closeAd()
        } finally {
            try {
                pfd?.close()
            } catch (ignore: Exception) {
            }
        }
    }

    /**
     * Works only after the first seek has finished and before completion. It reschedules the
     * runnables, restarts a paused player or rebuilds a released one, and reports the foreground
     * state. sendEvent is false for the start-up call from onSeekComplete, so RESUME is tracked
     * only for lifecycle resumes.
     */
    fun resumePlayback(sendEvent: Boolean) {
        if (playbackCompleted) return
        if (!playerPrepared) return

        // Removing both runnables before posting them again stops repeated resumes from queueing
        // duplicate copies.
        countdownRunnable?.let { handler?.removeCallbacks(it) }
        playedEventRunnable?.let { handler?.removeCallbacks(it) }
        
        if (!playbackCompleted) {
            countdownRunnable?.let { handler?.postDelayed(it, 1000) }
        }
        
        // The first delay is the part of the interval not yet used. For example, with a 10s
        // interval and diff = 3000ms, it waits 7000ms; once diff reaches 10000ms or more, the
        // delay is 0.
        if (playedEventInterval > 0 && lastPlayTime > 0) {
            playedEventRunnable?.let { runnable ->
                val diff = lastPlayTime - playStartTime
                val interval = playedEventInterval * 1000L
                val nextTime = if (diff < interval) interval - diff else 0L
                handler?.postDelayed(runnable, nextTime)
            }
        }

        // A player that is already playing is left alone. A null player, as left by releasePlayer
        // after the surface was destroyed, is rebuilt by startVideo, and onPrepared then seeks
        // back to savedPosition.
        mediaPlayer?.let { mp ->
            if (!mp.isPlaying) {
                handler?.postDelayed(RtbAdRunnable(this, 1), 100)
                mp.start()
            }
        } ?: run {
            startVideo()
        }

        sAdNetworkWorker?.sendApplicationStateEvent(true)
        if (sendEvent) {
            sAdNetworkWorker?.sendTracking(RtbTrackingEventType.RESUME)
        }
    }

    override fun onPause() {
        super.onPause()
        // Returning here leaves playback and tracking untouched while the dialog is visible.
        dialog?.takeIf { it.isShowing }?.let { return }
        
        pausePlayback()
    }

    /**
     * The mirror of resumePlayback, with the same prepared and not-completed guards. It stops both
     * runnables and pauses only a player that is playing, saving its position for a later seek.
     * PAUSE is tracked on every call that passes the guards.
     */
    fun pausePlayback() {
        if (playbackCompleted) return
        if (!playerPrepared) return

        countdownRunnable?.let { handler?.removeCallbacks(it) }
        playedEventRunnable?.let { handler?.removeCallbacks(it) }
        
        mediaPlayer?.let { mp ->
            if (mp.isPlaying) {
                mp.pause()
                savedPosition = mp.currentPosition
            }
        }
        
        sAdNetworkWorker?.sendApplicationStateEvent(false)
        sAdNetworkWorker?.sendTracking(RtbTrackingEventType.PAUSE)
    }

    override fun onResume() {
        super.onResume()
        
        dialog?.takeIf { it.isShowing }?.let { return }
        
        resumePlayback(true)
    }

    /**
     * Volume is 0.5 on both channels when enabled and 0 when muted, and the icon switches to
     * match. soundEnabled is updated last, so startVideo can reapply it to a new player. Only taps
     * that pass sendEvent true send MUTE or UN_MUTE.
     */
    fun setSoundEnabled(enable: Boolean, sendEvent: Boolean) {
        val volume = if (enable) 0.5f else 0f

        if (enable) {
            soundIconView?.setImageBitmap(soundOnBitmap)
        } else {
            soundIconView?.setImageBitmap(soundOffBitmap)
        }

        mediaPlayer?.setVolume(volume, volume)

        if (sendEvent) {
            sAdNetworkWorker?.sendTracking(
                if (enable) RtbTrackingEventType.UN_MUTE
                else RtbTrackingEventType.MUTE
            )
        }

        soundEnabled = enable
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    
        val orientation = newConfig.orientation

        // Posts the same 100ms-delayed RtbAdRunnable that is posted before the player starts.
        handler?.postDelayed(RtbAdRunnable(this, 1), 100)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // For the back key this returns false and skips super, so the Activity's own onKeyDown
        // handling of back does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Seeks first so that a rebuilt player resumes at savedPosition, which is 0 on the first run.
     * Starting here, before the seek finishes, means onSeekComplete's resumePlayback finds the
     * player already playing.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        this.mediaPlayer?.seekTo(savedPosition)

        this.mediaPlayer?.let { mp ->
            if (!mp.isPlaying) {
                handler?.postDelayed(RtbAdRunnable(this, 1), 100)
                mp.start()
            }
        }
    }

    /**
     * The end of the first seek marks playback as started for the worker; the seeks of a rebuilt
     * player find playerPrepared set and report nothing. playerPrepared is set before
     * resumePlayback, whose guard would otherwise return early.
     */
    override fun onSeekComplete(mediaPlayer: MediaPlayer?) {
        if (!playerPrepared) sAdNetworkWorker?.startPlaying()
        playerPrepared = true
        resumePlayback(false)
    }

    val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        // A video that has finished is not started again when its surface comes back.
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            surfaceTexture = surface
            if (!playbackCompleted) startVideo()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        }

        // The player is released here unless the end card is empty. Returning false tells the
        // TextureView not to release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            releasePlayer(false, endCardEmpty)
            return false
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }
    
    /**
     * keepPlayer returns before any work, so neither the player nor the texture view is touched.
     * Otherwise the player is reset, released and nulled, and the texture view is hidden only when
     * hideTexture is set.
     */
    fun releasePlayer(hideTexture: Boolean, keepPlayer: Boolean) {
        if (keepPlayer) {
            return
        }

        mediaPlayer?.apply {
            reset()
            release()
        }
        mediaPlayer = null

        if (hideTexture) {
            textureView?.visibility = View.GONE
        }
    }
    
    /**
     * Stops both runnables and sets playbackCompleted, which blocks later pause and resume calls.
     * It hides the playback controls and shows the close button, plus the end card if there is
     * one. The player is released and hidden only when an end card replaces it.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        countdownRunnable?.let { handler?.removeCallbacks(it) }
        playedEventRunnable?.let { handler?.removeCallbacks(it) }
        
        playbackCompleted = true
        
        soundIconLayout?.visibility = View.GONE
        countdownLayout?.visibility = View.GONE
        closeButtonLayout?.visibility = View.VISIBLE

        if (!endCardEmpty) {
            endCardView?.visibility = View.VISIBLE
            endCardView?.setClickEnabled(true)
        }
        skipIconView?.visibility = View.GONE

        releasePlayer(true, endCardEmpty)

        sAdNetworkWorker?.sendDisplayedCloseButtonEvent()
        sAdNetworkWorker?.finishPlaying()

        dialog = null
    }

    /**
     * Reports what and extra to the worker and closes the ad. Returning true marks the error as
     * handled, so MediaPlayer does not call onCompletion afterwards.
     */
    override fun onError(mediaPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
        sAdNetworkWorker?.failedPlaying(what, extra.toString())
        closeAd()

        return true
    }

    /**
     * Setting adClosed first keeps onDestroy from reporting the close again after finish.
     */
    fun closeAd() {
        adClosed = true
        sAdNetworkWorker?.adClose()
        AdfurikunSdk.releaseAdPlaying()
        finish()
    }

    /**
     * Releases the player and the rest through destroy, then covers the case where the activity is
     * destroyed without closeAd having run, so the worker still receives adClose and the SDK's
     * playing state is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        destroy()
        if (adClosed) {
            return
        }
        sAdNetworkWorker?.adClose()
        AdfurikunSdk.releaseAdPlaying()
    }

    /**
     * 動画などを解放
     */
    fun destroy() {
        // Removes pending runnables before nulling the handler, because the handler reference is
        // needed to remove them. It then forces a full player release and drops the cached bitmaps
        // and surface. Any exception is swallowed.
        try {
            countdownRunnable?.let { handler?.removeCallbacks(it) }
            playedEventRunnable?.let { handler?.removeCallbacks(it) }

            handler = null
            countdownRunnable = null
            playedEventRunnable = null

            // Below API 28, the texture view's drawing cache is also destroyed before the player
            // is released.
            if (Build.VERSION.SDK_INT < 28) {
                textureView?.destroyDrawingCache()
            }

            releasePlayer(true, false)

            surfaceTexture = null
            soundOnBitmap = null
            soundOffBitmap = null
        } catch (e: Exception) {
            // Nothing to do
        }
    }
    
}
