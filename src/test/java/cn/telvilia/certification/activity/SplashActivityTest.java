/*
 * Runs SplashActivity through its two launch paths. On a first run it starts HelperActivity for a
 * result. Only after that result returns does it show the welcome image and fetch the address
 * data, config and splash image in the background, then open registration after three seconds of
 * main-looper time. On a later run it moves a downloaded newaddr.db into addr.db during creation
 * and then opens login.
 */
package cn.telvilia.certification.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;
import cn.telvilia.certification.entity.Addr;
import cn.telvilia.certification.tools.JsonHelper;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

import java.time.Duration;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashActivityTest extends AppTest {

	@Test
	public void firstRunShowsGuideThenWelcomeFetchesAndOpensRegister() throws Exception {
		// Sets the version the fake server reports before the splash screen asks for it.
		server.setVersion("2.0");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

		Intent guide = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(HelperActivity.class.getName(), guide.getComponent().getClassName());
		// Handing back the guide's result with code 1 lets the splash carry on.
		shadowOf(splash).receiveResult(guide, 1, null);

		BitmapDrawable welcome = (BitmapDrawable) splash.findViewById(R.id.ad_back_ground).getBackground();
		assertEquals(480, welcome.getBitmap().getWidth());
		// These results arrive from background work in any order. One condition therefore waits
		// for the stored address version, an alert dialog, the recording setting and the stored
		// splash version together.
		waitFor(() -> SharedPreferencesHelper.getDbVersionFromXML(app).equals(version())
				&& ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getSharedPreferences("DataXML", Context.MODE_PRIVATE).contains("recording")
				&& SharedPreferencesHelper.getAdVersionFromXML(app).equals(splashVersion()));
		assertTrue(app.getDatabasePath("newaddr.db").exists());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Advancing the main looper by three seconds releases the delayed move to the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		next(RegisterActivity.class);
	}

	@Test
	public void laterStartTakesTheDownloadedAddressesAndOpensLogin() throws Exception {
		signUp();
		// The return value is ignored. The call is what makes the following launch take the
		// later-start path, as the LoginActivity destination shows.
		SharedPreferencesHelper.isFirstTimeUse(app);
		PathHelper.copyAddrDB(app);
		// getAddr writes the parsed tree to newaddr.db: province 31, city 01 and county 04, so the
		// county's parent is "3101".
		new JsonHelper().getAddr("{\"flag\":\"success\",\"version\":\"" + version() + "\",\"data\":"
				+ "[{\"C\":\"31\",\"N\":\"上海市\",\"S\":[{\"C\":\"01\",\"N\":\"市辖区\",\"S\":"
				+ "[{\"C\":\"04\",\"N\":\"徐汇区\"}]}]}]}", app);

		Robolectric.buildActivity(SplashActivity.class).setup();
		// Creation replaced addr.db with the downloaded data and removed newaddr.db, so only the
		// single downloaded province remains.
		assertFalse(app.getDatabasePath("newaddr.db").exists());
		List<Addr> provinces = FinalDb.create(app, "addr.db").findAllByWhere(Addr.class, "level=1");
		assertEquals(1, provinces.size());
		assertEquals("上海市", provinces.get(0).getName());
		assertEquals("徐汇区", FinalDb.create(app, "addr.db").findAllByWhere(Addr.class, "parent=\"3101\"").get(0).getName());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		next(LoginActivity.class);
		waitFor(() -> SharedPreferencesHelper.getAdVersionFromXML(app).equals(splashVersion()));
	}

	/**
	 * Wraps the fake server's checked exception in AssertionError so the call fits inside waitFor
	 * conditions and fails the test directly.
	 */
	private static String version() {
		try {
			return server.addressVersion();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String splashVersion() {
		try {
			return server.splashVersion();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
