/*
 * Runs the Session test through JUnitCore from a plain main method, so the app can be started
 * under Robolectric without a test runner. The test builds LauncherActivity and takes the activity
 * it starts. It then keeps idling the main looper for about three seconds, prints every visible
 * non-empty TextView, and draws the window into a PNG. Failures are printed with their traces and
 * give exit code 1.
 */
package cn.com.fentara.android.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.fentara.android.browser.module.launcher.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user does, with Robolectric as its Android host: LauncherActivity, then the
 * main screen it opens. Prints what the main screen shows and writes target/main-screen.png.
 * Start the stand-in server first: java stubs/server/StandInServer.java
 */
public class AppMain {

	public static void main(String[] args) {
		// Set before JUnitCore runs, so it is already in place when Robolectric sets up its
		// environment.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Session {

		@Test
		public void start() throws Exception {
			LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
			// startNext waits until the launcher has started another activity, then builds that
			// activity through setup.
			Activity main = AppTestCase.startNext(launcher);
			// let the first tab load what it shows
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end) {
				AppTestCase.waitFor("the main screen", () -> true);
				Thread.sleep(100);
			}
			View root = main.getWindow().getDecorView();
			System.out.println("The main screen (" + main.getClass().getSimpleName() + ") shows:");
			print(root, "  ");
			// A view that has not been laid out has zero size, which createBitmap rejects, so each
			// side is at least 1 pixel.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/main-screen.png");
			// The relative path resolves against the working directory, and the target folder must
			// already exist for the stream to open.
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture of the screen: " + png.getAbsolutePath());
		}

		private static void print(View view, String indent) {
			// Both GONE and INVISIBLE skip the view and its whole subtree.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			// Buttons and EditTexts are TextViews, so their text is printed too. The indent stays
			// the same at every depth.
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				System.out.println(indent + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					print(group.getChildAt(i), indent);
				}
			}
		}
	}
}
