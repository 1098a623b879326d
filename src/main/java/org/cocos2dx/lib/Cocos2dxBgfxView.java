/*
 * Hosts a native renderer on a SurfaceView, with a dedicated render thread that makes the native
 * init, render and surface-destroyed calls. The UI thread handles surface, size, touch, key and
 * lifecycle callbacks. It records sizes in volatile fields, bumps a generation counter on every
 * surface change, and clears readiness flags. It queues Runnables for the render thread and
 * interrupts it so its sleeps end early. The render thread retries binding the current surface
 * until sizes settle, then drains the queue and renders about every 16 ms. On API 29+, when native
 * code agrees, the game can be drawn into a child SurfaceControl layer. Native callbacks position
 * and crop that layer, and this view's own surface draws tiled, faded side margins behind it.
 */
package org.cocos2dx.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Cocos2dxBgfxView extends SurfaceView implements SurfaceHolder.Callback, Cocos2dxViewInterface {
    private static final String TAG = Cocos2dxBgfxView.class.getSimpleName();

    /**
     * Message codes handled by sHandler on the main looper. The open message carries the
     * renderer's current content text in msg.obj.
     */
    private static final int HANDLER_OPEN_IME_KEYBOARD = 2;
    private static final int HANDLER_CLOSE_IME_KEYBOARD = 3;

    /**
     * How long surfaceDestroyed blocks the UI thread waiting for the render thread to acknowledge
     * that native code released the surface.
     */
    private static final long SURFACE_DESTROY_TIMEOUT_MS = 500;

    /**
     * Counted only while native code has never initialized. Once this many game-layer creations
     * fail, OS composite mode is switched off and the holder's own surface is used.
     */
    private static final int OS_COMPOSITE_MAX_CREATE_FAILURES = 3;

    /**
     * Used both as the SharedPreferences file name and as the int key inside it.
     */
    public static String SCALE_MODE = "optionScaleMode";

    /**
     * Set by every constructor, so it refers to the most recently built view. onDestroy clears it
     * only if it still points at that view.
     */
    private static Cocos2dxBgfxView sInstance = null;
    private static Cocos2dxTextInputWraper sCocos2dxTextInputWraper;
    private static Handler sHandler;
    private static Context sContext;

    /**
     * Runs native surface binding, per-frame rendering and queued events on one thread, so the
     * native calls made here and the queued Runnables never overlap each other.
     */
    public class RenderThread extends Thread {
        /**
         * Frame budget of 16 ms, about 62 frames per second. A frame that took 5 ms sleeps 11 ms.
         */
        private static final long TARGET_FRAME_TIME_NS = 16000000;
        /**
         * Number of attempts spent waiting for surfaceChanged to deliver the requested buffer size
         * before the actual size is used. In the idle loop each attempt is about 100 ms apart
         * unless an interrupt wakes the thread sooner.
         */
        private static final int REQUESTED_SIZE_WAIT_RETRY_LIMIT = 5;
        /**
         * Number of first-init attempts that wait for window layout (fold) info before
         * initializing without it.
         */
        private static final int FOLD_INFO_WAIT_RETRY_LIMIT = 5;
        private volatile boolean mRunning = true;
        private final LinkedBlockingQueue<Runnable> mEventQueue = new LinkedBlockingQueue<>();
        /**
         * These four fields record which generation and requested size the current wait count
         * belongs to. A change to any of them restarts the count at zero.
         */
        private int mRequestedSizeWaitGeneration = -1;
        private int mRequestedSizeWaitWidth = 0;
        private int mRequestedSizeWaitHeight = 0;
        private int mRequestedSizeWaitRetryCount = 0;
        private int mFoldInfoWaitRetryCount = 0;

        public RenderThread() {
            super("BgfxRenderThread");
        }

        /**
         * The queue is unbounded, so offer never blocks. Callers interrupt the thread afterwards
         * so a sleeping loop picks the event up quickly.
         */
        public void queueEvent(Runnable r) {
            mEventQueue.offer(r);
        }

        /**
         * Clearing mRunning ends the loop. The interrupt wakes any sleep so the exit happens
         * without waiting out the 16 or 100 ms pause.
         */
        public void requestStop() {
            mRunning = false;
            interrupt();
        }

        /**
         * Binds the current holder (or game-layer) surface to native code, through init the first
         * time and recreate afterwards. Returns true and sets mSurfaceReady only if the native
         * call succeeded and no surface change happened meanwhile. Every false return leaves
         * mSurfaceReady untouched, so the run loop keeps retrying.
         */
        private boolean tryNativeSurfaceUpdateWithCurrentSurface(String reason) {
            if (mDestroyed || !mRunning) {
                return false;
            }
            // Snapshot of the generation. surfaceChanged and surfaceDestroyed increment it on the
            // UI thread, so later comparisons detect a surface swap during this call.
            int generation = mSurfaceGeneration;
            SurfaceHolder holder = getHolder();
            Surface surface = holder.getSurface();
            // Each size falls back to the other when unset. With the view not yet laid out
            // (getWidth 0) and a 1080-wide surface, viewWidth becomes 1080. With no surface size
            // but a 1080-wide view, surfaceWidth becomes 1080.
            int viewWidth = getWidth() > 0 ? getWidth() : mSurfaceWidth;
            int viewHeight = getHeight() > 0 ? getHeight() : mSurfaceHeight;
            int surfaceWidth = mSurfaceWidth > 0 ? mSurfaceWidth : viewWidth;
            int surfaceHeight = mSurfaceHeight > 0 ? mSurfaceHeight : viewHeight;
            // Pending means a buffer size was asked for through the holder but the last
            // surfaceChanged reported a different size.
            boolean requestedSizePending = mRequestedSurfaceWidth > 0 && mRequestedSurfaceHeight > 0
                    && (mSurfaceWidth != mRequestedSurfaceWidth || mSurfaceHeight != mRequestedSurfaceHeight);
            if (requestedSizePending) {
                // A new generation or a different target size starts a fresh wait.
                if (mRequestedSizeWaitGeneration != generation
                        || mRequestedSizeWaitWidth != mRequestedSurfaceWidth
                        || mRequestedSizeWaitHeight != mRequestedSurfaceHeight) {
                    mRequestedSizeWaitGeneration = generation;
                    mRequestedSizeWaitWidth = mRequestedSurfaceWidth;
                    mRequestedSizeWaitHeight = mRequestedSurfaceHeight;
                    mRequestedSizeWaitRetryCount = 0;
                }
                mRequestedSizeWaitRetryCount++;
                // Attempts 1 to 4 defer. Attempt 5 logs once and proceeds with the actual size.
                // Attempts 6 and later stay above the limit and proceed without logging again.
                if (mRequestedSizeWaitRetryCount >= REQUESTED_SIZE_WAIT_RETRY_LIMIT) {
                    if (mRequestedSizeWaitRetryCount == REQUESTED_SIZE_WAIT_RETRY_LIMIT) {
                        Log.w(TAG, "Use actual Surface size after waiting requested buffer: reason=" + reason
                                + " generation=" + generation
                                + " buffer=" + surfaceWidth + "x" + surfaceHeight
                                + " requested=" + mRequestedSurfaceWidth + "x" + mRequestedSurfaceHeight);
                    }
                    requestedSizePending = false;
                }
            } else {
                // Nothing pending, so the wait state is reset for the next request.
                mRequestedSizeWaitGeneration = -1;
                mRequestedSizeWaitWidth = 0;
                mRequestedSizeWaitHeight = 0;
                mRequestedSizeWaitRetryCount = 0;
            }
            // Every condition must hold: a surface reported by surfaceChanged, an unchanged
            // generation, no size wait, positive sizes and a valid Surface object.
            boolean ready = mSurfaceAvailable
                    && mSurfaceGeneration == generation
                    && !requestedSizePending
                    && viewWidth > 0
                    && viewHeight > 0
                    && surfaceWidth > 0
                    && surfaceHeight > 0
                    && surface != null
                    && surface.isValid();
            if (!ready) {
                Log.d(TAG, "Surface update deferred: reason=" + reason
                        + " generation=" + mSurfaceGeneration
                        + " generationMatch=" + (mSurfaceGeneration == generation)
                        + " available=" + mSurfaceAvailable
                        + " ready=" + mSurfaceReady
                        + " nativeInitialized=" + mNativeInitialized
                        + " view=" + viewWidth + "x" + viewHeight
                        + " buffer=" + surfaceWidth + "x" + surfaceHeight
                        + " requested=" + mRequestedSurfaceWidth + "x" + mRequestedSurfaceHeight
                        + " requestedPending=" + requestedSizePending
                        + " layoutInfoReceived=" + Cocos2dxActivity.isWindowLayoutInfoReceived()
                        + " foldAxis=" + Cocos2dxActivity.getFoldAxis());
                return false;
            }

            // Applies only to the first init. The counter is never reset within this thread, so
            // once the limit is reached, later first-init attempts no longer wait for fold info.
            if (!mNativeInitialized && !Cocos2dxActivity.isWindowLayoutInfoReceived()) {
                mFoldInfoWaitRetryCount++;
                if (mFoldInfoWaitRetryCount < FOLD_INFO_WAIT_RETRY_LIMIT) {
                    Log.d(TAG, "Surface update deferred for fold info: reason=" + reason
                            + " generation=" + generation
                            + " retry=" + mFoldInfoWaitRetryCount
                            + "/" + FOLD_INFO_WAIT_RETRY_LIMIT);
                    return false;
                }
                if (mFoldInfoWaitRetryCount == FOLD_INFO_WAIT_RETRY_LIMIT) {
                    Log.w(TAG, "Proceed without fold info after waiting: reason=" + reason);
                }
            }

            // The Java renderer receives view and buffer sizes before native code sees the
            // surface.
            if (mCocos2dxRenderer != null) {
                mCocos2dxRenderer.setScreenWidthAndHeight(viewWidth, viewHeight);
                mCocos2dxRenderer.setScreenBufferWidthAndHeight(surfaceWidth, surfaceHeight);
            }
            // The game frame source size comes from the device screen size and the scale mode, not
            // from the surface buffer size.
            Point gameFrameSourceSize = calculateGameFrameSourceSize(viewWidth, viewHeight);

            // Checked again because the UI thread may have replaced or lost the surface while the
            // sizes above were computed.
            if (mSurfaceGeneration != generation || !mSurfaceAvailable) {
                Log.d(TAG, "Surface update skipped: reason=" + reason
                        + " generation=" + generation
                        + " current=" + mSurfaceGeneration
                        + " available=" + mSurfaceAvailable);
                return false;
            }

            // Holds the previous OS composite control and surface until the native side has switched over.
            Object[] osCompositeSurfaces = new Object[2];
            // In composite mode native code renders into the child game-layer surface instead of
            // the holder's surface.
            if (isOsCompositeActive()) {
                Surface compositeSurface = obtainOsCompositeGameSurface(
                        surfaceWidth, surfaceHeight, osCompositeSurfaces);
                // Composite is given up only before any successful native init and after three
                // failed creations. It is then disabled for the process, native code is told,
                // leftovers are released, and the holder surface is used. After a first init, a
                // missing game layer only defers and retries.
                if (compositeSurface == null && !sNativeInitializedOnce
                        && mOsCompositeCreateFailures >= OS_COMPOSITE_MAX_CREATE_FAILURES) {
                    Log.w(TAG, "OS composite disabled: game surface could not be created "
                            + mOsCompositeCreateFailures + " times");
                    sOsCompositeActive = false;
                    nativeRequestOsComposite(false);
                    releaseOsCompositeGameSurface();
                } else if (compositeSurface != null) {
                    surface = compositeSurface;
                } else {
                    Log.w(TAG, "Defer native surface update: OS composite surface unavailable: reason=" + reason);
                    return false;
                }
            }

            boolean initialized;
            // A successful first init marks native as initialized for the process and records the
            // game frame's short side once, for isScaleModeRestartRequired to compare against.
            if (!mNativeInitialized) {
                initialized = nativeInitWithSurface(viewWidth, viewHeight, surfaceWidth, surfaceHeight,
                        gameFrameSourceSize.x, gameFrameSourceSize.y,
                        Cocos2dxActivity.getFoldAxisForGameFrame(), surface);
                if (initialized) {
                    sNativeInitializedOnce = true;
                    if (sInitialGameFrameSourceShortSide <= 0) {
                        sInitialGameFrameSourceShortSide = Math.min(
                                gameFrameSourceSize.x, gameFrameSourceSize.y);
                    }
                    mNativeInitialized = true;
                }
            } else {
                initialized = nativeOnSurfaceRecreated(viewWidth, viewHeight, surfaceWidth, surfaceHeight,
                        gameFrameSourceSize.x, gameFrameSourceSize.y,
                        Cocos2dxActivity.getFoldAxis(), surface);
            }
            // A replaced game-layer control and surface are released only now, after native code
            // has been handed the new surface.
            releaseStaleOsCompositeGameSurface(osCompositeSurfaces);
            // Margins are redrawn because the holder surface may be new or resized.
            if (isOsCompositeActive()) {
                synchronized (mOsCompositeLock) {
                    drawOsCompositeMarginsLocked();
                }
            }

            // A failed native call leaves mSurfaceReady false, so the idle loop calls this method
            // again about 100 ms later.
            if (!initialized) {
                Log.w(TAG, "Native surface update failed: reason=" + reason
                        + " generation=" + generation
                        + " view=" + viewWidth + "x" + viewHeight
                        + " buffer=" + surfaceWidth + "x" + surfaceHeight);
                return false;
            }
            // The surface changed during the native call, so it is not marked ready. The next loop
            // pass retries with the new generation.
            if (mSurfaceGeneration != generation || !mSurfaceAvailable) {
                return false;
            }
            mSurfaceReady = true;
            return true;
        }

        /**
         * Makes one binding attempt, then loops. When ready it drains events, redraws failed
         * margins, renders and sleeps out the frame budget. Otherwise it drains events only after
         * native init, retries binding and sleeps 100 ms. On exit it tells native code to stop
         * rendering.
         */
        @Override
        public void run() {
            Log.d(TAG, "RenderThread started");

            if (mRunning && !mDestroyed && !mPaused) {
                tryNativeSurfaceUpdateWithCurrentSurface("initial");
            }
            while (mRunning) {
                long frameStart = System.nanoTime();
                if (mNativeInitialized && !mPaused && mSurfaceReady) {
                    Runnable r;
                    // Events run before nativeRender, so input queued during the previous frame
                    // takes effect in this one. mRunning is checked per event so a stop request
                    // ends the drain early.
                    while (mRunning && (r = mEventQueue.poll()) != null) {
                        r.run();
                    }
                    // Set when locking or posting the margin canvas failed earlier. This retries
                    // the draw once the surface is ready.
                    if (mOsMarginRedrawPending && mRunning && !mPaused && mSurfaceReady
                            && isOsCompositeActive()) {
                        synchronized (mOsCompositeLock) {
                            mOsMarginRedrawPending = false;
                            drawOsCompositeMarginsLocked();
                        }
                    }
                    if (mRunning && !mPaused && mSurfaceReady) {
                        nativeRender();
                    }

                    long elapsed = System.nanoTime() - frameStart;
                    long sleepNs = TARGET_FRAME_TIME_NS - elapsed;
                    // Sleeps only when more than 1 ms remains, truncated to whole milliseconds.
                    // For example, 15.7 ms left sleeps 15 ms. An interrupt from queueEvent cuts
                    // the sleep short.
                    if (sleepNs > 1_000_000) {
                        try {
                            Thread.sleep(sleepNs / 1_000_000);
                        } catch (InterruptedException ignored) {
                        }
                    }
                } else {
                    // Before native init, queued events stay in the queue. After init they still
                    // run while paused or while the surface is not ready, which is how pause and
                    // surface-destroyed events reach native code.
                    if (mNativeInitialized) {
                        Runnable r;
                        while (mRunning && (r = mEventQueue.poll()) != null) {
                            r.run();
                        }
                    }
                    // Returns to the loop condition, which then exits.
                    if (!mRunning) {
                        continue;
                    }
                    // Binding is retried only while resumed and while a surface is available.
                    if (!mPaused && mSurfaceAvailable && (!mNativeInitialized || !mSurfaceReady)) {
                        tryNativeSurfaceUpdateWithCurrentSurface("retry");
                    }
                    // After a successful retry the sleep is skipped, so the next pass renders
                    // immediately.
                    if (!mNativeInitialized || mPaused || !mSurfaceReady) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }

            // Passing true tells native code the render loop is ending. surfaceDestroyed passes
            // false when only the surface is lost.
            if (mNativeInitialized) {
                nativeOnSurfaceDestroyed(true);
                mNativeInitialized = false;
            }
            Log.d(TAG, "RenderThread stopped");
        }
    }

    private Cocos2dxRenderer mCocos2dxRenderer;
    private Cocos2dxEditText mCocos2dxEditText;

    /**
     * Last size reported by surfaceChanged, 0 when no surface is present.
     */
    private volatile int mSurfaceWidth;
    private volatile int mSurfaceHeight;
    /**
     * Buffer size last requested through updateSurfaceBufferSize, 0 after clearSurfaceState.
     */
    private volatile int mRequestedSurfaceWidth;
    private volatile int mRequestedSurfaceHeight;
    /**
     * True while setFixedSize is in effect, meaning the requested buffer differs from the view
     * size.
     */
    private boolean mSurfaceFixedSize;
    /**
     * Available means surfaceChanged reported a positive size and no destroy has happened since.
     * Ready means native code is bound to that surface. Readiness gates rendering and touch
     * delivery.
     */
    private volatile boolean mSurfaceAvailable = false;
    private volatile boolean mSurfaceReady = false;
    /**
     * Incremented on every surfaceChanged and surfaceDestroyed. The render thread and queued
     * Runnables compare it with a captured value to drop work meant for an older surface.
     */
    private volatile int mSurfaceGeneration;
    private volatile boolean mPaused = false;
    private volatile boolean mNativeInitialized = false;
    private volatile boolean mDestroyed = false;

    /**
     * Assigned only under mRenderThreadLock. Other readers use the volatile value without the
     * lock.
     */
    private volatile RenderThread mRenderThread;
    private final Object mRenderThreadLock = new Object();
    /**
     * Holds events queued before a render thread exists. startRenderThread moves them into the
     * thread's queue.
     */
    private final LinkedBlockingQueue<Runnable> mPendingEvents = new LinkedBlockingQueue<>();

    /**
     * Guards the game-layer fields, layout values and margin drawing. The render thread, the UI
     * thread and native callbacks all take it.
     */
    private final Object mOsCompositeLock = new Object();
    private static volatile boolean sNativeInitializedOnce = false;
    /**
     * Null until isOsCompositeActive first asks native code. The cached answer is set to false if
     * game-layer creation keeps failing.
     */
    private static volatile Boolean sOsCompositeActive = null;
    /**
     * Short side of the first successfully initialized game frame source size, 0 before that.
     */
    private static volatile int sInitialGameFrameSourceShortSide = 0;
    /**
     * Margin image decoded from native data. Null means no margin image is drawn.
     */
    private static volatile Bitmap sMarginBitmap;
    private int mOsCompositeCreateFailures = 0;
    /**
     * Game-layer control, the parent control it was created under, and the Surface over it. Held
     * as Object so only OsCompositeApi29 touches SurfaceControl.
     */
    private Object mGameSurfaceControl;
    private Object mGameParentControl;
    private Surface mGameSurface;
    /**
     * Layout values pushed by onOsCompositeLayout. Core is the on-screen rectangle showing the
     * game. Game is the full game frame. Output is the margin canvas coordinate space. Present is
     * the game-layer buffer size. The last three are fade widths and fade alpha.
     */
    private float mOsCoreX, mOsCoreY, mOsCoreW, mOsCoreH;
    private float mOsGameX, mOsGameY, mOsGameW, mOsGameH;
    private float mOsOutputW, mOsOutputH;
    private int mOsPresentW, mOsPresentH;
    private float mOsFadeLeft, mOsFadeRight, mOsFadeAlpha;
    private boolean mOsLayoutValid = false;
    /**
     * Parent and core/output values from the last successful margin draw, used to decide whether
     * old margins must be cleared or the core region repainted.
     */
    private Object mOsMarginDrawnParent;
    private boolean mOsLastDrawnValid;
    private float mOsLastDrawnCoreX, mOsLastDrawnCoreW, mOsLastDrawnCoreH;
    private float mOsLastDrawnOutputW, mOsLastDrawnOutputH;
    /**
     * Set on surface destroy so margins are not drawn onto a dying surface. surfaceChanged clears
     * it.
     */
    private boolean mOsMarginDrawBlocked = false;
    private volatile boolean mOsMarginRedrawPending = false;
    /**
     * Tile paint cached per bitmap instance and rebuilt only when sMarginBitmap changes identity.
     */
    private Bitmap mOsMarginTileBitmap;
    private Paint mOsMarginTilePaint;

    public Cocos2dxBgfxView(Context context) {
        super(context);

        // Stored statically so static helpers such as setScaleMode and isFullScreenStyleDevice can
        // reach the context.
        sContext = context;

        this.initView();
    }
    public Cocos2dxBgfxView(Context context, AttributeSet attrs) {
        super(context, attrs);

        sContext = context;

        this.initView();
    }

    /**
     * Uses an RGB_565 holder, receives holder callbacks and takes focus for key input. The static
     * instance, text wrapper and main-looper handler are replaced on each construction, so the
     * last-built view owns them.
     */
    private void initView() {
        this.getHolder().setFormat(PixelFormat.RGB_565);
        this.getHolder().addCallback(this);
        this.setFocusableInTouchMode(true);

        sInstance = this;

        sCocos2dxTextInputWraper = new Cocos2dxTextInputWraper(this);

        sHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    // Runs only if the edit text accepts focus. The watcher is detached while the
                    // text is replaced so setText and append are not reported as typing. The shown
                    // text becomes the origin text before the watcher is reattached and the
                    // keyboard is shown.
                    case HANDLER_OPEN_IME_KEYBOARD:
                        if (null != mCocos2dxEditText
                                && mCocos2dxEditText.requestFocus()) {
                            mCocos2dxEditText.removeTextChangedListener(sCocos2dxTextInputWraper);
                            mCocos2dxEditText.setText("");
                            String text = (String) msg.obj;
                            mCocos2dxEditText.append(text);
                            sCocos2dxTextInputWraper.setOriginText(text);
                            mCocos2dxEditText.addTextChangedListener(sCocos2dxTextInputWraper);
                            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mCocos2dxEditText, 0);
                            Log.d(TAG, "showSoftInput");
                        }

                        break;

                    // Detaches the watcher, hides the keyboard and returns focus to this view so
                    // key events arrive here again.
                    case HANDLER_CLOSE_IME_KEYBOARD:
                        if (null != mCocos2dxEditText) {
                            mCocos2dxEditText.removeTextChangedListener(sCocos2dxTextInputWraper);
                            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mCocos2dxEditText.getWindowToken(), 0);
                            Cocos2dxBgfxView.this.requestFocus();
                            Log.d(TAG, "hideSoftInput");
                        }

                        break;
                }
            }
        };
    }

    /**
     * Nothing happens here, because binding needs a size and starts in surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Blocks margin drawing, bumps the generation and clears surface state. Without native init it
     * only wakes the thread. Otherwise it queues a native release and waits up to 500 ms so native
     * code stops using the surface before the platform tears it down. A timeout is only logged.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mDestroyed) return;

        synchronized (mOsCompositeLock) {
            mOsMarginDrawBlocked = true;
        }

        // The bump makes any in-flight binding attempt or queued "queued" update discard itself.
        mSurfaceGeneration++;
        clearSurfaceState();

        RenderThread rt = mRenderThread;
        if (rt == null) return;
        if (!mNativeInitialized) {
            rt.interrupt();
            return;
        }
        final CountDownLatch released = new CountDownLatch(1);
        rt.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "surfaceDestroyed: RenderThread notifying nativeOnSurfaceDestroyed(false)");
                    // Rechecked on the render thread because the thread may already have torn
                    // native code down. Passing false keeps the render loop alive to rebind later.
                    if (mNativeInitialized) {
                        nativeOnSurfaceDestroyed(false);
                    }
                } finally {
                    released.countDown();
                }
            }
        });
        rt.interrupt();
        try {
            if (!released.await(SURFACE_DESTROY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "surfaceDestroyed: RenderThread did not acknowledge in "
                        + SURFACE_DESTROY_TIMEOUT_MS + "ms");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared.
            Thread.currentThread().interrupt();
        }
    }

    public static Cocos2dxBgfxView getInstance() {
        return sInstance;
    }

    /**
     * Can be called from any thread. The content text is read from the renderer on the calling
     * thread, and the keyboard work is posted to the main handler. It does nothing without a
     * renderer or handler.
     */
    public static void openIMEKeyboard() {
        if (null == sInstance || sInstance.mDestroyed) return;
        if (sInstance.mCocos2dxRenderer == null) {
            return;
        }
        if (sHandler == null) {
            return;
        }
        Message msg = new Message();
        msg.what = HANDLER_OPEN_IME_KEYBOARD;
        msg.obj = sInstance.mCocos2dxRenderer.getContentText();
        sHandler.sendMessage(msg);
    }

    public static void closeIMEKeyboard() {
        if (null == sInstance || sInstance.mDestroyed) return;
        if (sHandler == null) {
            return;
        }
        Message msg = new Message();
        msg.what = HANDLER_CLOSE_IME_KEYBOARD;
        sHandler.sendMessage(msg);
    }

    /**
     * Null and post-destroy events are dropped. With a running thread the event is enqueued and
     * the thread woken. Otherwise it waits in mPendingEvents. The lock pairs with
     * startRenderThread so no event falls between draining the buffer and the thread appearing.
     */
    public void queueEvent(Runnable r) {
        if (r == null) return;
        synchronized (mRenderThreadLock) {
            if (mDestroyed) return;
            final RenderThread rt = mRenderThread;
            if (rt != null) {
                rt.queueEvent(r);
                rt.interrupt();
            } else {
                mPendingEvents.offer(r);
            }
        }
    }

    /**
     * A non-positive size is treated like losing the surface. Otherwise the size is recorded,
     * readiness is cleared and a buffer size is re-requested. Then either a render-thread start is
     * scheduled 300 ms later, or an update guarded by generation is queued to the existing thread.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mDestroyed) return;
        if (width <= 0 || height <= 0) {
            boolean wasReady = mSurfaceReady;
            // Touches are cancelled only if native code was receiving them from a ready surface.
            int generation = ++mSurfaceGeneration;
            clearSurfaceState();
            if (wasReady) {
                queueNativeTouchCancel("invalidSurfaceSize");
            }
            Log.w(TAG, "Skip surfaceChanged with invalid size: " + width + "x" + height
                    + " generation=" + generation);
            RenderThread rt = mRenderThread;
            if (rt != null) {
                rt.interrupt();
            }
            return;
        }
        RenderThread rt = mRenderThread;
        boolean wasReady = mSurfaceReady;
        int prevWidth = mSurfaceWidth;
        int prevHeight = mSurfaceHeight;
        if (rt != null) {
            mSurfaceReady = false;
            // Cancels touches only on a real size change, because touch coordinates are scaled by
            // the surface size.
            if (wasReady && (prevWidth != width || prevHeight != height)) {
                queueNativeTouchCancel("surfaceChanged");
            }
        }
        int generation = ++mSurfaceGeneration;
        synchronized (mOsCompositeLock) {
            // A new surface allows margin drawing again after a destroy blocked it.
            mOsMarginDrawBlocked = false;
        }
        // The laid-out view size is preferred, falling back to the surface size before layout.
        int stableWidth = getWidth() > 0 ? getWidth() : width;
        int stableHeight = getHeight() > 0 ? getHeight() : height;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mSurfaceAvailable = true;

        // If the computed buffer differs from the size just delivered, updateSurfaceBufferSize
        // clears readiness and another surfaceChanged is expected.
        Point renderBufferSize = calculateSurfaceBufferSize(stableWidth, stableHeight);
        updateSurfaceBufferSize(stableWidth, stableHeight, renderBufferSize.x, renderBufferSize.y);
        if (mCocos2dxRenderer != null) {
            mCocos2dxRenderer.setScreenWidthAndHeight(stableWidth, stableHeight);
            mCocos2dxRenderer.setScreenBufferWidthAndHeight(width, height);
        }

        // All conditions are checked again when the delayed task runs, since the view may be
        // destroyed, paused or surfaceless by then. If it is skipped while paused, onResume starts
        // the thread.
        if (mRenderThread == null && mCocos2dxRenderer != null) {
            final int startRetryGeneration = generation;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed && mRenderThread == null && !mPaused && mSurfaceAvailable
                            && mCocos2dxRenderer != null) {
                        Log.d(TAG, "surfaceChanged: starting render thread: generation=" + startRetryGeneration);
                        startRenderThread();
                    } else {
                        Log.d(TAG, "surfaceChanged: skip render thread start generation=" + startRetryGeneration
                                + " renderThread=" + mRenderThread
                                + " destroyed=" + mDestroyed
                                + " paused=" + mPaused
                                + " available=" + mSurfaceAvailable
                                + " renderer=" + mCocos2dxRenderer);
                    }
                }
            }, 300);
        } else if (rt != null) {
            // Queued only after native init. Before that, the run loop's retry path performs the
            // binding itself. The captured generation drops this update if another surface change
            // arrives first.
            if (mNativeInitialized) {
                final int capturedGeneration = generation;
                rt.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (mSurfaceGeneration != capturedGeneration) {
                            Log.d(TAG, "surfaceChanged: skip queued surface update generation="
                                    + capturedGeneration + " current=" + mSurfaceGeneration);
                            return;
                        }
                        rt.tryNativeSurfaceUpdateWithCurrentSurface("queued");
                    }
                });
            }
            // Wakes the loop in both cases so it leaves its sleep and notices the cleared
            // readiness.
            rt.interrupt();
        }
    }

    /**
     * Reacts to view layout size changes. It recomputes the requested buffer and updates the
     * renderer's sizes. Touches are cancelled only when a previously valid size actually changed.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mDestroyed || isInEditMode()) return;

        if (w > 0 && h > 0) {
            if (oldw > 0 && oldh > 0 && (w != oldw || h != oldh)) {
                queueNativeTouchCancel("viewSizeChanged");
            }
            Point renderBufferSize = calculateSurfaceBufferSize(w, h);
            int newRenderWidth = renderBufferSize.x;
            int newRenderHeight = renderBufferSize.y;

            updateSurfaceBufferSize(w, h, newRenderWidth, newRenderHeight);

            if (mCocos2dxRenderer != null) {
                mCocos2dxRenderer.setScreenWidthAndHeight(w, h);
                mCocos2dxRenderer.setScreenBufferWidthAndHeight(newRenderWidth, newRenderHeight);
            }
        } else {
            Log.w(TAG, "Skip onSizeChanged with invalid size: " + w + "x" + h);
        }
    }

    /**
     * Requests a buffer equal to the view size through setSizeFromLayout, or any other size
     * through setFixedSize. Holder calls are skipped when mode and size are unchanged. For
     * example, view 1080x2400 with buffer 720x1600 calls setFixedSize(720, 1600) once, and
     * repeating the same values does nothing.
     */
    private void updateSurfaceBufferSize(
            int viewWidth,
            int viewHeight,
            int bufferWidth,
            int bufferHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || bufferWidth <= 0 || bufferHeight <= 0) return;

        // The first flag triggers a switch back to layout sizing, the second a fixed size. After
        // clearSurfaceState the requested size is 0, so the next call always counts as changed and
        // reissues the holder call.
        boolean useLayoutSize = bufferWidth == viewWidth && bufferHeight == viewHeight;
        boolean sizeChanged = mRequestedSurfaceWidth != bufferWidth
                || mRequestedSurfaceHeight != bufferHeight;
        boolean needFixedSizeUpdate = useLayoutSize && (mSurfaceFixedSize || sizeChanged);
        boolean needLayoutSizeUpdate = !useLayoutSize && (!mSurfaceFixedSize || sizeChanged);

        mRequestedSurfaceWidth = bufferWidth;
        mRequestedSurfaceHeight = bufferHeight;
        mSurfaceFixedSize = !useLayoutSize;

        // The delivered surface no longer matches the request, so the render thread must wait for
        // a matching surfaceChanged or its retry limit.
        if (mSurfaceAvailable
                && (mSurfaceWidth != bufferWidth || mSurfaceHeight != bufferHeight)) {
            boolean wasReady = mSurfaceReady;
            mSurfaceReady = false;
            if (wasReady) {
                queueNativeTouchCancel("bufferResizeRequest");
            }
            RenderThread rt = mRenderThread;
            if (rt != null) {
                rt.interrupt();
            }
        }

        if (needFixedSizeUpdate) {
            getHolder().setSizeFromLayout();
        } else if (needLayoutSizeUpdate) {
            getHolder().setFixedSize(bufferWidth, bufferHeight);
        }
    }

    /**
     * Resets size and availability only. Generation and native-initialized state are left for
     * callers to handle.
     */
    private void clearSurfaceState() {
        mSurfaceAvailable = false;
        mSurfaceReady = false;
        mSurfaceWidth = 0;
        mSurfaceHeight = 0;
        mRequestedSurfaceWidth = 0;
        mRequestedSurfaceHeight = 0;
        mSurfaceFixedSize = false;
    }

    /**
     * Does nothing after destroy or while a thread exists. Buffered events are moved in before
     * start, so they run ahead of anything queued later.
     */
    private void startRenderThread() {
        synchronized (mRenderThreadLock) {
            if (mDestroyed || mRenderThread != null) return;
            mRenderThread = new RenderThread();
            Runnable pending;
            while ((pending = mPendingEvents.poll()) != null) {
                mRenderThread.queueEvent(pending);
            }
            mRenderThread.start();
        }
    }

    /**
     * Requests a stop and joins for up to 5 s outside the lock so queueEvent callers are not
     * blocked. The field is cleared only if the thread actually ended, so a thread still alive
     * keeps startRenderThread from creating a second one.
     */
    private void stopRenderThread() {
        RenderThread rt;
        synchronized (mRenderThreadLock) {
            if (mRenderThread == null) return;
            rt = mRenderThread;
        }
        rt.requestStop();
        try {
            rt.join(5000);
        } catch (InterruptedException e) {
            Log.e(TAG, "RenderThread join interrupted", e);
        }
        boolean rtAlive = rt.isAlive();
        if (rtAlive) {
            Log.e(TAG, "RenderThread did not stop within timeout");
        }
        synchronized (mRenderThreadLock) {
            if (mRenderThread == rt && !rtAlive) {
                mRenderThread = null;
            }
            mPendingEvents.clear();
        }
    }

    /**
     * mDestroyed is set first so every public entry point returns early from here on. Stopping the
     * thread triggers nativeOnSurfaceDestroyed(true) on its way out. Then the composite layer,
     * surface state and pending handler messages are cleared.
     */
    public void onDestroy() {
        mDestroyed = true;
        stopRenderThread();
        synchronized (mRenderThreadLock) {
            mPendingEvents.clear();
        }
        releaseOsCompositeGameSurface();
        clearSurfaceState();
        Handler handler = sHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            sHandler = null;
        }
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * Skipped unless native code is initialized and a thread exists. The state is checked again
     * when the event runs on the render thread.
     */
    private void queueNativeTouchCancel(final String reason) {
        final RenderThread rt = mRenderThread;
        if (mDestroyed || rt == null || !mNativeInitialized) {
            return;
        }
        rt.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || !mNativeInitialized) {
                    return;
                }
                Log.d(TAG, "Cancel all touches on native thread: reason=" + reason);
                nativeCancelAllTouches();
            }
        });
        rt.interrupt();
    }

    /**
     * Wraps input so it is dropped if the view is paused or the surface is not ready when the
     * event actually runs, not just when it was queued.
     */
    private void queueTouchEvent(final Runnable touchEvent) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCocos2dxRenderer != null && !mPaused && mSurfaceReady) {
                    touchEvent.run();
                }
            }
        });
    }

    /**
     * Back and menu are consumed and forwarded to the renderer on the render thread. Other keys go
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(final int pKeyCode, KeyEvent event) {
        switch (pKeyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleKeyDown(pKeyCode);
                    }
                });
                return true;
            default:
                return super.onKeyDown(pKeyCode, event);
        }
    }

    /**
     * mPaused is set before queueing, so the loop stops rendering at once. The pause handler runs
     * only if the view is still paused when it executes, so a quick resume skips it.
     */
    public void onPause() {
        if (mDestroyed) return;
        mPaused = true;
        if (mRenderThread != null) {
            queueNativeTouchCancel("pause");
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCocos2dxRenderer != null && mNativeInitialized && mPaused) {
                    mCocos2dxRenderer.handleOnPause();
                }
            }
        });
    }

    /**
     * Mirrors onPause. It also starts the render thread if a surface is available but no thread
     * exists, for example when the delayed start in surfaceChanged was skipped while paused.
     */
    public void onResume() {
        if (mDestroyed) return;
        mPaused = false;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mCocos2dxRenderer != null && mNativeInitialized && !mPaused) {
                    mCocos2dxRenderer.handleOnResume();
                }
            }
        });
        RenderThread rt = mRenderThread;
        if (rt == null && mSurfaceAvailable && mCocos2dxRenderer != null) {
            startRenderThread();
        }
    }

    /**
     * The view's context must be an Activity, because it is cast and passed to the renderer.
     */
    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mCocos2dxRenderer = renderer;
        mCocos2dxRenderer.setActivity((Activity)getContext());
    }

    @Override
    public Cocos2dxEditText getCocos2dxEditText() {
        return this.mCocos2dxEditText;
    }

    /**
     * The shared text wrapper handles editor actions. This view takes focus after binding.
     */
    public void setCocos2dxEditText(final Cocos2dxEditText pCocos2dxEditText) {
        this.mCocos2dxEditText = pCocos2dxEditText;
        if (null != this.mCocos2dxEditText && null != sCocos2dxTextInputWraper) {
            this.mCocos2dxEditText.setOnEditorActionListener(sCocos2dxTextInputWraper);
            this.mCocos2dxEditText.setCocos2dxGLSurfaceView(this);

            this.requestFocus();
        }
    }

    @Override
    public void insertText(final String pText) {
        queueEvent(new Runnable(){
            @Override
            public void run() {
                mCocos2dxRenderer.handleInsertText(pText);
            }
        });
    }

    /**
     * Always returns true so the platform keeps sending the gesture, even when events are dropped.
     * Coordinates are scaled from view pixels to surface buffer pixels. For example, a 1080-wide
     * view with a 720-wide surface gives scaleX 0.667, so a touch at x=540 becomes 360.
     */
    @Override
    public boolean onTouchEvent(MotionEvent pMotionEvent) {
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        if (mCocos2dxRenderer == null || mPaused || !mSurfaceReady) {
            return true;
        }
        if (mSurfaceWidth <= 0
                || mSurfaceHeight <= 0
                || viewWidth <= 0
                || viewHeight <= 0) {
            return true;
        }

        final float scaleX = mSurfaceWidth > 0 && viewWidth > 0.0f ? mSurfaceWidth / viewWidth : 1.0f;
        final float scaleY = mSurfaceHeight > 0 && viewHeight > 0.0f ? mSurfaceHeight / viewHeight : 1.0f;

        final int pointerNumber = pMotionEvent.getPointerCount();
        final int[] ids = new int[pointerNumber];
        final float[] xs = new float[pointerNumber];
        final float[] ys = new float[pointerNumber];

        for (int i = 0; i < pointerNumber; i++) {
            ids[i] = pMotionEvent.getPointerId(i);
            xs[i] = pMotionEvent.getX(i) * scaleX;
            ys[i] = pMotionEvent.getY(i) * scaleY;
        }

        switch (pMotionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // For pointer down and up, the index of the changing pointer is taken from the
                // action bits above ACTION_POINTER_INDEX_SHIFT.
                final int idPointerDown = pMotionEvent.getPointerId(pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                final float xPointerDown = pMotionEvent.getX(pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) * scaleX;
                final float yPointerDown = pMotionEvent.getY(pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) * scaleY;

                queueTouchEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionDown(idPointerDown, xPointerDown, yPointerDown);
                    }
                });
                break;

            case MotionEvent.ACTION_DOWN:
                // Plain down and up use pointer index 0, whose scaled position is already in xs
                // and ys.
                final int idDown = pMotionEvent.getPointerId(0);
                final float xDown = xs[0];
                final float yDown = ys[0];

                queueTouchEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionDown(idDown, xDown, yDown);
                    }
                });
                break;

            case MotionEvent.ACTION_MOVE:
                // Move and cancel pass every pointer. The arrays are new for each event, so the
                // queued Runnable keeps its own copy.
                queueTouchEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionMove(ids, xs, ys);
                    }
                });
                break;

            case MotionEvent.ACTION_POINTER_UP:
                final int idPointerUp = pMotionEvent.getPointerId(pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                final float xPointerUp = pMotionEvent.getX(pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) * scaleX;
                final float yPointerUp = pMotionEvent.getY(pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) * scaleY;

                queueTouchEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionUp(idPointerUp, xPointerUp, yPointerUp);
                    }
                });
                break;

            case MotionEvent.ACTION_UP:
                final int idUp = pMotionEvent.getPointerId(0);
                final float xUp = xs[0];
                final float yUp = ys[0];

                queueTouchEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionUp(idUp, xUp, yUp);
                    }
                });
                break;

            case MotionEvent.ACTION_CANCEL:
                queueTouchEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionCancel(ids, xs, ys);
                    }
                });
                break;
        }

        return true;
    }

    /**
     * Sensor readings are forwarded on the render thread, and dropped after destroy or before any
     * view exists.
     */
    public static void queueAccelerometer(final float x, final float y, final float z, final long timestamp) {
        if (null == sInstance || sInstance.mDestroyed) return;

        sInstance.queueEvent(new Runnable() {
            @Override
            public void run() {
                Cocos2dxAccelerometer.onSensorChanged(x, y, z, timestamp);
            }
        });
    }

    /**
     * True when the display's height-to-width ratio is at least 1.85 and the SDK is above N. For
     * example, 1080x2340 gives 2.17, which is true, and 1080x1920 gives 1.78, which is false. In
     * landscape the ratio is below 1, so the result is false.
     */
    public boolean isFullScreenStyleDevice() {

        WindowManager wm = (WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getRealSize(new Point());
        Point point = new Point();
        display.getSize(point);

        Rect rect = new Rect();
        Activity activity = (Activity) sContext;
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        float displayWidth = point.x;
        float displayHeight = point.y;
        int sdk = android.os.Build.VERSION.SDK_INT;
        boolean isGreatThanSDKX = sdk > android.os.Build.VERSION_CODES.N;

        return displayHeight / displayWidth >= 1.85 && isGreatThanSDKX;
    }

    /**
     * Persists the mode, then reapplies it to the surface on the UI thread if a view exists.
     * Requires sContext to be set by a constructor.
     */
    public static void setScaleMode(int pScaleMode) {
        SharedPreferences sharedPref = sContext.getSharedPreferences(SCALE_MODE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();

        prefsEditor.putInt(SCALE_MODE,pScaleMode);
        prefsEditor.apply();
        Cocos2dxBgfxView view = Cocos2dxBgfxView.getInstance();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.applyScaleModeToSurface();
                }
            });
        }
    }

    /**
     * A restart is needed only when the new mode would enlarge the game frame's short side beyond
     * the one used at first native init. For example, initial 720 and new 1080 gives true, while
     * 720 or less gives false. Before any init it returns false.
     */
    public static boolean isScaleModeRestartRequired(int pScaleMode) {
        Cocos2dxBgfxView view = Cocos2dxBgfxView.getInstance();
        if (view == null) return false;
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        int initialShortSide = sInitialGameFrameSourceShortSide;
        if (initialShortSide <= 0) return false;

        Point deviceScreenSize = view.getDeviceScreenSize(viewWidth, viewHeight);
        Point gameFrameSourceSize = Cocos2dxSurfaceScalePolicy.calculateDynamicScreenSurfaceBufferSize(
                deviceScreenSize.x,
                deviceScreenSize.y,
                pScaleMode);
        int newShortSide = Math.min(gameFrameSourceSize.x, gameFrameSourceSize.y);
        return newShortSide > initialShortSide;
    }

    private Point calculateSurfaceBufferSize(int viewWidth, int viewHeight) {
        return Cocos2dxSurfaceScalePolicy.calculateSurfaceBufferSize(
                viewWidth, viewHeight, getCurrentScaleMode());
    }

    /**
     * Returns early when the policy yields the buffer size already requested. Otherwise the new
     * request usually leads to a surfaceChanged with the new size.
     */
    private void applyScaleModeToSurface() {
        if (mDestroyed || isInEditMode()) return;

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) return;

        Point renderBufferSize = calculateSurfaceBufferSize(viewWidth, viewHeight);
        if (renderBufferSize.x == mRequestedSurfaceWidth
                && renderBufferSize.y == mRequestedSurfaceHeight) {
            return;
        }

        updateSurfaceBufferSize(viewWidth, viewHeight, renderBufferSize.x, renderBufferSize.y);
        if (mCocos2dxRenderer != null) {
            mCocos2dxRenderer.setScreenBufferWidthAndHeight(renderBufferSize.x, renderBufferSize.y);
        }
    }

    private Point calculateGameFrameSourceSize(int viewWidth, int viewHeight) {
        Point deviceScreenSize = getDeviceScreenSize(viewWidth, viewHeight);
        return Cocos2dxSurfaceScalePolicy.calculateDynamicScreenSurfaceBufferSize(
                deviceScreenSize.x,
                deviceScreenSize.y,
                getCurrentScaleMode());
    }

    private int getCurrentScaleMode() {
        return Cocos2dxSurfaceScalePolicy.getCurrentScaleMode(sContext, TAG);
    }

    /**
     * Defaults to the view size, clamped to at least 1. API 30+ reads width, height and navigation
     * bar thickness from the activity helper. Older APIs use the real display size, with
     * navigation thickness taken as the larger of left+right and bottom stable insets. Without
     * insets the raw size is returned.
     */
    private Point getDeviceScreenSize(int viewWidth, int viewHeight) {
        Point defaultSize = new Point(
                Math.max(1, viewWidth),
                Math.max(1, viewHeight));
        if (sContext == null) return defaultSize;

        if (Build.VERSION.SDK_INT >= 30) {
            int[] sizeAndInset = Cocos2dxActivity.getMaximumWindowSizeAndNavigationBarThickness(sContext);
            if (sizeAndInset != null) {
                return chooseDeviceScreenSize(
                        viewWidth,
                        viewHeight,
                        new Point(sizeAndInset[0], sizeAndInset[1]),
                        sizeAndInset[2]);
            }
        } else {
            WindowManager windowManager =
                    (WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) return defaultSize;
            Display display = windowManager.getDefaultDisplay();
            if (display == null) return defaultSize;

            Point realSize = new Point();
            display.getRealSize(realSize);
            if (realSize.x > 0 && realSize.y > 0) {
                WindowInsets windowInsets = getRootWindowInsets();
                if (windowInsets == null) return realSize;

                int navigationBarThickness = Math.max(
                        windowInsets.getStableInsetLeft() + windowInsets.getStableInsetRight(),
                        windowInsets.getStableInsetBottom());
                return chooseDeviceScreenSize(
                        viewWidth,
                        viewHeight,
                        realSize,
                        navigationBarThickness);
            }
        }

        return defaultSize;
    }

    /**
     * Chooses between the raw screen size and the size with the navigation bar removed from the
     * long side, whichever is closer to the view. Ties keep the raw size.
     */
    private static Point chooseDeviceScreenSize(
            int viewWidth,
            int viewHeight,
            Point rawSize,
            int navigationBarThickness) {
        if (navigationBarThickness <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return rawSize;
        }

        Point excludedSize = Cocos2dxActivity.excludeNavigationBarFromLongSide(
                rawSize,
                navigationBarThickness);
        if (calculateDeviceScreenSizeScore(viewWidth, viewHeight, excludedSize)
                < calculateDeviceScreenSizeScore(viewWidth, viewHeight, rawSize)) {
            return excludedSize;
        }
        return rawSize;
    }

    /**
     * The long-side difference is weighted four times the short-side difference. For a 1080x2400
     * view, a raw 1080x2520 scores 480, and an excluded size of 1080x2400 would score 0 and be
     * chosen.
     */
    private static int calculateDeviceScreenSizeScore(int viewWidth, int viewHeight, Point deviceSize) {
        int viewLongSide = Math.max(viewWidth, viewHeight);
        int viewShortSide = Math.min(viewWidth, viewHeight);
        int deviceLongSide = Math.max(deviceSize.x, deviceSize.y);
        int deviceShortSide = Math.min(deviceSize.x, deviceSize.y);

        return Math.abs(deviceLongSide - viewLongSide) * 4
                + Math.abs(deviceShortSide - viewShortSide);
    }

    @Override
    public void deleteBackward() {
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                mCocos2dxRenderer.handleDeleteBackward();
            }
        });
    }

    /**
     * Decided once per process by asking native code to enable composite mode when the API is 29
     * or higher. The native answer is cached, and only the failure path later overwrites it with
     * false.
     */
    private static boolean isOsCompositeActive() {
        Boolean active = sOsCompositeActive;
        if (active == null) {
            active = nativeRequestOsComposite(Build.VERSION.SDK_INT >= 29);
            sOsCompositeActive = active;
        }
        return active;
    }

    // Returns the game layer surface, creating it under the view's SurfaceControl when needed.
    // Controls that are replaced are handed back in staleSurfaces for release by the caller.
    private Surface obtainOsCompositeGameSurface(int bufferWidth, int bufferHeight, Object[] staleSurfaces) {
        // Below API 29 there is no SurfaceControl, so no game layer exists. The parent is null
        // while the view has no valid surface control.
        if (Build.VERSION.SDK_INT < 29) {
            return null;
        }
        synchronized (mOsCompositeLock) {
            Object parent = OsCompositeApi29.getParent(this);
            if (parent == null) {
                return null;
            }
            // An existing layer is reused only under the same parent with both the Surface and the
            // control still valid.
            if (mGameSurfaceControl != null && mGameParentControl == parent) {
                Surface gameSurface = mGameSurface;
                if (gameSurface != null && gameSurface.isValid()
                        && OsCompositeApi29.isValid(mGameSurfaceControl)) {
                    return mGameSurface;
                }
            }
            // The current control and surface, even if null, are handed back as stale before a
            // replacement is attempted. The caller releases them after native code switches
            // surfaces.
            staleSurfaces[0] = mGameSurfaceControl;
            staleSurfaces[1] = mGameSurface;
            // The layer buffer uses the present size from native layout when known, otherwise the
            // surface buffer size.
            Object gameSurfaceControl = OsCompositeApi29.create(parent,
                    mOsPresentW > 0 ? mOsPresentW : bufferWidth,
                    mOsPresentH > 0 ? mOsPresentH : bufferHeight);
            if (gameSurfaceControl == null) {
                // Only failures before the first native init count toward disabling composite
                // mode.
                if (!sNativeInitializedOnce) {
                    mOsCompositeCreateFailures++;
                }
                return null;
            }
            mGameSurfaceControl = gameSurfaceControl;
            mGameParentControl = parent;
            mGameSurface = OsCompositeApi29.createSurface(gameSurfaceControl);
            // Cropping and placement are applied immediately if a layout has already arrived.
            applyOsCompositeGeometryLocked();
            return mGameSurface;
        }
    }

    /**
     * Detaches the fields under the lock, then releases the old Surface and control.
     */
    private void releaseOsCompositeGameSurface() {
        synchronized (mOsCompositeLock) {
            Object[] surfaces = {mGameSurfaceControl, mGameSurface};
            mGameSurfaceControl = null;
            mGameParentControl = null;
            mGameSurface = null;
            releaseStaleOsCompositeGameSurface(surfaces);
        }
    }

    /**
     * Releases the Surface before its control, then empties the array so it holds no released
     * objects.
     */
    private static void releaseStaleOsCompositeGameSurface(Object[] staleSurfaces) {
        Object staleSurface = staleSurfaces[1];
        if (staleSurface instanceof Surface) {
            ((Surface) staleSurface).release();
        }
        Object staleControl = staleSurfaces[0];
        if (staleControl != null && Build.VERSION.SDK_INT >= 29) {
            OsCompositeApi29.release(staleControl);
        }
        staleSurfaces[0] = null;
        staleSurfaces[1] = null;
    }

    // Maps the visible core area of the game frame onto the presented buffer and places it on screen.
    private void applyOsCompositeGeometryLocked() {
        // Skipped until a layout arrives or while any size is zero. The source rectangle crops the
        // present buffer vertically to the rows of the game frame the core area shows, at full
        // width. The destination is the rounded core rectangle. For example, gameY 0, gameH 1000,
        // coreY 100, coreH 800 and presentH 500 give source rows 50 to 450, clamped to
        // 0..presentH.
        if (!mOsLayoutValid || mGameSurfaceControl == null || Build.VERSION.SDK_INT < 29
                || mOsPresentW <= 0 || mOsPresentH <= 0 || mOsGameH <= 0.0f) {
            return;
        }
        float sourceBottomRatio = (mOsCoreY + mOsCoreH - mOsGameY) / mOsGameH;
        int sourceTop = Math.max(0, Math.round((mOsCoreY - mOsGameY) / mOsGameH * mOsPresentH));
        int sourceBottom = Math.min(mOsPresentH, Math.round(sourceBottomRatio * mOsPresentH));
        Rect source = new Rect(0, sourceTop, mOsPresentW, sourceBottom);
        Rect dest = new Rect(
                Math.round(mOsCoreX),
                Math.round(mOsCoreY),
                Math.round(mOsCoreX + mOsCoreW),
                Math.round(mOsCoreY + mOsCoreH));
        OsCompositeApi29.setGeometry(mGameSurfaceControl, mOsPresentW, mOsPresentH, source, dest);
    }

    // Draws the side margins (tiled image with fades) onto the view's own surface behind the game layer.
    private void drawOsCompositeMarginsLocked() {
        // The caller must hold mOsCompositeLock. Drawing is skipped when there are no margins and
        // nothing was drawn for this parent, or while blocked by a destroy. Otherwise the surface
        // is cleared to black, margins are tiled left and right of the core, and fades are drawn
        // toward it. A lock or post failure sets the redraw flag for the render loop.
        if (!mOsLayoutValid || mOsOutputW <= 0.0f || mOsOutputH <= 0.0f || Build.VERSION.SDK_INT < 29) {
            return;
        }
        Bitmap marginBitmap = sMarginBitmap;
        // Clearing the image drops the cached tile paint so the old bitmap is no longer
        // referenced.
        if (marginBitmap == null) {
            mOsMarginTilePaint = null;
            mOsMarginTileBitmap = null;
        }
        // Margins exist only with an image and more than half a unit of space on either side of
        // the core.
        boolean hasMargins = marginBitmap != null
                && (mOsCoreX > 0.5f || mOsOutputW - (mOsCoreX + mOsCoreW) > 0.5f);
        Object parent = OsCompositeApi29.getParent(this);
        boolean drawnOnSameParent = parent != null && mOsMarginDrawnParent == parent;
        // With no margins but an earlier draw on this parent, drawing still proceeds so the black
        // fill erases the old margins.
        if ((!hasMargins && !drawnOnSameParent) || mOsMarginDrawBlocked) {
            return;
        }
        Surface surface = getHolder().getSurface();
        if (parent == null || surface == null || !surface.isValid()) {
            return;
        }
        Canvas canvas;
        try {
            canvas = surface.lockHardwareCanvas();
        } catch (RuntimeException e) {
            Log.w(TAG, "OS composite: lockHardwareCanvas failed: " + e);
            mOsMarginRedrawPending = true;
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            if (marginBitmap != null) {
                canvas.save();
                // Maps output units to canvas pixels. For example, a 1080-pixel canvas over a
                // 540-unit output width scales by 2.
                canvas.scale(canvas.getWidth() / mOsOutputW, canvas.getHeight() / mOsOutputH);
                float coreLeft = mOsCoreX;
                float coreRight = coreLeft + mOsCoreW;
                if (mOsMarginTilePaint == null || mOsMarginTileBitmap != marginBitmap) {
                    mOsMarginTilePaint = new Paint();
                    mOsMarginTilePaint.setShader(new BitmapShader(marginBitmap,
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                    mOsMarginTileBitmap = marginBitmap;
                }
                Paint tilePaint = mOsMarginTilePaint;
                // With sizes unchanged and the core shifted sideways by more than half a unit
                // since the last draw, the current core rectangle is also filled with the tile.
                boolean coreMoved = mOsLastDrawnValid && drawnOnSameParent
                        && mOsLastDrawnOutputW == mOsOutputW
                        && mOsLastDrawnOutputH == mOsOutputH
                        && mOsLastDrawnCoreW == mOsCoreW
                        && mOsLastDrawnCoreH == mOsCoreH
                        && Math.abs(mOsLastDrawnCoreX - mOsCoreX) > 0.5f;
                if (hasMargins && coreMoved) {
                    canvas.drawRect(coreLeft, mOsCoreY, coreRight, mOsCoreY + mOsCoreH, tilePaint);
                }
                // Fade alpha from 0 to 1 becomes a black with alpha 0 to 255. For example, 0.5
                // gives 128.
                int fadeColor = Color.argb(Math.round(mOsFadeAlpha * 255.0f), 0, 0, 0);
                if (coreLeft > 0.5f) {
                    canvas.drawRect(0.0f, 0.0f, coreLeft, mOsOutputH, tilePaint);
                    if (mOsFadeLeft > 0.0f) {
                        Paint fadePaint = new Paint();
                        // The left fade runs from transparent at its outer edge to the fade color
                        // at the core edge. The right fade mirrors it.
                        fadePaint.setShader(new LinearGradient(coreLeft - mOsFadeLeft, 0.0f, coreLeft, 0.0f,
                                Color.TRANSPARENT, fadeColor, Shader.TileMode.CLAMP));
                        canvas.drawRect(coreLeft - mOsFadeLeft, 0.0f, coreLeft, mOsOutputH, fadePaint);
                    }
                }
                if (mOsOutputW - coreRight > 0.5f) {
                    canvas.drawRect(coreRight, 0.0f, mOsOutputW, mOsOutputH, tilePaint);
                    if (mOsFadeRight > 0.0f) {
                        Paint fadePaint = new Paint();
                        fadePaint.setShader(new LinearGradient(coreRight, 0.0f, coreRight + mOsFadeRight, 0.0f,
                                fadeColor, Color.TRANSPARENT, Shader.TileMode.CLAMP));
                        canvas.drawRect(coreRight, 0.0f, coreRight + mOsFadeRight, mOsOutputH, fadePaint);
                    }
                }
                canvas.restore();
            }
        } finally {
            try {
                // Unlocking in finally always returns the canvas. If posting fails, the snapshot
                // below is not updated and a redraw is requested.
                surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                Log.w(TAG, "OS composite: unlockCanvasAndPost failed: " + e);
                mOsMarginRedrawPending = true;
                return;
            }
        }
        // Records what was drawn so later calls can detect a moved core or a changed parent.
        mOsMarginDrawnParent = parent;
        mOsMarginRedrawPending = false;
        mOsLastDrawnValid = true;
        mOsLastDrawnCoreX = mOsCoreX;
        mOsLastDrawnCoreW = mOsCoreW;
        mOsLastDrawnCoreH = mOsCoreH;
        mOsLastDrawnOutputW = mOsOutputW;
        mOsLastDrawnOutputH = mOsOutputH;
    }

    // Called from native code with the current composite layout.
    private static void onOsCompositeLayout(float coreX, float coreY, float coreW, float coreH,
            float gameX, float gameY, float gameW, float gameH, float outputW, float outputH,
            int presentW, int presentH, float fadeLeft, float fadeRight, float fadeAlpha) {
        // Static because native code calls it. It applies to the current instance, stores the
        // layout under the lock, marks it valid, then updates the game layer and margins. It runs
        // on whichever thread native code calls from.
        Cocos2dxBgfxView view = sInstance;
        if (view == null || view.mDestroyed) {
            return;
        }
        synchronized (view.mOsCompositeLock) {
            view.mOsCoreX = coreX;
            view.mOsCoreY = coreY;
            view.mOsCoreW = coreW;
            view.mOsCoreH = coreH;
            view.mOsGameX = gameX;
            view.mOsGameY = gameY;
            view.mOsGameW = gameW;
            view.mOsGameH = gameH;
            view.mOsOutputW = outputW;
            view.mOsOutputH = outputH;
            view.mOsPresentW = presentW;
            view.mOsPresentH = presentH;
            view.mOsFadeLeft = fadeLeft;
            view.mOsFadeRight = fadeRight;
            view.mOsFadeAlpha = fadeAlpha;
            view.mOsLayoutValid = true;
            view.applyOsCompositeGeometryLocked();
            view.drawOsCompositeMarginsLocked();
        }
    }

    // Called from native code with the encoded side margin image; empty data clears it.
    private static void onOsCompositeMarginImage(byte[] imageBytes) {
        // A failed decode leaves the bitmap null, the same as clearing, and logs a warning. The
        // margins are redrawn with the new image right away.
        Bitmap bitmap;
        if (imageBytes != null && imageBytes.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap == null) {
                Log.w(TAG, "OS composite: side margin image decode failed (" + imageBytes.length + " bytes)");
            }
        } else {
            bitmap = null;
        }
        sMarginBitmap = bitmap;
        Cocos2dxBgfxView view = sInstance;
        if (view != null && !view.mDestroyed) {
            synchronized (view.mOsCompositeLock) {
                view.drawOsCompositeMarginsLocked();
            }
        }
    }


    /**
     * Returns whether native code accepted the surface. The render thread marks the surface ready
     * only on true.
     */
    private static native boolean nativeInitWithSurface(int view_rect_x, int view_rect_y, int view_rect_w, int view_rect_h, int surface_width, int surface_height, int fold_axis, Surface surface);

    private static native boolean nativeOnSurfaceRecreated(int view_rect_x, int view_rect_y, int view_rect_w, int view_rect_h, int surface_width, int surface_height, int fold_axis, Surface surface);

    /**
     * True when the render thread is exiting, false when only the surface is lost.
     */
    private static native void nativeOnSurfaceDestroyed(boolean exitRender);
    private static native void nativeCancelAllTouches();
    private static native boolean nativeRender();
    /**
     * Returns whether composite mode is active after the request. It is called with false to
     * switch it off.
     */
    private static native boolean nativeRequestOsComposite(boolean enable);

    /**
     * Every SurfaceControl use is in this class. Controls cross its boundary as Object and each
     * method casts them back.
     */
    @TargetApi(29)
    public static final class OsCompositeApi29 {
        /**
         * Layer value set on the game child under the parent control. Higher values are composited
         * above lower ones among siblings.
         */
        private static final int GAME_LAYER = 1000;

        private OsCompositeApi29() {
        }

        public static Object getParent(SurfaceView gameView) {
            SurfaceControl gameSurfaceControl = gameView.getSurfaceControl();
            return gameSurfaceControl != null && gameSurfaceControl.isValid()
                    ? gameSurfaceControl
                    : null;
        }

        /**
         * Builds an opaque RGBA child of the given buffer size and makes it visible. On any
         * exception a partly built control is released and null is returned. The transaction is
         * always closed.
         */
        public static Object create(Object parent, int bufferWidth, int bufferHeight) {
            SurfaceControl gameSurfaceControl = null;
            SurfaceControl.Transaction transaction = new SurfaceControl.Transaction();
            try {
                gameSurfaceControl = new SurfaceControl.Builder()
                        .setName("Cocos2dxBgfxGameSurface")
                        .setParent((SurfaceControl) parent)
                        .setBufferSize(bufferWidth, bufferHeight)
                        .setFormat(PixelFormat.RGBA_8888)
                        .setOpaque(true)
                        .build();
                transaction.setLayer(gameSurfaceControl, GAME_LAYER);
                transaction.setVisibility(gameSurfaceControl, true);
                transaction.apply();
            } catch (Exception e) {
                Log.w(TAG, "OS composite: SurfaceControl create failed: " + e);
                if (gameSurfaceControl != null) {
                    try {
                        release(gameSurfaceControl);
                    } catch (Exception releaseError) {
                        Log.w(TAG, "OS composite: SurfaceControl release failed: " + releaseError);
                    }
                }
                return null;
            } finally {
                transaction.close();
            }
            return gameSurfaceControl;
        }

        public static Surface createSurface(Object gameSurfaceControl) {
            return new Surface((SurfaceControl) gameSurfaceControl);
        }

        public static boolean isValid(Object gameSurfaceControl) {
            SurfaceControl control = (SurfaceControl) gameSurfaceControl;
            return control.isValid();
        }

        /**
         * Sets the buffer size and crop/placement in one transaction. Failure is only logged, so
         * the previous geometry stays.
         */
        public static void setGeometry(
                Object gameSurfaceControl,
                int bufferWidth,
                int bufferHeight,
                Rect source,
                Rect dest) {
            SurfaceControl control = (SurfaceControl) gameSurfaceControl;
            SurfaceControl.Transaction transaction = new SurfaceControl.Transaction();
            try {
                transaction.setBufferSize(control, bufferWidth, bufferHeight);
                transaction.setGeometry(control, source, dest, Surface.ROTATION_0);
                transaction.apply();
            } catch (RuntimeException e) {
                Log.w(TAG, "OS composite: setGeometry failed: " + e);
            } finally {
                transaction.close();
            }
        }

        /**
         * Detaches a still-valid control from its parent so it leaves the screen, then releases
         * the handle. The release runs in finally even when reparenting throws.
         */
        public static void release(Object gameSurfaceControl) {
            SurfaceControl gameControl = (SurfaceControl) gameSurfaceControl;
            SurfaceControl.Transaction transaction = new SurfaceControl.Transaction();
            try {
                if (gameControl.isValid()) {
                    transaction.reparent(gameControl, null);
                    transaction.apply();
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "OS composite: SurfaceControl reparent failed: " + e);
            } finally {
                transaction.close();
                gameControl.release();
            }
        }
    }



}
