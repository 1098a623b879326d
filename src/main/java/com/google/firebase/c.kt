/*
 * One class serves as many callback types for Firebase, Crashlytics, ad SDK and platform APIs. The
 * integer a chooses the behaviour inside apply, b, c, onApplyWindowInsets, onComplete and
 * onFailure. Any kind not listed in a branch falls to that method's else case. The callbacks with
 * no when block act the same for every kind, and most of them pass their argument straight to
 * another class. Apart from a, the class keeps no state.
 */
package com.google.firebase

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.internal.view.F
import com.five_corp.ad.j
import com.five_corp.ad.k_2
import com.google.android.datatransport.Transformer
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.ComponentRegistrarProcessor
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.Logger
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport
import com.google.firebase.crashlytics.internal.model.serialization.CrashlyticsReportJsonTransform
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.messaging.ProtoEncoderDoNotUse
import com.google.firebase.messaging.reporting.MessagingClientEventExtension
import com.google.firebase.platforminfo.LibraryVersionComponent
import com.google.firebase.remoteconfig.interop.FirebaseRemoteConfigInterop
import com.unity3d.ads.adplayer.FullScreenWebViewDisplay
import com.unity3d.services.ads.token.INativeTokenGeneratorListener
import com.unity3d.services.ads.token.InMemoryTokenStorage
import com.unity3d.services.core.webview.bridge.IInvocationCallbackInvoker
import com.unity3d.services.core.webview.bridge.Invocation
import com.unity3d.services.core.webview.bridge.SharedInstances

import java.nio.charset.Charset

import jp.co.oblato.monsterstrike.MonsterStrike

// The kind given at construction selects what each callback does.
class c(
    @JvmField val a: Int
) : LibraryVersionComponent.VersionExtractor,
    ComponentRegistrarProcessor,
    Deferred.DeferredHandler<Any?>,
    OnFailureListener,
    Transformer<Any?, Any?>,
    Continuation<Any?, Any?>,
    FirebaseAppLifecycleListener,
    ActivityResultCallback<Any?>,
    INativeTokenGeneratorListener,
    IInvocationCallbackInvoker,
    j,
    OnCompleteListener<Any?>,
    OnSuccessListener<Any?>,
    OnApplyWindowInsetsListener
{
    // The listener is not kept. Instances made this way always have kind 7, which reaches the else
    // branches, so b calls into remote config and apply uses the proto encoder.
    constructor(listener: CrashlyticsRemoteConfigListener) : this(7)

    private fun d(provider: Provider<*>) {
    }
    // Builds a new k_2 from the context and config on every call.
    override fun a(context: Context, config: FiveAdConfig): k_2 {
        return k_2(context, config)
    }
    // Kind 8 turns a CrashlyticsReport into JSON text and returns its UTF-8 bytes. Any other kind
    // casts the input to MessagingClientEventExtension and returns its encoded bytes, so an input
    // of another type throws ClassCastException.
    override fun apply(p: Any?): Any? {
        return when (a) {
            8->{
                val b = p as CrashlyticsReport
                CrashlyticsReportJsonTransform.a.b(b)
                    .toByteArray(Charset.forName("UTF-8"))
            }
            else->{
                ProtoEncoderDoNotUse.encode(p as MessagingClientEventExtension)
            }
        }
    }
    // Kind 5 does nothing. Every other kind takes the FirebaseRemoteConfigInterop from the
    // provider, calls its a, and then calls a(3) on the Crashlytics logger.
    override fun b(provider: Provider<Any?>) {
        when (a) {
            5->{
            }
            else->{
                (provider.get() as FirebaseRemoteConfigInterop).a()
                Logger.getLogger().a(3)
            }
        }
    }
    // Returns one platform value as a string for each kind. A null applicationInfo gives an empty
    // string, not null.
    override fun c(context: Context): String {
        when (a){
            0->{
                val applicationInfo: ApplicationInfo? = context.applicationInfo
                return if (applicationInfo != null)
                    applicationInfo.targetSdkVersion.toString()
                else
                    ""
            }
            1->{
                val applicationInfo: ApplicationInfo? = context.applicationInfo
                return if (applicationInfo != null)
                    applicationInfo.minSdkVersion.toString()
                else
                    ""
            }
            2->{
                val i = Build.VERSION.SDK_INT
                // The checks run in order and the first match wins, so a device with both
                // television and watch features gives tv. The embedded feature is queried only on
                // API 26 and above, and no match gives an empty string.
                return when {
                    context.packageManager.hasSystemFeature("android.hardware.type.television") -> "tv"
                    context.packageManager.hasSystemFeature("android.hardware.type.watch") -> "watch"
                    context.packageManager.hasSystemFeature("android.hardware.type.automotive") -> "auto"
                    i >= 26 && context.packageManager.hasSystemFeature("android.hardware.type.embedded") -> "embedded"
                    else -> ""
                } as String
            }
            else->{
                // A null installer name gives an empty string. Otherwise the name goes through
                // FirebaseCommonRegistrar.a before it is returned.
                val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
                return if (installerPackageName != null) {
                    FirebaseCommonRegistrar.a(installerPackageName)
                } else ""
            }
        }
    }
    override fun invokeCallback(invocation: Invocation) {
        SharedInstances.a(invocation)
    }
    override fun onActivityResult(result: Any?) {
        FullScreenWebViewDisplay.d(result as ActivityResult)
    }
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (a) {
            // Pads the view by the system bar insets on each side and returns the insets as they
            // came in, not consumed.
            21 -> {
                val statusBars: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(statusBars.left, statusBars.top, statusBars.right, statusBars.bottom)
                return insets
            }
            22 -> {
                return com.five_corp.ad.internal.fullscreen.c.a(view, insets)
            }
            else->{
                return F.a(view, insets)
            }

        }
    }
    // Kinds 18 and 17 send the finished task to separate MonsterStrike handlers. All other kinds
    // use handleTaskComplete.
    override fun onComplete(task: Task<Any?>) {
        when (a){
            18-> {
                MonsterStrike.handleTaskOutcome(task)
            }
            17-> {
                MonsterStrike.handleTaskResult(task)
            }
            else->{
                MonsterStrike.handleTaskComplete(task)
            }
        }
    }
    // Kind 6 logs the exception as a settings fetch error through the Crashlytics logger. Other
    // kinds pass it to MonsterStrike.
    override fun onFailure(e: Exception) {
        when(a){
            6-> {
                Logger.getLogger().b("Error fetching settings.", e)
            }
            else->{
                MonsterStrike.handleTaskFailure(e)
            }
        }
    }
    override fun onReady(token: String) {
        InMemoryTokenStorage.a(token)
    }
    // The result is cast to Intent, so a success value of any other type throws
    // ClassCastException.
    override fun onSuccess(result: Any?) {
        MonsterStrike.handleSuccessIntent(result as Intent)
    }
    // Returns the registrar's components as they are.
    override fun a(registrar: ComponentRegistrar) = registrar.getComponents()
    // Returns the constant 403 for every kind and never reads the task.
    override fun then(pTask: Task<Any?>): Any? {
        return 403
    }
}
