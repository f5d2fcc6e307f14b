/*
 * Presses back on live activities by calling onKeyDown directly.
 */
package cn.telvilia.certification.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Pressing back twice within two seconds leaves the app. */
public class ExitTest extends AppTest {

	private static void back(Activity activity) {
		// Bypasses key dispatch and calls the activity's handler directly.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backTwiceDeletesTheFilesEndsTheSessionAndClosesEverything() throws Exception {
		// The sign-up gives a live session, and recordedFiles puts files in .tmp, so the exit can
		// be seen ending both.
		signUp();
		String key = SharedPreferencesHelper.getSessionKeyFromXML(app);
		RecordCompletedActivityTest.recordedFiles();
		// A result screen sits below the login screen, to show that the exit finishes every open
		// activity and not only the one pressed.
		Activity below = Robolectric.buildActivity(ResultActivity.class).setup().get();
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		back(login);
		assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
		// The second press reaches System.exit through CertificationActivityManager, which the
		// AppTest security manager turns into AppExit.
		assertThrows(AppExit.class, () -> back(login));
		assertTrue(below.isFinishing());
		assertTrue(login.isFinishing());
		assertFalse(new File(PathHelper.getBasePath(app) + "/.tmp").exists());
		// The server learns of the session's end asynchronously, so this is waited for rather than
		// asserted at once.
		waitFor(() -> !server.hasSession(key));
	}

	@Test
	public void aSecondPressAfterTwoSecondsOnlyWarnsAgain() {
		Activity result = Robolectric.buildActivity(ResultActivity.class).setup().get();
		back(result);
		// Advancing the looper clock two seconds puts the second press outside the window, so it
		// only warns again; resetting toasts first makes the assertion see a new toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ShadowToast.reset();
		back(result);
		assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
		assertThrows(AppExit.class, () -> back(result));
	}
}
