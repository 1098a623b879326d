/*
 * Static one-line wrappers, each forwarding its arguments to a single Android platform call:
 * shortcut builder setters, a window flag, WindowInsets.Builder creation and inset setters, and
 * CoordinatorLayout's attribute-data saving. The class keeps no state, so calls can come in any
 * order; each method only mutates or creates the object it is handed.
 */
package androidx.activity;

import android.app.Person;
import android.content.Context;
import android.content.LocusId;
import android.content.pm.ShortcutInfo;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowInsets;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class i_2 {
    /**
     * Always passes false, so a shortcut built through this helper is never marked long-lived.
     */
    public static void j(ShortcutInfo.Builder builder) {
        builder.setLongLived(false);
    }

    public static void m(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static WindowInsets.Builder e() {
        return new WindowInsets.Builder();
    }

    /**
     * Starts from the given insets' values instead of the empty builder that e() returns, so only
     * the setters called afterwards change anything.
     */
    public static WindowInsets.Builder f(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static void k(ShortcutInfo.Builder builder, LocusId locusId) {
        builder.setLocusId(locusId);
    }

    public static void l(ShortcutInfo.Builder builder, Person[] persons) {
        builder.setPersons(persons);
    }

    public static void C(WindowInsets.Builder builder, Insets insets) {
        builder.setMandatorySystemGestureInsets(insets);
    }

    public static void o(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    /**
     * Fixes defStyleAttr at 0 and supplies the CoordinatorLayout widget style as the default style
     * resource; q() is the counterpart that takes the caller's defStyleAttr and uses defStyleRes
     * 0.
     */
    public static void p(CoordinatorLayout coordinatorLayout, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray) {
        coordinatorLayout.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, 0,
                jp.co.oblato.monsterstrikeTW.ThirdPayment.R.style.Widget_Support_CoordinatorLayout);
    }

    public static void q(CoordinatorLayout coordinatorLayout, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr) {
        coordinatorLayout.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, defStyleAttr, 0);
    }

    public static void v(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void z(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemGestureInsets(insets);
    }

    public static void D(WindowInsets.Builder builder, Insets insets) {
        builder.setTappableElementInsets(insets);
    }
}
