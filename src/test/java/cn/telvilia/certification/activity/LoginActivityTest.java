/*
 * Tests the login screen. A signed-up user's saved name and password are prefilled; login goes to
 * the recorder, or to the result screen when the server holds status 3. A wrong password
 * re-enables the button with a toast, and the forgotten-password dialog dials the number on its
 * button. Accounts come from AppTest.signUp.
 */
package cn.telvilia.certification.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

	@Test
	public void savedUserLogsInAndOpensTheRecorder() {
		String name = signUp();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The fields come from the shared preferences that signUp stored.
		assertEquals(name, ((EditText) login.findViewById(R.id.etUserName)).getText().toString());
		assertEquals(PSSWD, ((EditText) login.findViewById(R.id.etPssWd)).getText().toString());
		login.findViewById(R.id.btnCertification).performClick();
		next(RecorderActivity.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void reviewedUserOpensTheResultScreen() {
		String name = signUp();
		// A reviewed status sends login to the result screen instead of the recorder, carrying
		// that status in its extra.
		server.setStatus(name, 3);
		Robolectric.buildActivity(LoginActivity.class).setup().get()
				.findViewById(R.id.btnCertification).performClick();
		ResultActivity result = next(ResultActivity.class);
		assertEquals(3, result.getIntent().getIntExtra("status", 0));
		// the name and password of the login are not sent on with the result's request
		assertEquals("[session_key]", server.lastParams("user/auth_result").toString());
	}

	@Test
	public void wrongPasswordEnablesTheButtonAgain() {
		signUp();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etPssWd)).setText("wrong1");
		Button button = (Button) login.findViewById(R.id.btnCertification);
		button.performClick();
		// The button is disabled while the request is out and re-enabled by the reply, so the wait
		// ends only after the answer has been handled.
		assertFalse(button.isEnabled());
		waitFor(() -> button.isEnabled());
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// A failed login starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordDialsTheServiceNumber() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tvForgetPssWd).performClick();
		Button call = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.callPhone);
		call.performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + call.getText(), dial.getData().toString());
	}
}
