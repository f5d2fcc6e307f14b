/*
 * Opens the MoreMenu dialog from the More button of a ResultActivity and checks each of its
 * entries. The setup builds the screen without a status extra and keeps the menu as the latest
 * dialog, which tests reopen with show after it closes. The disclaimer opens read-only and help
 * starts the guide. Exit asks for confirmation and ends the app, cancel just closes, and returning
 * to login finishes the screen beneath.
 */
package cn.telvilia.certification.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;
import cn.telvilia.certification.activity.HelperActivity;
import cn.telvilia.certification.activity.LoginActivity;
import cn.telvilia.certification.activity.ResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MoreMenuTest extends AppTest {
	private ResultActivity screen;
	private Dialog menu;

	@Before
	public void openMenu() {
		screen = Robolectric.buildActivity(ResultActivity.class).setup().get();
		screen.findViewById(R.id.ibMore).performClick();
		menu = ShadowDialog.getLatestDialog();
	}

	@Test
	public void disclaimerIsReadOnlyAndHelpOpensTheGuide() {
		menu.findViewById(R.id.btnDisclaimer).performClick();
		Dialog disclaimer = ShadowDialog.getLatestDialog();
		// Opened from the menu, the disclaimer has no agree button and its back label reads "返回",
		// unlike the one on the registration form.
		assertNull(disclaimer.findViewById(R.id.btnAgree));
		assertEquals("返回", ((TextView) disclaimer.findViewById(R.id.back_tv)).getText().toString());
		disclaimer.findViewById(R.id.tvReturnToLogin).performClick();
		// Returning from the disclaimer closes the menu as well.
		assertFalse(disclaimer.isShowing());
		assertFalse(menu.isShowing());

		// show reopens the same dialog instance, so the views found before still belong to it.
		menu.show();
		menu.findViewById(R.id.btnHelp).performClick();
		assertEquals(HelperActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void exitAsksFirstAndCancelCloses() {
		menu.findViewById(R.id.btnCancel).performClick();
		assertFalse(menu.isShowing());
		menu.show();
		menu.findViewById(R.id.btnExit).performClick();
		assertThrows(AppExit.class, () -> {
			// The confirmation's positive button ends the app, which appears as AppExit once the
			// main looper runs.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertTrue(screen.isFinishing());
	}

	@Test
	public void returnToLoginClosesTheScreen() {
		menu.findViewById(R.id.btnReturnLogin).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Leaving for login also finishes the screen that opened the menu.
		assertTrue(screen.isFinishing());
	}
}
