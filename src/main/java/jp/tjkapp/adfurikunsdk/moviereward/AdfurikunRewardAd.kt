/*
 * Shows a full-screen reward ad that the static sAdNetworkWorker hands over. The ad is either a
 * slideshow of image or GIF files, or a video on a TextureView followed by an end card. onCreate
 * takes the worker's prepared file list, builds the content view and the overlay controls, and
 * creates the AdTimerTask objects. onResume posts those tasks on the main-looper Handler and
 * starts or resumes playback; onPause removes them and saves the remaining slide time and the
 * video position. Video control runs from the surface listener to startPlayback, onPrepared,
 * onSeekComplete and onCompletion. Each failure reports to the worker and ends in closeAd.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimatedImageDrawable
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
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.WindowCompat

import java.io.File
import java.io.FileInputStream
import java.util.ArrayList

import listener.ViewClickListener

/**
 * The activity is its own MediaPlayer listener, so every player it creates reports preparation,
 * seeking, completion and errors straight into these overrides.
 */
class AdfurikunRewardAd : Activity(), MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Ties the player's life to the TextureView surface: a new surface starts playback and a
     * destroyed surface releases the player.
     */
    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            // Must be stored before startPlayback, which wraps this field in a new Surface.
            this@AdfurikunRewardAd.surfaceTexture = surfaceTexture
            startPlayback()
        }

        override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        }

        override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
            // Passes false so the TextureView stays visible for the next surface. mediaPlayer
            // becomes null, so onResume takes the startPlayback path instead of resuming.
            releasePlayer(false)
            // Returning false means TextureView does not release the SurfaceTexture itself.
            return false
        }

        override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        }
    }

    /**
     * Set only below API P for GIF files; loadContent passes it to
     * AdfurikunRewardAdView.playGifImage.
     */
    private var gifStream: FileInputStream? = null
    private var textureView: TextureView? = null
    /**
     * The latest texture from the surface listener; startPlayback draws video onto it.
     */
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * Created lazily by startPlayback and set back to null by releasePlayer; onResume treats null
     * as "start a new player".
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Scaled sound-on and sound-off icons built in the video branch of onCreate; setSoundEnabled
     * picks one.
     */
    private var soundOnBitmap: Bitmap? = null
    private var soundOffBitmap: Bitmap? = null

    private var adWidth = 0
    private var adHeight = 0
    /**
     * Intrinsic size of the end-card drawable, or 0 when it has none or no second prepared file
     * exists.
     */
    private var endCardWidth = 0
    private var endCardHeight = 0
    /**
     * Video position in milliseconds saved by onPause; onPrepared seeks to it, so the first
     * preparation starts at 0.
     */
    private var playbackPosition = 0

    private var contentLayout: RelativeLayout? = null
    private var endCardView: ImageView? = null
    private var soundIcon: ImageView? = null
    private var countdownLayout: RelativeLayout? = null
    private var countdownText: TextView? = null
    private var closeButtonLayout: RelativeLayout? = null
    private var closeButton: ImageView? = null
    private var privacyPolicyIcon: ImageView? = null
    private var skipIcon: ImageView? = null

    /**
     * Main-looper Handler created only when onCreate finds the content ready. While it is null,
     * every postDelayed and removeCallbacks call here does nothing.
     */
    private var handler: Handler? = null
    /**
     * The three task objects are created once in onCreate and reposted on every resume;
     * cancelTimers removes exactly these three.
     */
    private var countdownTask: AdTimerTask? = null
    private var playedIntervalTask: AdTimerTask? = null
    private var switchAdTask: AdTimerTask? = null

    private var adView: AdfurikunRewardAdView? = null

    /**
     * Seconds taken from the worker (5 when there is no worker) and shown in countdownText.
     */
    private var closeSeconds = 0
    /**
     * Both are set to the same instant in onCreate; onResume subtracts them to shorten the first
     * played-interval delay.
     */
    private var intervalStartTime: Long = 0
    private var intervalCheckTime: Long = 0
    /**
     * Interval in seconds for played-interval events; 0 or less disables them and leaves
     * playedIntervalTask null.
     */
    private var playedEventInterval = 0
    /**
     * Milliseconds per slide: the close time divided evenly across the image files.
     */
    private var slideDelay: Long = 0
    /**
     * onResume reposts the slide switch only while this stays below adList.size.
     */
    private var shownCount = 0
    /**
     * Wall-clock time when the pending slide switch is due; cancelTimers(true) subtracts the
     * current time from it to get delayMillis.
     */
    private var endTime: Long = 0
    private var delayMillis: Long = 0
    /**
     * Set by onCompletion; after that, onPause and onResume leave the timers and the player alone.
     */
    private var completed = false
    /**
     * Set by closeAd so that onDestroy does not send the close notification a second time.
     */
    private var closed = false

    private var imageDrawable: Drawable? = null
    private var animatedDrawable: AnimatedImageDrawable? = null
    /**
     * This activity's copy of the worker's image files. adList[0] is shown first, and closeAd
     * refreshes their last-modified times.
     */
    private val adList: ArrayList<File> = ArrayList()
    /**
     * Starts on and is turned off in onCreate when the movie options disable sound; startPlayback
     * reapplies it to each new or reused player.
     */
    private var soundEnabled = true
    /**
     * Defaults to true but is always overwritten in onCreate from the worker's content type.
     */
    private var isImageAd = true
    /**
     * Path of the first prepared file in video mode; startPlayback opens it each time the player
     * is prepared.
     */
    private var videoPath: String = ""
    private var orientation: Int = Configuration.ORIENTATION_PORTRAIT

    /**
     * Sets closed first, because finish() leads to onDestroy, which checks that flag.
     * Last-modified times are refreshed on both adList and the worker's list; in image mode the
     * worker's list was cleared in onCreate, so only adList carries files.
     */
    private fun closeAd() {
        closed = true
        sAdNetworkWorker?.adClose()
        AdfurikunSdk.releaseAdPlaying()
        AdfurikunAdDownloadManager.setLastModified(adList)
        AdfurikunAdDownloadManager.setLastModified(sAdNetworkWorker?.preparedAdList())
        finish()
    }

    /**
     * Gives adView a full-size, centred layout with 48dp margins on the long sides: left and right
     * in landscape, top and bottom in portrait. Only loadContent assigns adView, so for video ads
     * only the delayed task at the end has an effect.
     */
    private fun applyOrientation(newOrientation: Int) {
        orientation = newOrientation
        adView?.let {
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT)

            val padding = Util.convertDpToPx(this, 48)

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.setMargins(padding, 0, padding, 0)
            } else {
                params.setMargins(0, padding, 0, padding)
            }
            it.layoutParams = params
        }
        if (!isImageAd) {
            // Posts a new AdTimerTask with code 2 after 100 ms. It is not stored in any field, so
            // cancelTimers does not remove it.
            handler?.postDelayed(AdTimerTask(this, 2), 100)
        }
    }

    /**
     * Switches both the icon and the player volume: 0.5 on each channel when on, 0 when off. With
     * no player yet, only the icon and the flag change; startPlayback applies the flag later.
     */
    private fun setSoundEnabled(sound: Boolean) {
        if (sound) {
            soundIcon?.setImageBitmap(soundOnBitmap)
            mediaPlayer?.setVolume(0.5f, 0.5f)
        } else {
            soundIcon?.setImageBitmap(soundOffBitmap)
            mediaPlayer?.setVolume(0.0f, 0.0f)
        }
        soundEnabled = sound
    }

    /**
     * Replaces the content view with one built from a single file and returns true only if a
     * drawable or GIF stream was attached. First it stops the old animation, destroys the old view
     * and clears every source, so nothing from the previous file remains. Any exception, or a null
     * contentLayout, returns false.
     */
    private fun loadContent(file: File): Boolean {
        var res = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                animatedDrawable?.let {
                    it.stop()
                    animatedDrawable = null
                }
            }
            adView?.destroy()
            gifStream = null
            imageDrawable = null

            val suffix = AdfurikunAdDownloadManager.getFileExtensionSuffix(file.name)
            // GIFs decode to an animated drawable on API P and above, or open as a stream below P.
            // Other files go through Drawable.createFromPath; if that returns null, no source is
            // set.
            if (suffix == "gif") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(file)
                    val drawable = ImageDecoder.decodeDrawable(source)
                    // A GIF that ImageDecoder does not return as an AnimatedImageDrawable, such as
                    // a single frame, is shown as a still image.
                    animatedDrawable = if (drawable is AnimatedImageDrawable) {
                        drawable
                    } else {
                        imageDrawable = drawable
                        null
                    }
                } else {
                    gifStream = FileInputStream(file)
                }
            } else {
                imageDrawable = Drawable.createFromPath(file.absolutePath)
            }
            contentLayout?.apply {
                // Clears the previous slide's view before the new one is added, so only one ad
                // view is ever in the layout.
                removeAllViews()

                val adGifView = AdfurikunRewardAdView(this@AdfurikunRewardAd)
                if (imageDrawable != null) {
                    adGifView.setImageDrawable(imageDrawable)
                    res = true
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && animatedDrawable != null) {
                    adGifView.setImageDrawable(animatedDrawable)
                    animatedDrawable?.start()
                    res = true
                } else {
                    gifStream?.let {
                        adGifView.playGifImage(it)
                        res = true
                    }
                }
                // The click listener and the view are attached even when res stays false; onCreate
                // treats false on the first file as a setup failure.
                adGifView.setOnClickListener(AdClickListener(this@AdfurikunRewardAd, 4))
                addView(adGifView)
                adView = adGifView
                // Applies the current orientation margins to the new adView, which starts with no
                // layout params of its own.
                applyOrientation(orientation)
            }
        } catch (e: Exception) {
        }
        return res
    }

    /**
     * Tears down timers, drawables, the GIF view, the player and the cached bitmaps, and ignores
     * any exception. cancelTimers runs before handler is cleared, because it needs the handler to
     * remove the tasks.
     */
    private fun destroy() {
        try {
            cancelTimers(false)
            handler = null
            countdownTask = null
            playedIntervalTask = null
            switchAdTask = null
            imageDrawable = null

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                animatedDrawable?.let {
                    it.stop()
                    animatedDrawable = null
                }
            }
            gifStream = null
            adView?.destroy()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                textureView?.destroyDrawingCache()
            }
            releasePlayer(true)
            surfaceTexture = null
            soundOnBitmap = null
            soundOffBitmap = null
        } catch (_: Exception) {
        }
    }

    /**
     * reset then release frees the native player. Setting the field to null turns later volume and
     * playback calls into no-ops and makes onResume build a new player. Pass true to also hide the
     * TextureView.
     */
    private fun releasePlayer(hideVideoView: Boolean) {
        mediaPlayer?.let {
            it.reset()
            it.release()
        }
        mediaPlayer = null
        if (hideVideoView) {
            textureView?.visibility = View.GONE
        }
    }

    /**
     * Does nothing until the TextureView has a surface; the surface listener calls it again when
     * one arrives. It reuses the player after reset, or creates one with this activity as every
     * listener. It then applies volume and audio attributes, feeds the file descriptor and starts
     * prepareAsync, which continues in onPrepared.
     */
    private fun startPlayback() {
        textureView?.apply {
            if (isAvailable) {
                visibility = View.VISIBLE
                var fis: FileInputStream? = null
                try {
                    val surface = Surface(surfaceTexture)
                    if (mediaPlayer != null) {
                        mediaPlayer?.reset()
                    } else {
                        mediaPlayer = MediaPlayer()
                        mediaPlayer?.apply {
                            setOnPreparedListener(this@AdfurikunRewardAd)
                            setOnCompletionListener(this@AdfurikunRewardAd)
                            setOnSeekCompleteListener(this@AdfurikunRewardAd)
                            setOnErrorListener(this@AdfurikunRewardAd)
                            setScreenOnWhilePlaying(true)
                        }
                    }
                    // Applied on every start so that a new or reused player matches the current
                    // sound toggle.
                    setSoundEnabled(soundEnabled)

                    mediaPlayer?.apply {
                        // AudioAttributes need API O and above here; older versions use the
                        // deprecated stream-type call for the same music stream.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val attributes = AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                            setAudioAttributes(attributes)
                        } else {
                            @Suppress("deprecation")
                            setAudioStreamType(AudioManager.STREAM_MUSIC)
                        }
                        fis = FileInputStream(videoPath)
                        fis?.run {
                            setDataSource(fd)
                            setSurface(surface)
                            prepareAsync()
                        }
                    }
                } catch (e: Exception) {
                    // Any setup error, such as a missing file or a bad data source, reports to the
                    // worker and closes the ad.
                    sAdNetworkWorker?.failedPlaying(errorMessage = "$e")
                    closeAd()
                } finally {
                    try {
                        // The stream is closed once setup finishes or fails; a close error is
                        // ignored.
                        fis?.close()
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Removes the countdown, played-interval and slide-switch tasks from the handler. When
     * pausing, it first saves how long the slide switch still had to wait: endTime 10 000 and now
     * 8 800 give delayMillis 1 200. If the switch was already overdue the result is negative, and
     * onResume clamps it to 0.
     */
    private fun cancelTimers(isPause: Boolean) {
        countdownTask?.let {
            handler?.removeCallbacks(it)
        }
        playedIntervalTask?.let {
            handler?.removeCallbacks(it)
        }
        if (isPause) {
            delayMillis = endTime - System.currentTimeMillis()
        }
        switchAdTask?.let {
            handler?.removeCallbacks(it)
        }
    }

    /**
     * Stops the timers and sets completed so that later lifecycle calls don't restart anything. It
     * swaps the sound, countdown and skip controls for the close button and end card, releases the
     * player and hides the video view, and then tells the worker that the close button is shown
     * and that playback finished, in that order.
     */
    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        cancelTimers(false)

        completed = true
        soundIcon?.visibility = View.GONE
        countdownLayout?.visibility = View.GONE
        closeButtonLayout?.visibility = View.VISIBLE
        endCardView?.visibility = View.VISIBLE
        skipIcon?.visibility = View.GONE

        releasePlayer(true)
        sAdNetworkWorker?.sendDisplayedCloseButtonEvent()
        sAdNetworkWorker?.finishPlaying()
    }

    /**
     * Re-lays out the ad for the new orientation without recreating the activity.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyOrientation(newConfig.orientation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content is drawn behind the system bars; the insets listener on the root view handles
        // the spacing.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.adfurikun_reward_ad)
        val rlParent: View = findViewById(R.id.rl_parent)
        Util.setOnApplyWindowInsetsListener(rlParent)

        orientation = resources.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
        contentLayout = findViewById(R.id.fl_main_content)
        endCardView = findViewById(R.id.iv_end_card)
        soundIcon = findViewById(R.id.iv_sound_icon)
        countdownLayout = findViewById(R.id.fl_countdown)
        countdownText = findViewById(R.id.tv_countdown)
        closeButtonLayout = findViewById(R.id.fl_close_button)
        closeButton = findViewById(R.id.iv_close_button)
        privacyPolicyIcon = findViewById(R.id.iv_privacy_policy_icon)
        skipIcon = findViewById(R.id.iv_skip_icon)

        // Only a value of 1 means image content; with no worker the result is false, the video
        // branch finds no list and setup fails.
        isImageAd = sAdNetworkWorker?.isImageContents() == 1
        if (AdfurikunMovieOptions.getSoundStatus() == AdfurikunSdk.Sound.DISABLE) {
            soundEnabled = false
        }
        val isContentReady = if (isImageAd) {
            // 画像コンテンツ再生処理
            adList.addAll(sAdNetworkWorker?.preparedAdList() ?: ArrayList())
            sAdNetworkWorker?.preparedAdList()?.clear()
            adList.isNotEmpty() && loadContent(adList[0])
        } else {
            // 動画コンテンツ再生処理
            val preparedList = sAdNetworkWorker?.preparedAdList()
            // In video mode, the first prepared file is the video and an optional second file
            // becomes the end card.
            if (preparedList.isNullOrEmpty()) {
                false
            } else {
                videoPath = preparedList[0].toString()
                // The TextureView is added now, but playback waits until its surface is available.
                val videoView = TextureView(this@AdfurikunRewardAd)
                textureView = videoView
                videoView.apply {
                    surfaceTextureListener = this@AdfurikunRewardAd.surfaceTextureListener
                    contentLayout?.addView(this)
                    setOnClickListener(ViewClickListener(5))
                }
                true
            }
        }

        // Timers, controls and the handler are set up only when content exists; otherwise the
        // failure branch reports and closes.
        if (isContentReady) {
            handler = Handler(Looper.getMainLooper())

            closeButtonLayout?.apply {
                // The very large corner radius turns the white background into a pill or circle,
                // whatever the view's size.
                val bgWhite = GradientDrawable()
                bgWhite.cornerRadius = 1000f
                bgWhite.setColor(Color.parseColor("#FFFFFF"))
                background = bgWhite
            }
            // The close icon is decoded from embedded Base64 image data and scaled to 24dp square;
            // if decoding returns null, the button has no image.
            val closeBitmap: Bitmap? =
                GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAE6UlEQVR4Xu2aV88dNRBAT+hNPPB/QhUgRA0CQu+htwgEAhIQoSMQvfeS0JtAIET9R4gHegk6sEaXq7u7Htv7RZ++69e1xzPH41l7POtY423dGrefJYClB6xxAsstsMYdYBkES7bAAcB24FDgKeDmXehFuwGPABcDXwJnAj9G9IkC2B/4HFg/M4kQrgJ2RiZu0FfjXwLOm5H1HXAs8FOu/AiA/YDPgEMWCH8WuHwFIWj8K8A5C3T5toPwcw6EXAAa/ylw2IDQF4BLVgDC7sCrwFkDunwDHAeMQsgBsG9n/OEZRF/u9uNfGX1Lumj868AZGYO/Bo4fg5AD4H3g5IwJU5fXgAuA1hD26ILvaQFd3gNOHeqfA+B3wMkj7Q3gfODPyKCBvs7/JnBKUJ7B0MDd23IAGGld0WhTYYNULYQ9gbeCXph0fRq4ohZAieulOd/pgtUfUXpdf41/G9hQMN5YoRcObsUcD3Bug49ufXqBIu5Dg1YUwl6AAE8smNNf5EVjxis3F0CCMPb76dP1Q2AjYDzJaRovOKN4tLllN+UYHwVg/6EDyJiiHwNG8N9GOu4N+OfxRBdtzwOXRs4iEQ9IygjhxW5/RRX0MGUk/7VnoMbrLcdEBQPPdAEvdCQvAZA8QdoXFijqXcKgNg9hH+Aj4OgCmcX3kVIAaft4B3C/RdsXwEnAL91AT5tukSOjgoDHgWsKxv0zpAZAGi/9ywoU8PqaIvwnwBEFMrwKby4Y99+QWgAJwhNjB44eJT2vq0POPWNexEPADTXGt/CA2fkfA66uVShz/APATZl9B7u18IDZCR4Grmuh2ICMe4FbWs3RGoB6PQhc30rBOTl3AVtbyp4CgPrdD9zYUlFgG3B7Y5nVf4Ehfe5pmDDVcAE0b1N5QFL0TmBLpdaOv7tSRu/wqQE48R3AbYUG3AroSZO1qQF4bzBZWpJQ0Whvdub8Q+f7CK0pASjbS1Op8ckOZXjcngTCVACU68qXXJYWLeBkKfcpACjTm6IZmZZtEgitAUxlfAIZTniMrUBLAMp6rgtaY/PWfHcOb59NYkIrAMopzQ2UwGj2FtkCgDJMR/kuGG0+pdlK/hRFKbB5BWsB1BifUtfqVJpj9OHjyprtUAPAsSpgFjbaTK/7i0yPFove+nNlmpESQlErBeC40lRY3+OpENwS5xZYUgyhBIBjnuwKIqK6jr0c10BQJytVQi0KoMZ4n9YsZxl7Nq95fDE3GUrLRQFIefC1tQe/RVW69pjxabgQjBNnh5bz386hNHkEQKnxOzrjo8/kQnDLDJXC9PExQXttDrxcAKXG19YI+CotBMvfou3RnARtDoD7ClPQFjXowtGVnzc0Uhc0P3Y0iZoD4AfgwCB+ixp03Vrj07SlEL4HDhrSPQfAB8EKDYsadNlWxs9CiBZpqIt1Cb0tB0BOjWCa4N3O+Gg1SK6D6Qn+UQaN6oR9BZzQokxOeUNVokn50lKYXONnPcE/y1C5XFaNoAJzPCBNbLmZpbIHL9DYig7rh6Za+fkpLdwSwqIawOwq0SgA+y8qljZG6JIrZXyCsah2cNJi6TSx5fK6+1HdfvRWl1v8FHX3sf5CMFdoPaKVJ26L7ErxEg+YVcgavl1l+DwYT425x+z/jY3EgLHVWJXflwBW5bI1VHrpAQ1hrkpRSw9YlcvWUOm/Aa812kErBGjPAAAAAElFTkSuQmCC")
            if (closeBitmap != null) {
                val padding = GlossomAdsUtils.convertDpToPixel(this, 24).toInt()
                val bitmap: Bitmap = Bitmap.createScaledBitmap(closeBitmap, padding, padding, true)
                closeButton?.setImageBitmap(bitmap)
            }
            closeButtonLayout?.apply {
                setOnClickListener(AdClickListener(this@AdfurikunRewardAd, 2))
            }
            // The policy icon is built the same way at 20dp; its click handler is
            // ViewClickListener(4), not an AdClickListener.
            privacyPolicyIcon?.apply {
                val policyBitmap: Bitmap? =
                    GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAL90lEQVR4AbVZBVRcSdPtz2Xdd+PuLkRxIkjcBYisu7tr3D24hfBj6x53wbLEE2zCMMjgMsLcv+4H6cNGyGqfcx8v3dW37uuuapmoX1IA/FXwN4EiQkN3/ttoLHIrLja/UVJamlBaWppqNpeWlJSY6wm+s45ttKFt6M6d/xYoglyNnOpGuKHBsWPH/iFQxLlzOT2KikqWlZjNF0rLKlBsrsaZC4XYe/gCEr9KQ0T8YRB8Zx3baENb9jFJX3IIFKG5m8F1G/iFjVCnT+e2MJmKNsnIWMsq6rDn0HksWr/DMfHJeNs/xkdalXuYXeBQnmEg+M66v0sbbWjLPuxLDnKRU6D9/NoR1NOZYzAGlJSUmkke/0UKpj2dYFWjw+1qbISjx/RojAjYBrd5sXCbfwWkjm20oS37sC85yEXOHIMpQKAI7fMKNCvuUn5RkMVaj4PHL2LOC0lW5RLm6Dw1Gs6BsXBtFDBk7jY4XQdsow1t2Yd9yUEucpKbPgSKoO9mBcaJgUBJ+YvRVPKVxQZExh+xqTER9naTo+AuIzMyIJaOfxPYlxzkIie56YO+6FOgNVyGfmkaB/nSoaq2Hos27rAo1zAHiV1kFJzmaGe/GeQgFznJvVh80Bd9ChRBLVeOoK7MkyGvs6FB3Mgwh8eC7Rjmr6fsDwG5yEluNTIU9EWf9C24SqBO9xxDsX+NxYEITqtbgzgS/pmgD/qiT/q+mGMKEGhNWm2KpL2xuMy871iWxEe4ncEtX9mELAZDBcP8G8B/E1c5ZZ22E8zVYH+2yTQTl+0aEkmNDbfTt0k0UItAUZvOHEOBeVNRuRWzn0+ytpcgdg7UMddANicaTrMi0GdqGPpPD8eQ2ZFSH32FSNrFYPDsKPSbHi62oegzJUQQzL8YMD0Uw2dHwDUgCi4B0eyPwWLPmOwgPumbGqhFoKiND5V5ztjDWFRui/08Dco1tN59/nYtjk6dxOGgGWHoNG4j+k9aj57j16P7hC0UfIXIBnEDRUj/yZvQZ/xa9PZbRaCX4AGvFVD9l0J1FDivxYjZ4RjpL9yzo5nd9O2ghoLiCis1CZTiw2AqW2Yqs2Pq04nWrlOjMKLJUkIBznMjofqtwLc/psi2VYkCkxlvL0oQJ+vgHBCtp2u4TGn3KWEYHRiMs+cNKCouQ75xWCM7x4j0E+fx5bdH8PpHEnu9FuNfozYIf4SEQDToe6os5tRCTQKluPHnF1Vc+OFAFrjac2qbTtkI/2i089sC38CNqK6uxeVy+NgpqA6L4CLk/AjaU2CnCcHwCdyMqqoaNFfq6+txIvMiZj++VTJ5NUWKrxjREGanFmriAUNlGUvdjOY6fLBup0MC1cF4EGc69twkXlTnpYiO2wkWu90OFgqY9ehmPOC9CcPl653kYxoEBmGs/wbZysrAUlxciu0JO5D42V589+MxikJtbZ0WWlFRhSdfjYByXQvP+dGSoGEOaqEmalOGwuo38opsGP9Egq1n496qA54jMzMUasRSXMy6BBabzQa7fD1LXOIeqDaL4RYYJbEXrQV6U6C5HCxZ2Zeg1PNQ934A1f4TmdaP8eCzQTh5OluLzDOYcJfHcgyeHoLe0yNBLXnFNlCbMhRXJ6SdLcOtcvIYTnFNRo+ZpoavwTuL4sApYdl3IBU5uUaw5OQV4Fa3ZRgwLRhD51BgtBZobhRI294+y+A8Kxiu/uFwnhMmnKugur8v4vO1yKCI70T8CnjMi8Et4yOsaWdLKTBBGYpqUr87kAvlEWp3bbKdMa5c/COhWnyC/Yd+0kSPP78OX393ECwOhwPvLfk/qMGr5GOiwEDvNP5qgS09l2HgtBAM4WowKwqjF0RJ/C7G8nVJmjct4zxUjyXwnCdt7iF2aqI2lWuqLon5/CcKdLjq5YXxFI22vpvhG7ABZeWVYCkwFUPd+RI+WBKjiQ8clr73fyyjEyGjGCUCt14lsJXXci49HOWGxVnsWnpvBGO4sqoaLIZLhejsvQoj5oSLlhAHNVGbyjHV1G/dfhzKKxSu82MZ7A3JEcivXIqI2B1aTNJnEnPqMahur+tpLpcgn7xwI9r4boKzrGkdmxM4tzHb5W/HcVvgPXedtjMVmjF08tqGmB8VAmqiNpVdUFu/5X8CwxyXBTI5hs0Kgxq0GOcuGMBisVrx4ZJITF+wAl5TP8YPOw5r4cxw1XEJPAIj0YGOmx9BERiFVj6bMPWhjcximvFciB6+q2SnCedgOagpu0AEyqMk6vNMKM/QegrUySEr/esfxurk4PLC5aGuzoJagfyVuoa2bBFxs+tSDJkRjM7jKXD9zwS28GQihcCpMQY9GGdOK/Du4u1gHLP8dPIiVN/GGPQMqY+WKaY2lV1oSf16fx4FMkmgk6PdIuzZn6GTofniADNdDV2FPpO2YOzcnwvs5bMczrND4C4j7BYQgd4TN0Op15GSdlYzxCZI+HRaitELYxiDdmqiNpVlqks4eroCd0lqc5lhcnCafCQ5eBtjKS2twKoNiVi6JlEyLxkrN3wqiRKLz77cpx0w09UDH6HfpI0icN0V6+ArUF0WQXVdCtXyE9zmsghff3+EH675PWauQxfZ350DYnDXhAgrNVGbOptf++Z5E+Ani2OPaVHwmh8jybEMYTE/auc796Q2LLaDl8s0rIAauBLqro/l3x+gSHYKFma6X+B6qBEr4BewXgSW6cxfujoOqzd9itDo7/HdjmPcl9mkQ+eTlYlQ/VfICEehx7RIjBMt1HS+wPKGOpVX6XaxsB5vr9nt+IePJAq3tqErZefI19P7hsSicluD0fOjwHYXydaxCyKh2izCjt2p2llM/G4o9QEmLtgIZveNirGgRNbReKgByzFSlpeRMnp/9Q5zUAs1ncqqdFM8LJwzWi58sTcPt/uF2+/0DcaL7yXozf7MuTwo15UYJFnIIGcSDZY45TFJuW7AS+9tB235IafO5MoIroR34BZw2bDZ7KipqQOTqrqmFgyZPFnvjhw/jS1h36K7zyqoIavkoBCOwZI8IwO3cS+2f7HXAGoKDc36t5KHOmWoW3ahGJj0VKK19fhQTHgkCg+/vA0PvRgFvwUh6D4xqPGAqs99DYfNmRLwkhRzngoHbRe+KKdmyeSBU7ci4JlILHw+HPOfCQHh/0QQGNftRkt4tJd47L4cvScHgQnJMyTPAN0lxKiBWs7k1y0TKMXHocySHqeNVltIMneU4HonEfOfsVtxm/cWdJscwh3imqdn1jnNikSrcUG4VWzv9g3CQBE9SNDCT+rGbMZtYzbi1tEbcffYTdxluNxQlGwE0eDWSA5+uOxi3OIcocmZOFNgs1KTQOl7aGZu3abzRcD055Kt3aZEymWGV0NueRTS/P2Dds4C/uWRn+C7hnAQ5OJu0vRO4sT+vNSLT/qmBmoRKGrTl6Z9p4tanLpkN3910AjlHWbnkjOU100trBnQEe2ugNMVuNZFiz54gqfPrw8WgBr2pRS1EChqa7x24h8ClXKx1j+3ElgXm2bjhu02/8+/dtIHfdEnfVODQGviC6FHMi27LiivGnh77X6Lcg0CCYb+CRd3cpKbPuiLPulbcO1fFt6VSoEiMnJtX10saxDJr+MUME7+qJ8+yDVcOMlNH/RFnwJFNNXCh0ZcHP4mUFL+ki4dcqqAtbEZtr9JfHSRIGamkfi3imNfcpCLnOTOqQToiz4FWsNl8NEU+iJPpGRbg7IqgM8OFGLac59aZQlycDvkCDjPi9Vina4FLYq228E+7Kvcgx3k+lw4s8oZc9YggSJu9PObRtOvOHrR6n/C4DCfLAS2JJ3GxKeSrGpsqP1W2RZ7T5djvn+DAJcrwLrh0kYb2rIP+5KDXOQ8fL42QKCIpj6bG0ENxoFeglKqW6Tk2jelX4ItU8jjdxfgtdX7HL6PJ9payclDeYXYBQ41OgQE31nHNtrQln0yTQA5yPWdLCUCRR865q4BPpqDTndiT2Zlj5Tc+mXpBlw4YQTSLgE7My2I32PCluSzWBWTAYLvrGMbbWjLPuxLDoEiNHcz4OOG4Fc2/eWTm/jRLJtbSi7eFMcJ6flIlZEpSTOgnuA769hGG9qyj0ARcb/ivyH+H6dai8N+kbnMAAAAAElFTkSuQmCC")
                if (policyBitmap != null) {
                    val padding = GlossomAdsUtils.convertDpToPixel(this@AdfurikunRewardAd, 20).toInt()
                    val bitmap: Bitmap = Bitmap.createScaledBitmap(policyBitmap, padding, padding, true)
                    setImageBitmap(bitmap)
                }
                setOnClickListener(ViewClickListener(4))
            }
            countdownLayout?.apply {
                val bgWhite = GradientDrawable()
                bgWhite.cornerRadius = 1000f
                bgWhite.setColor(Color.parseColor("#FFFFFF"))
                background = bgWhite
            }

            // The countdown task is only created here; onResume posts it for the first time, 1 s
            // after each resume.
            closeSeconds = sAdNetworkWorker?.getCloseSec() ?: 5
            countdownText?.text = "$closeSeconds"
            countdownLayout?.visibility = View.VISIBLE
            countdownTask = AdTimerTask(this, 1)

            playedEventInterval = sAdNetworkWorker?.getPlayedEventInterval() ?: 0
            // Both interval timestamps start equal, and an event with value 0 is sent at once when
            // interval events are enabled.
            if (playedEventInterval > 0) {
                intervalStartTime = System.currentTimeMillis()
                intervalCheckTime = System.currentTimeMillis()
                playedIntervalTask = AdTimerTask(this, 3)
                sAdNetworkWorker?.sendPlayedIntervalEvent(0)
            }

            if (isImageAd) {
                val adSize = adList.size
                // The slideshow needs at least two files. With a close time of 5 s and 3 files,
                // slideDelay = 5000 / 3 = 1666 ms by integer division. onResume, which always
                // follows onCreate, removes this posting and reposts it after delayMillis + 500,
                // which is 2166 ms here.
                if (adSize > 1) {
                    val closeSec = sAdNetworkWorker?.getCloseSec() ?: 5
                    slideDelay = 1000L * closeSec / adSize
                    val task = AdTimerTask(this, 0)
                    switchAdTask = task
                    delayMillis = slideDelay
                    endTime = System.currentTimeMillis() + delayMillis
                    handler?.postDelayed(task, slideDelay)
                }
                // Image ads report the start of playback right away; video ads report it from
                // onSeekComplete.
                sAdNetworkWorker?.startPlaying()
            } else {
                // 動画表示処理
                val iconSize = GlossomAdsUtils.convertDpToPixel(this, 28).toInt()
                val soundBitmap = GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEn0lEQVR4AV2Uc3AkWxSH79q2bdu2bduM0ZMOJy/mxMnaG07MP7JZTNaKs7ZRb95kZn7v3K5KL07V1xdV97s8zX6P7Ozs6gTj/Pz5s83nzz82fPz83fv9xy/n3r//dO7jx69eX7/+WPv27Y9WBCPkMZXIFQDVCVZY+Kr5uw+f/Z49f/312bOXeFxQhDt370nw+rPnL/H8xZvPb99/9iwvL29MyGM5/CN3PH/+eiSJXpWUPsHly9EIDgnWq4JUupCQEF1QUJBOpQrkdX10dAzKy5+R/NXTFy/eDiJkh7zk0tJnI0pKyv/NyMiCu7ub1sfHx0ASo6+vD+zs7ODm5obAwECoVCqjt5eXwcrKQpuWlo6i4tJvBQVlAwkurcY/7N69e00KCoufJyenwF60+8/H2xv/uLpi39492LljOy6cPw8fH28Igi0cHOxhamKCSxcvwszMRBsXF4+CguKShw8f1icY458HDx575uVdw9bNm7Q7d+zAhnXrsHTxYgQGBKCsrAw8NBoNlixaKIn5ZLm5uUhLS8OiBfO0Gs1NPHpU5EgwdutWcYvc3LyPgiDAy9PTcOb0aURERIAmwu+Rn68BPQTagYiioiLY24u4e/cudu/aqXd3c8f16/mv8/NLG9F2H66Ii0vAoYMH9Fqt1oi/Qq/Xg0d6ejroTPmkSE5OxqmTJ5GakoLQkBDjkkULDJmZ2bhz5/58lnfthjI0NAzmZma6ysEGg0HCaDQSBvBIIYmfn6+0Kn5BKSQ7deoUoqOj0a9n1wr+KvLybgh0yzlRfMmHDx3UVVRUgAcXUchyHjk5ORg9cgTu378PTw8PpKamIiI8HGq1Go0Z00VFRSEzK0fF6OojnZ2c+ZZ1FPI2ufR3YVZWFkaNGC4JPdzdpRXys46Pj+NnS+8zlI4iPZCp1SlOrkpX7N+3V4e/gmSyMCEhAWFhodJte9AKefvs2TM4TdsmYUUYHZtanWTNYmISFqtUwZgyfpzhypUrxtLSUnoCj0C5/Mf2k5KS4/hhA7i6dM1r/ytXdc6p62X2ZpgHZyAI2SN/Iu2S3Qj9PHhOfs5jEzaG9ukT4Zr/ZL+JJtFzLapqW1o1iVa0vcQjt3LyMSD+FdFMnWvZRmnTx/7jdt4u4ZQbWXxjSvH+hFPUlAQLWJcIDVLN8svvyr1Y+3PrqPfaknoq0k4lZ6W5PQE6OtGWWS9ZC9Q9W4ACzDbYnSwWsQvbMC7W3GvhL0rzS7DRh0bl8cXtM5QeibMtqSbbXZ0g8LCOHQo2nBo+rGrjrY+fQfUlYu34ukm7SxaOjT3pxakXrzdGJxrZDZx7WxxxwvfqFlNTPYvi0HNrYmv1+VbQ9wCqkF/AZ7QRsMgr7YLNEFyFdOhhrdXF1taeYR8k2wEhpx7S9asGybvZXSLNOS0wEW7PNXtcB7pWXbyZ3HwPSPJxd4EKB6RezoKzTRJnjrxzcA/2v8Rxbrc3qNBPZJrRJtjNo6Pr+tFr3/dH/S1M9W4SRNdc9A7xxpiGxxCKq4GuaGP4Atq5C8HL3+Js6E7uqKTmd0MmDWtdXelbTumq+OQXZ7GITNPZx0OxNR6NOWLeJFu/b/zAZPB6VeQ98HFwfkAL4YNhrzjzNSbfN23nuLF85iuhSxFp0Di3NhdlqWbf7fXVnZjmn1PdOmgMOvWcn9lNUA/eWt4VTKDDD0AlTTIwyIjNnNIz1eYc+h6K1Mq4Ps5YIwFPZt3zeH4Y9wD2ce57OCAdeiFyQ0uCt6iTLJb5oPxDGY39LUkKVcs5cEwKKsEP2wRjzdO4AM2wGopa7FC+W2S6jizeV8dxRSDEWTgmjsEQrtT1+bbEMzvQxSoqnBlfCENs5gzSzEMpRs5gp1ugFLR1+RB6/wzV1KdrO95J5PmnDHfC95C/HHiS/rkpwLfoTGcXXNS0GeWbdyz4KGxhQl8/KMBpL4yhYB7SjnWRbvS7ooGPxzmL0HVmW4V+rhJN6Q4I5mpf4QhPa6HlXAnrPjBbp+bZ6MnYjYV2wGlgEb5v6cDZWTWXl5t0cfeXJSaBlB7+8yX1VDW1q+7vTf//AHazdL0SSSlf/T/ZrVkXQ5QFhelJ+0ZZplM2qbkz4TnBBbVb0iMxkOQUb7bXWdwtqC/qnUGI5zs5w35P3T2d+Ok0G9IznKtXnmaP19QRHE1UT8IZ2LUDxzULl/YxSuIBZ/V7sZr6sxjlDcCPnQt1UzM/X0ScyqOUyPWIEn9Fy1m6+OtYspErKrftzxCbsJ6zAp+3QQ8nrSw1QVL0b9AACAAElFTkSuQmCC")
                if (soundBitmap != null) {
                    soundOnBitmap = Bitmap.createScaledBitmap(soundBitmap, iconSize, iconSize, true)
                }
                val mutedBitmap =
                    GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEgUlEQVR4AW2TA5QcWxPHO7Zt27Zt2zZn46y9O1wMlrFtO5NvbW+4+k525iXzovH/1e1z0mGd82sU/n3r3mruZ3v48GFpgmMUF39p8I/h82K93iAr1n88VVz88ZT+w79Sg+Hzos+fP9cnOMbPNQzhAUBpgsvPz6/1XvdB8S6vyPAurwAZmdlITEpm8M/Ml5df9PG9Ti/Py8urSQi1DHYRHO/eFfUhoYKXr97g/IULUGvUVqVKadZoNGaVWmVWKoPZs5XFKIfEC/MLCwt7EYKGsOSXL9/1zn355uv9+w/g7+9nlMtlNpVKZVcoFHB2doafnx+Cg4OhVCrtCrncJvb3Nz548BBU8+XNmzc9CV6Lbzc5OblGZmZO3s2bt+Hq4mySy2Tw9fXBpo0bsWb1Kpw+fRoKhRxOjgchEYt5pFIJnJ0Omm7euo3M7Ny3CQkJ1QmOY5e0tCyxVvs/rFyxzLh2zRosWbwIM6dPR1BgIF6+fAlmsbGxmDd3Dtzd3AQ8PTzgINppjIqKQXp6th/BcfHx8XWePdPqnRwdIZGIbSeOH0d4eDhSU1Pxs0VHR2Pc2DFYvWoVtm7ZAtHOnbSA5dTFBpufrx+0L6J0GRkZtbiE5OQ5ly9fZUnWb9++2fGbWa1WMLt16xYuXDgPmgJMmjABNGWg7pCWlmYfP3a09d69B4iPT5rFUaveISGh2OUgMlssFjCz2Ww8drudvzN7/PgxFi5YgK9fvzIR0N7zcSUd1Mhhg81nz57DixdRHnQojyL9/cW0ws1mMjBjiWTfxYWW2aqmTZ2K7x92dXXlfYvmz6NxCsGDB4/CuTt37kZ4enjygiaTSWiTif4sqNVq+eLnz5/DYDBAp9MhOzsbkyZOwKjhQ8zBQcG4efNOGHf9+k13H29ftrlm/GpC68xu3riBY0ePghk7wDGjR/HtJyUlsQ+ZNWoNrl274cpdvHh1ukqpxrDBA23Pnz2zszFJT0/Hly9ffm6f37MtmzfR7DmhXqXSaNu8CdauXg2aWXvfHl1toaFhOH/+8lQuMjKyOr38f8miRexL1sZ1avCtraHkqKgoYb9ovHh/v57dMXXSREylVocM6MfXrKFRCguLKDpz5kw1ji5ceHikm0wqw+D+vY1jR43EOGqnTdNGvMCe3btB80UFYahVmuPFRg0bgtHDh2LCmNEYNmiAUSaVgzRcCI5jFxcXl4qBgUFZbFg7tm5uHD5kEMaMHMHgRRnNG9TB0IEDiP5g8eGDB6F9iyZGh50iUG2GVCqtQHBshaUITiwWt/f3E+u2bNqMrh3aGnt26WSdUbbP3r6RNKMNw/5rUfiatkuiB6XIoWu1u5ZTtUdPyqqkVCEuCYSeB0pAnxpGYH7/mJfPoEjpUv/f8/wHqjgjqJnzZ/+CxNQHVWEWL4kuhO9qakRpXI5nZFIVcMRFA7fSbThEBb4yCHTz3gDaMvsjEQ/s2a9hDC9V4VQcxNYA6oBgs3AqPWvHPC1ub2NnPCSDE8ODzFRkqfXWbVR7hePHdGlhBXa6/X0Fu+XEBGzZdf7rxXoS2oC6Aw0xVaDjIcLNbZrhjgA1mq1e7uNBeWi/tYXl4eiTcb1rtXgbWQXJ1mE4SzWIH/ixhrgAdrOuuY8Njr9M7Eb+ZzW1bhGv9kW/19KeAlLz7yI1nBOnT4SHuc5+4LZ9rvh1N8IkmVfOIyLFQY7SzDVb+kN3S2G+5NA41X+J8xKB+nxWrzvzsWmUXkt5Xo8cM0YXCK6w3NfYUx/d0e0i8Xo+BTcCnj+1DSX+d8xW3tJ7k0trmSBNAzFxXMbusSNJwRsv1vDz1vJrSzUK6+kFuR3h3Cpm2X2ea2ff/h1cStp8V4hbpkhc0DDhYxvzOmNOCA/lBh5N2jQqpDP9SLkWHmMvBuUtNK/R+ZD8X5Ddgo6uIfUPvvl9P1mKfJA0ZHwSxwtOdxmOAMcV0sHcMlWW1w+u3p0W6+0HhthDH1Dw+RtHwSQH/E3DWIbLYgQLeaemCpfeOFNkdcBzQJvvh3gUFsk2WB0ezMymxQSDUXmCDuDoe+nmvE0R4UYXPYvZ1VXUlZB5qiZiF1SjLSPaaGVwTh+eC1v4tzqzmdfYnsgJDeqidN3Tsd+LxkSu1yiyCfwfs7uKyw3dpDgVg6Xd2mbWnTBsXVDgCLvOzMBN9x7u9dwbpnLc8XTuA1fP9nkbVBrzQ1QsA+RXmIr31XAmJxfRk2Mg8a/RE5HaAkQbHAOqERwFXsWT7OlLrS7XG9N34ZkVY1q1Vc3ps55LZ7jZDgm6u+C5L8dbYCAkTaXFbFHpR0EORbXlOiRO1nnXCecHnL4OIqAm5Io0OD5o4jejXZLfw53TOBJy2ErqjNIE9K/O9XT/0a5LTsGi33Xs9r7H2dZ1Zb6cQPMaOOOvcoR6k0IV4eX/kErr3QNvwW8u5zlHyOfGGSzdhCdAaf4Ujy3a3jrTEW4/KM+NPnuV5dSrC34QHxzt0OGJCUEgSV/QGWXBGe+XzfVVDz6q0xVpcYrsAC0tcyXkdqd5CIJOiGWkzw3j/NX9kEMG7ZxeRqnxusvAXU51hPIi5DbDmvyM8Pis+U1GZlJCQ6pU4jqBqiTZ+OqDVRQKhb5y5FUj3wGjk2fSO6X85qXqfNn3jeE9sfStAw5GDS1+KZwJbVnIKqANXf+5kObZB0E2gmNT4IGMYzZxa1RrBB8AmRdXTRzIKiIbK8hF6qH0OrtBpXpP2hmHjIohAgIe2oMVz4nnbsN21Xw3TL3pjFcamSdowzjVq7pq1SaMsSf3JQpEOwhqK4dd7MPMV84oqlDEZakbt+DMj8ZGUyw4HIJaRi+e4jMwz4eI1y6c0WxbRbNb6c0kvIo4p4OgX3bGO9JkvRgD2uGopv3IoW+Va40+dt5mGmdpF0p6t3z8XPZk7Z/qc1l+hkL3BJuvRWrHPqNU/pk/vJVn61cJZ2WSb9xAhA+V/UW1lTcUOwxmq3uf6iGUmmD+RqPy9KR3lc2/LP6mbbm7xPTb9HU8iT6WMNLx+5TOxaz9U8LxyDtjAhxTsrMLAc0Vsw++q3TB2zLyTf3UGIhh+ZnWTL5mF6Jw9dxI14xyeSRk8iBGKpkcLJxkCY7MjcOMHw+5BM55DS6FFShCKv5Lti92kXcmbWDLwX1yAmtvu9wgVe3yJknwYQAb6qdZ0rnlJspRZU3sKnSGLjpArWPfCsCWY9OKRlZqCXfcWZ55FvV3m/ff2xnyyGj1+OxzkSQZpbeB00SN9OpTTIJeXbNO9nmqVQ1SZBGaf3z8ISBWO+cS3V+3yjTpxpKTWcfe4OrrwZpcY/qDdRM3IcTy16D3/+G+WSR7TJtiIqsvyHYtaVBFd4lGAqI6twBtxizzOZXzYXipodShIkz+Q5F2kA2w1ACZ0jwV58Vm0l6ksaCh3mbtTdTEbNpgvb3wChOXaaYMhhlqlRzgpT0m5qKb1ViBYMcXN7jZNUx2bYKaaMyMAO7z6dQ5sS5CjY3wWNhbnLufKz3eqaoBx1kiZUn2nFZevEM7sPC4NqBuBd6y+xyvkYzjpB2V+/qRbwKAAQQU5UD6M+71ErKQWGiP+hRMR4nL/NJhyeyuJfwWC9thBDuztZDWk0+Xy3U2U2CVd+UsLpN4e3SSrOzw+iN+/3Ip1/7vo1YkvnNdSh/yk1QqhhJoPq+vwk1zKgAWqjGhLsiysQb8cXmbXWNs3h/B6KHQ18Z6k3WjO/81/X0M2d9wQNTsU1OkG5hd/aJDz7XLI9EHPnMn9bajZu8z30h3lKoRUNY3+ZJ8WXq93f2/r1Grwbtz7DiWPcvzlYT9l7qwOBg4CE3eMy8tZY/Hp55R3Qk9yjzmLz6Bdbxno5rMbOxmOgPBoMpNowhbB/MlJmXvfCMsD5XB8ZeX5DQG7+XKXd5uOOM4gQK8ZMYI5kkVONVI89tCk+hZUJ6oYfhJekHB58urqYTinIg8FMubyk6jwUKtGfC2Z/kSZqFNK/pjzzkuitsldb3Au+9KuPYPbNvCuMNUWKz/zpN3Y0Eu0cw5/fDC5GfHyy00U16v5N4kMwCA2v6OhQO2u2wRyzAL/Zc6TLjMHyzYA8P5Z75+Z7RvDLdtVOxKwv+LWbF3g9vpP1D+LBx1t7xxNhkOPyrQvUJSF6//dH9o/+zxKn/7ou1V+J+CWeW9w2VEhh2pyN3K5R6L/IS3E3Ln1DhfxSMd5e/Rpy9pmQ+NiXO6+GQ+JDCj6PZ/k8ISZl4MjvkWqfCZSk6xwfkjzy4V4i7DkAz7EetenX/KkfAmJZCRz0hwI9ZV43LcNxGptNSFHPD0eGJeJdCLpW37yKQvL05UHNa7iEmAWAeFwLhxsX5CUuGkU7gYZWb4m6mV9EZdB7dWWSfg7j0j/lB+XXvSSqBjHI8OKxKapDXkfA9/33e4wzIz5Yv1lmDhdGFKLNgLmahjUjuvQ1lDfb41MkVHmFuaxZ/SvMVmpl/NhKT7c0wPjvUbRUPUcjdeVxIgSxtACcmGvwa7t+fnbTyBs3B+LDowYFT5/IXWq4nbtpZvO8h5gZ0q//8ayyyB/8h9f/3yUJYB0KPY61hVkTVmeY5KaytBqf2XBTnbe2E1IK6mtM2pkwU0IXYgIohjGhszNh0XfrMctzpx+1JYg2vSZMAJz5c3bhdtpe6UwXr3e+UJT0G0n3GxvdDBbvrTi9BnTM7j6l/nkZTfKJlZm7VaLSZAf8ZjJNOdWM/Y9+XNqQN2lUr3MRpanpH5kSxHbOJt6/pH8Gs7DuJ3jvcaSEwrDwhC/t3rlu/x1J4BLmOaZQsvYcTjN8pT8KEVzm0jE5ELUbZ6+0dXxMzsAhq+yWuRmR1ZSW6AgWiMqHfjEpZ7Bb8YpyBqFc4xTZCT7dWfjSlJnMn3mQwUNv3kKqEWy6mWnTCMuMPZ2XWdYUxfXGkH59Lz1lO0qejh9RRJzCixwzdn0+rPW8RD9qtkJrMF0YCe+SkQ3RZUT5qJJfuDOQ5vybg1hJ3bLp+3L7Wk41K03RiW0z/7FEHRmIn1LQCFXMDY8uuSJuzKw3hhaoi73WEtlJdQD5ZVgbRgqvkTkWbw3Ib4b7bLwfwhiVpuYL0u2OQdO7Ef7tLnYYYvsyG6xKHGBq1wF7jymrbcQ/8c/m+59vt4BvW4KzRD8XXnb4fYFNyNRO+8nFvP5k4O/0prgUmrB0kd6rI+p3cSNvxbcJBC/rjI60GsU+8s4+tHRHcE6NOcfNd7+7FJGaMnb+/qlxQl7+23utVQKcFYBTUumvFuwCNkHeQzCWKv1ZwFsHNj44lZSqrT9/w/89/p5WXv7/YS7vW7v9rH23bYH1M8eCyvsLxRu3FVZIZIQ8y2pc3pJVkBzKqUzLRzwjpcUOM55/B3xNK0h7s0ZqwFjT0z0isunyrbaXYq9NE0bAsHSJm1gIM/zJ/xTYyxm+KMXd6gsN5jGAjxrsHW3j4sHc1vFQmNpLpUJF1gLP4P+R7Pt9vj62j87PRnD2lzxb4LT8VKF/z+2SKA7PuB4Mj8NdBlmb+jrR3LM7XX+DxQQDlbc/FtmqXKPS0yzZ0edNuDPxPSg3fJYvHDFWgfhwwv8wBlVmHSGMSWoz8rsLoaB1BYM/wJvIEfHk6J0fS0spzZ8nK6MRsCetzVWgNU7qzJrG7wYFbTkW6MLZFI1Ye1qaaiMQNZDQPsZNS5ocgo3hxO3N1KGAh3dCLeNX8EfhUm9vyRqDs/4Ngdgn8pxtmGrOlLk+lBBGNz4XPt6WU4sk7RWfHDYzZcMtVcspSQzcetjDwbLMtIUNkahHFhCOfrzCW5ovQYAlmDV9QO3mkm3tF4hi99cfrmahZKqUh3nDlEjVCRUOdGfVa06TzDoVdXt9JmZIXdoE98/f8DTSmOvYIwrPYQjJw8+YWMsUuVAhdRT+3jsU+4zqIIsWAQfRP3ymgmfR7VjLG9kVH0AR0VWW+0J+Sr7ww6eHL0ZP+KaCfGlafikGKOJ1PHd1CtHbB12VyPeenZ1BCXFyZgjerQwtMMSRz2wkbbhhr/cewBwbjRKLDnB/F0oQjxlNHy7eiKNu5DzFUGNfiqlIVGMsFqO8kbrYKMh9NbrW8GN+gtZ+dHBPR+x2RaoZB6G8C6TgW9nn0e0ps8Yp7f6Szvh8mNx3VlUvb9oc7xNNb7J8NlSHoC6DJlu4j/xWnnoYnQ8mDnSL+4GnFftV8DhbRAZkLyk0f0DfPH8qTKwtIq7C9+3H3fVvVOqtgVMUIWe38uuQ7vMDVTGcdhUn8pEfQhC+jKsDwiXCTROL7m4eMzJCb16JVCGaEpXNp+TlKBYTdrZiFpR0qVkGNdTZsu2tVQm7/9A0pV3D7XHDxZ1MsENwWz+//kbmzCDLexaH3r/P5usp2V5ftamAKMQdmb6z8Ny98wjqT3Hal4Jz0Tmfm0GRvn/VLXKeo9jRJhU2N9N9Oip+fsZE4bXx1CmCs/h09UZS2VVTf+bXlG2aYUnHZQeIdxoZxyExQEKxrLcnqGZLXRLHOG1XuvbRVCAXJFZWGUTFVQx4z3MLcHjC1dWnkOh9FNGQ5VYbXjkBqpHVy6TpBG7T5BvJBjvAZU+q/VaFzx8fZBw98O4Vh9UuUnd+Hf/A5QP4bVDx3K4LsyBGq2h+E2eHt/c0PAtPE6s8tvT9+QNHBd4IFdP1EmzrJ7CNHOPO4dEC7FlyvW+ZDLt22hxk8wEVI8MfBkXv2Tn+yf0pYBLEjOjgSCy9uMhjxaBtHhDYh0JKr6lPHdMjJNcRpIZzWAAeVA9RPFWuZs4H/D3Wq8o5ZEMXJxOAlaYjPVCEbfmt0s3WlDaqCZMAkGkN+4uHwUJFMZUkMsaL1HuuGAqLjg/6CVPbdzPmDzZ1YAnFcELrBlXl7e7nTbM8H6RabCyQQhdBMvYLD1OxJwCUGHAmRj2yXY/ffNtXS/VYaNA9LTnpCVFbK4RbgCLrLAOixGPLhUu8TIMFIlVSsPs8Td8u9K/NT5Ip2OoNTuKFpfIX09/8pTDw5y1JaHwZKgp1ZRxkf9L0P8i3FSGb/z3gqBRVhcDoOmXAy+UkNrWD+TzCeiZ0MSatX/HtFM7+HQTxLCbS0AAAAASUVORK5CYII=")
                if (mutedBitmap != null) {
                    soundOffBitmap = Bitmap.createScaledBitmap(mutedBitmap, iconSize, iconSize, true)
                }
                // The sound toggle is shown only for video ads; its click goes to AdClickListener
                // code 0.
                soundIcon?.apply {
                    visibility = View.VISIBLE
                    setOnClickListener(AdClickListener(this@AdfurikunRewardAd, 0))
                }
                // Loads the end card from the second prepared file, if there is one. A decode
                // error is ignored, leaving an empty image that onCompletion still shows.
                endCardView?.apply {
                    try {
                        sAdNetworkWorker?.let {
                            it.preparedAdList()?.also { adlist ->
                                if (adlist.size > 1) {
                                    val endCard = Drawable.createFromPath(adlist[1].toString())
                                    endCardWidth = endCard?.intrinsicWidth ?: 0
                                    endCardHeight = endCard?.intrinsicHeight ?: 0
                                    setImageDrawable(endCard)
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                    setOnClickListener(AdClickListener(this@AdfurikunRewardAd, 3))
                }
                // The skip icon is scaled to 48dp wide by 20dp high and is hidden by onCompletion.
                skipIcon?.apply {
                    val skipBitmap =
                        GlossomAdsUtils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAAGQAAAAhCAMAAAAYqf65AAACmlBMVEX///8AAAD9/f3+/v78/Pz7+/vn5+fy8vLm5ub39/f19fX09PTo6Ojl5eX29vbz8/P4+PjT09NjY2PW1tZkZGTV1dU4ODjp6elxcXHR0dHx8fHu7u7Q0NDFxcXv7+9ycnLU1NTk5OS/v79zc3Pc3Nzw8PDf39/6+vrX19ekpKSurq7s7Oze3t6fn5/j4+NnZ2czMzPHx8fi4uLr6+uTk5O9vb3S0tLq6urh4eG4uLjGxsZDQ0NcXFyioqJlZWV2dnbg4OCamppCQkJGRkacnJyYmJiysrJAQEBISEisrKxra2uPj491dXWoqKilpaVHR0dwcHCwsLCNjY1FRUWOjo4/Pz9/f3+QkJB5eXnExMSCgoKtra1KSkqBgYFJSUnCwsL5+flvb2+UlJR8fHwxMTGqqqqenp6IiIgYGBibm5tZWVkXFxcGBgaDg4MsLCx3d3ft7e2KioqZmZlTU1PPz886OjonJydERETOzs4fHx+VlZW3t7ciIiIdHR3a2trY2NgHBweMjIw7OzttbW2+vr50dHQuLi4oKCinp6fNzc3JycmAgIDMzMx7e3skJCSLi4tPT08ODg68vLympqZdXFwjIyNQUFDZ2dmzs7NaWVnIyMi5ubm7u7tdXV1hYWF9fX1MTEwICAidnZ3Ly8ugoKC2trZiYWHi4eHBwcEcHBwNDQ20tLQPDw9sa2uhoaE+Pj45ODiSkpIgICCWlpZOTk4VFRVYWFiXl5fh4OACAgLKysrAwMBXV1doaGgvLy8wMDCjo6NgYGCpqalubm4DAwMyMjJfXl7o5+dWVlZeXV0qKio8PDx+fn49PT1ZWFhfX181NTWEhIQUFBSGhoYQEBC6urppaWl4eHiRkZHDw8NqampSUlJcW1sLCwudZbJwAAAExklEQVR4Xr2Wg7MkSxfEM8/pHuPatu21bdu2bftZtm2bn83/5UX33J6eu3F3Y2Nf3JcxUZURUxO/yTqnugtPvj5+1qgB1Kzxc15CU0eBJ3MA5SlIH4c9tRhg5S5FRjFMGTAZYsIzChk+CAZQgsxp/UBUJMEqblHxpe5PLGMgFIeoYYUz1AG54w0oYrh8d2nMiBMi92Ev3CTiwrXsdKrRu74zvye3X8r1fIXZUVIBqCLSAhiwZKDijbALEWhFc/uyvLCp0JWc77epgnwyG9IvpfVYWF2KIpDGZwAVlE+sAURtyPPPheIQwfZ5r9BSWwSyk0ssiMLAAjIPogqo9t0c/xV+4oHhMASBFay2TfQ9TmoFxIJ0/c/jQAwkLSFTZq6bzs8LYGzgn5MgKqro7GnOhaqqKDQhkSCZZDdiZHtpMIt32xDvP8g78gBRQdfgOMTEBXKCH6j07Q5ARnBhEkw4BRQ40oS2eJtbOTkAiVemcjqnxiAp/JZckwQ1+yZ5gOszIbFiqw1B8P6iMkTTU6Mw64r8webupwvilRaEMli6lckQm9HZ82xy52QHksarB8j5DQC67kmAjCVLevvShgQQ3UEuQB6ZjpzHWD+U5MZ0J4ugm0uLFvKpWIUfGkdy8Tv8woEc5vojbMoXfOAmMVFEzln7UVcAMCzI4yInLIYFSUXOp+QdMxbdx5FhZwP9Z/hXjOUTHhiKKrLx5Zpd5BAHci+5eS85orL4wYQkOoEkMwpneGFBTgTrrWiKDhuSxUu5QPZZfuUc4g7yBZQd4SMQGDuY1gBkPspqF/IheXgvhzW/6nMgotDU10p/IrkqBzKGV9rIbsBEtg0p5CIAxhZe8vcWYScH56JyNrdFgMzxrAFgnuFUF0K++yJ5V1WKC4EACIQuZpF3Qdt4J/kvQKQXksXzUOhansqJtb9vFv87782VaWQyUEbmw0BwRR/IW2RKFcJ/8LgQiKEAKuawHjjIxkYuLoMacciUWNcVeiFQxSE6el9x1IKYCGS5kAPHr5JjvMBwt7vipyw8kl9Ax3Be3VBuDKEyvl0TAPhLOdu0Uwcnc2L7spKP/72FJ31oyIjtZqkL+WwT/7QMMBMPoyDvQm5kub94NtkD2cCFqPsLV0WADrIKOdM5txU4bfeCQlD0N7bDUtVm/h3+bUwZDiQPck58Cu/kP1sA6fNYEczktNK5hZvIa37IQesBmU9ei2C/fU7+QzaNnkT+LmAHkTb+PgRTTPiHcWgQF8ld9etIjrYh0YnkFD9EYCQmMXD5j7T05aIgoEM40w8cOsexSD939hhyTnHu1yQn1UIAgSeFQzRWnPZvVhdBSxaTrB7ttPCg1dmAocB1SRBsSd+fXFcOyxcUbxeFZPo8kuTzROAtZE3S0csVBhSWIh5f0DaKpJDPC6C2Y3cYgYYCAILy88XWBBvy3fcuxJFrFXFFre5yv1RncKyijwyBSsxh+A8JSVRE1Rrcd7yKiGUNRIdxDSAifV/8rlVR+yO9YFGgN8mPCZB+/pGbzdvIamu+iVT78wp/y3J1ITeWILqEMwDFravf28rNF0pt2IvblNj3rlu4QSoAuW3ZN8g9rb/BXbgpuTzUOYAKlaePw/GT+0b+Wg260WzZfT///xdL4xWenMFdsgAAAABJRU5ErkJggg==")
                    if (skipBitmap != null) {
                        val skipBmp: Bitmap = Bitmap.createScaledBitmap(
                            skipBitmap,
                            GlossomAdsUtils.convertDpToPixel(this@AdfurikunRewardAd, 48).toInt(),
                            GlossomAdsUtils.convertDpToPixel(this@AdfurikunRewardAd, 20).toInt(), true
                        )
                        setImageBitmap(skipBmp)
                    }
                    setOnClickListener(AdClickListener(this@AdfurikunRewardAd, 1))
                }
            }
        } else {
            // Reports the setup failure and closes at once, so no handler or timers are ever
            // created.
            sAdNetworkWorker?.failedPlaying(errorMessage = "content setup failure")
            closeAd()
        }
    }

    /**
     * After closeAd, closed skips the second notification. If the activity is destroyed in any
     * other way, the worker is still told that the ad closed and the playing state is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (closed) {
            return
        }
        sAdNetworkWorker?.adClose()
        AdfurikunSdk.releaseAdPlaying()
    }

    /**
     * Returns true to mark the error as handled, so MediaPlayer does not go on to call
     * onCompletion, which would show the end card.
     */
    override fun onError(mediaPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
        sAdNetworkWorker?.failedPlaying(what, "$extra")
        closeAd()
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returns without calling super, so the Activity's own back-key handling does not run for
        // this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Does nothing once the video has completed. Otherwise it saves the remaining slide time,
     * pauses the player and records its position only if it was actually playing, and tells the
     * worker the app went to the background.
     */
    override fun onPause() {
        super.onPause()
        if (!completed) {
            cancelTimers(true)
            mediaPlayer?.let {
                if (it.isPlaying) {
                    it.pause()
                    playbackPosition = it.currentPosition
                }
            }
            sAdNetworkWorker?.sendApplicationStateEvent(false)
        }
    }

    /**
     * Uses the field instead of the parameter. It seeks to the saved position, and seek completion
     * reports playback start. Orientation is reapplied before starting, in case it changed while
     * the player was being prepared.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        this.mediaPlayer?.seekTo(playbackPosition)
        this.mediaPlayer?.let {
            if (!it.isPlaying) {
                applyOrientation(orientation)
                it.start()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!completed) {
            // Removes everything first, so no task is posted twice when onResume runs again.
            cancelTimers(false)

            if (!completed) {
                countdownTask?.apply {
                    handler?.postDelayed(this, 1000)
                }
            }

            if (playedEventInterval > 0 && intervalCheckTime > 0) {
                playedIntervalTask?.let {
                    // The first interval event is shortened by the time already elapsed. With a 10
                    // s interval and 3000 ms elapsed, the delay is 7000 ms; with 10 000 ms or more
                    // elapsed, it is 0.
                    var delay: Long = playedEventInterval * 1000L
                    val interval = intervalCheckTime - intervalStartTime
                    if (interval < delay) {
                        delay -= interval
                    } else {
                        delay = 0L
                    }
                    handler?.postDelayed(it, delay)
                }
            }

            // Reposts the slide switch with the remaining time plus 500 ms: a saved value of -200
            // is clamped to 0 and posted after 500 ms, and endTime is reset so the next pause
            // measures from this point.
            if (adList.size > 1 && adList.size > shownCount) {
                switchAdTask?.let {
                    if (delayMillis < 0) {
                        delayMillis = 0L
                    }
                    delayMillis += 500
                    endTime = System.currentTimeMillis() + delayMillis
                    handler?.postDelayed(it, delayMillis)
                }
            }

            // Resumes an existing paused player; with no player it calls startPlayback. For image
            // ads that call finds no TextureView and does nothing, and for video it waits until
            // the surface exists.
            mediaPlayer?.apply {
                if (!isPlaying) {
                    applyOrientation(orientation)
                    start()
                }
            } ?: startPlayback()
            sAdNetworkWorker?.sendApplicationStateEvent(true)
        }
    }

    /**
     * seekTo is only issued from onPrepared, so this reports playback start once per preparation,
     * including each re-preparation after the surface comes back.
     */
    override fun onSeekComplete(mediaPlayer: MediaPlayer?) {
        sAdNetworkWorker?.startPlaying()
    }

    /**
     * The worker must be assigned before this activity starts. Every use is null-safe, so without
     * a worker onCreate ends in the failure path.
     */
    companion object {
        internal var sAdNetworkWorker: AdNetworkWorker? = null
    }
}
