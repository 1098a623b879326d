/*
 * Takes the package's launch intent from the package manager and builds SplashActivity with it,
 * then prints the launcher class and the splash's view tree. It then advances the main looper one
 * second and takes the intent the splash started. MonsterStrike is built with that intent, and the
 * game's class, its active flag and its view tree are printed. Nothing is asserted, so the run
 * fails only if a step throws.
 */
package jp.co.oblato.monsterstrike;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;


/**
 * Starts the program in its Robolectric host: the launcher activity opens as Android would open
 * it, the splash hands over to MonsterStrike, and what each screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		System.out.println("Launcher: " + launch.getComponent().getClassName());
		print(splash.getWindow().getDecorView(), "");

		ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		// Robolectric records the started intent without launching it, so it is passed to
		// buildActivity to open the game with the same extras.
		Activity game = Robolectric.buildActivity(MonsterStrike.class, next).setup().get();
		System.out.println("Opened: " + game.getClass().getName() + ", active=" + MonsterStrike._isActive);
		print(game.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Each line shows the view's simple class name and its width and height, plus the quoted
		// text for a TextView.
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : ""));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Each level of depth adds two spaces of indent.
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
