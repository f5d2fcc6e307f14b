/*
 * Starts its own local API server instead of AppTest's and points the app at it. It then launches
 * the manifest's launcher activity and, for 10 seconds of real time, keeps running the main looper
 * and launching every activity the app starts. Finally it draws the last shown screen into
 * target/screen.png and stops the server. show is the single place where an intent becomes a
 * built, resumed activity.
 */
package cn.telvilia.certification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import cn.telvilia.certification.server.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README), not a test: starts the API stand-in on 127.0.0.1, points the
 * app at it, launches the launcher activity of AndroidManifest.xml with Robolectric as the host,
 * runs the main looper while the app goes its way, prints each activity as it is shown, and saves
 * the screen it ends on as target/screen.png. The host launches what the app starts; no one taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		ApiServer server = ApiServer.start(0);
		System.setProperty("certification.server", server.baseUrl());
		System.out.println("API stand-in on " + server.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		// The launcher activity is taken from the manifest through the package manager, so the run
		// starts wherever the app's launcher entry points.
		Activity shown = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Each pass advances the main looper by 100 ms so that delayed posts, such as timers,
		// fire; it also sleeps 50 ms of real time so that server replies can come in. Screens
		// launched earlier are not finished, and only the latest is kept.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				shown = show(next);
			}
		}
		// The decor view has a size only after setup, and drawing it gives real pixels only
		// because of the NATIVE graphics mode on the class.
		View screen = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A path relative to the working directory; FileOutputStream throws if no target folder
		// exists there.
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen saved to " + png.getAbsolutePath());
		server.stop();
	}

	private static Activity show(Intent intent) throws Exception {
		// asSubclass throws ClassCastException if the started component is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("shown: " + type.getSimpleName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
