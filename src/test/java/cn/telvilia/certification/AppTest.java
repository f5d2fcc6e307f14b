/*
 * Each test runs with its own exit trap installed. It also gets the shared local API server, reset
 * to the same config and version, and the app is pointed at that server. Tests drive the app
 * through waitFor, which runs the main looper until a condition holds. nextStarted and next build
 * on waitFor to take started activities, and signUp builds on it to create an account with a
 * stored session. stopAdThread runs after every test so that background work cannot spill into the
 * next one.
 */
package cn.telvilia.certification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.telvilia.certification.entity.User;
import cn.telvilia.certification.entity.UserInfo;
import cn.telvilia.certification.server.ApiServer;
import cn.telvilia.certification.tools.CertificationActivityManager;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

import java.security.Permission;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the API stand-in on 127.0.0.1 with the app pointed at it, the main
 * looper run while replies come in, and started activities launched as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** A valid ID number of 北京市朝阳区 (110105). */
	protected static final String ID_NO = "110105199003071239";
	/**
	 * The password given to every sign-up and saved for login, which LoginActivityTest expects to
	 * find prefilled.
	 */
	protected static final String PSSWD = "abc123";
	/**
	 * Static, so it is started on first use and kept for every later test in the JVM; accounts
	 * created by earlier tests stay on it.
	 */
	protected static ApiServer server;
	/**
	 * Appended to every generated name, so two sign-ups that land in the same nanoTime bucket
	 * still get different names.
	 */
	private static int users;

	/** Thrown where the app calls System.exit, so that the test JVM lives on. */
	public static class AppExit extends SecurityException {
	}

	/** Set before each test: tests of another sandbox set theirs, with their own AppExit. */
	@Before
	public void catchAppExit() {
		// Allows every permission check and intercepts only exit.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// Throws only when CertificationActivityManager is on the stack, so exits from any
				// other caller, the test runner's own included, go ahead normally.
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getClassName().equals(CertificationActivityManager.class.getName())) {
						throw new AppExit();
					}
				}
			}
		});
	}

	protected Application app;

	@Before
	public void pointAppAtServer() throws Exception {
		if (server == null) {
			server = ApiServer.start(0);
		}
		// Reset on every test so that values one test sets on the shared server do not carry into
		// the next.
		server.setConfig(1, 1, 1, 1);
		server.setVersion("1.0");
		System.setProperty("certification.server", server.baseUrl());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopAdThread() {
		// Runs after every test so that a thread started by one test does not keep working during
		// the next.
		HttpHelper.getInstance().stopAdThread();
	}

	/** Runs the main looper until done holds, while replies arrive on other threads. */
	protected static void waitFor(BooleanSupplier done) {
		// A 30 second limit; fail throws an AssertionError, which also ends the loop.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idles the looper before checking, so that a reply already posted from a network
			// thread is handled first; the 20 ms sleep below lets further replies arrive.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app started, waited for. */
	protected Intent nextStarted() {
		// Uses a one-element array because the lambda cannot assign a local.
		// getNextStartedActivity removes the intent from the queue, so each call returns the next
		// one.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the app to start an activity of the given class and launches it. */
	protected <T extends Activity> T next(Class<T> type) {
		// setup below runs the activity through create, start and resume with the app's own
		// intent, as a launch on the device would.
		Intent intent = nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Registers a new account through the app's HttpHelper and keeps its session as the app does. */
	protected String signUp() {
		// e.g. a nanoTime ending in 12345678 with users at 0 gives "user123456780".
		final String name = "user" + System.nanoTime() % 100000000 + (users++);
		final String[] key = new String[1];
		// requestReg replies through this main-looper handler with the session key in msg.obj; if
		// the reply carries no key, the wait below times out.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				key[0] = (String) msg.obj;
			}
		};
		HttpHelper.getInstance().requestReg(handler, new User(name, PSSWD),
				new UserInfo("张三", ID_NO, "13800138000", "北京", "测试单位", "110105"), app);
		waitFor(() -> key[0] != null);
		assertNotNull(key[0]);
		// Stores the session and credentials as the app does after registration, so later screens
		// find the user logged in and the login fields prefilled.
		SharedPreferencesHelper.saveSessionKeyToXML(app, key[0]);
		SharedPreferencesHelper.saveToXML(app, name, PSSWD);
		return name;
	}
}
