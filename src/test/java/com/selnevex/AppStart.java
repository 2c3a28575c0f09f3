package com.selnevex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.selnevex.ui.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): launches the app at SplashScreen with the app-server stand-in on
 * loopback, prints the screen that shows after the splash and saves a screenshot under target/.
 * Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity shown = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// 2300 ms is long enough for the splash's delayed start of the next screen to run.
		// startFromLauncher waits the same time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
		Intent next = shadowOf(shown).getNextStartedActivity();
		// If the splash started nothing, the splash itself is the screen that gets printed and
		// saved.
		if (next != null) {
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		}
		// Runs what the new screen posted while it was being set up, so the screenshot shows its
		// content.
		shadowOf(Looper.getMainLooper()).idle();
		View root = shown.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so this needs setup() to have laid the
		// window out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen shown: " + shown.getClass().getSimpleName() + " (app server " + com.selnevex.utils.Settings.API_URL
				+ ", screenshot target/start.png)");
	}
}
