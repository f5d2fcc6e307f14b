/*
 * Opens ResultActivity with a "status" extra and checks which fragment it shows and how its bottom
 * bar reacts. result builds a fully set-up activity on each call, so one test can compare several
 * statuses. Status 2 locks re-recording, while status 3 lets the user record again and leaves the
 * screen.
 */
package cn.telvilia.certification.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;
import cn.telvilia.certification.dialog.MoreMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ResultActivityTest extends AppTest {

	private ResultActivity result(int status) {
		// The status travels only in the intent extra, so every status needs a new activity.
		Intent intent = new Intent(app, ResultActivity.class).putExtra("status", status);
		return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
	}

	@Test
	public void eachStatusShowsItsFragment() {
		Class<?>[] fragments = { ExamingFragment.class, SuccessFragment.class, FailureFragment.class };
		// Statuses 1 to 3 index the fragments array from 0, so status 2 expects SuccessFragment.
		for (int status = 1; status <= 3; status++) {
			ResultActivity result = result(status);
			Object shown = result.getSupportFragmentManager().findFragmentById(R.id.fragment_root);
			assertEquals(fragments[status - 1], shown.getClass());
			assertTrue(((android.support.v4.app.Fragment) shown).getView().isShown());
		}
	}

	@Test
	public void reRecordingIsLockedOncePassed() {
		ImageButton center = (ImageButton) result(2).findViewById(R.id.ibCenter);
		assertFalse(center.isClickable());
		assertEquals(R.drawable.btn_enter_stop, shadowOf(center.getDrawable()).getCreatedFromResId());
		// performClick still runs any listener on an unclickable view, so the null check shows the
		// handler itself starts nothing.
		center.performClick();
		assertNull(shadowOf(app).getNextStartedActivity());

		ResultActivity failed = result(3);
		failed.findViewById(R.id.ibCenter).performClick();
		assertEquals(RecorderActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Going to the recorder also finishes the result screen.
		assertTrue(failed.isFinishing());
	}

	@Test
	public void archiveGetsTheStatusAndMoreOpensTheMenu() {
		ResultActivity result = result(2);
		result.findViewById(R.id.ibData).performClick();
		Intent archive = nextStarted();
		assertEquals(CertArchiveActivity.class.getName(), archive.getComponent().getClassName());
		// The archive screen receives the same status the result screen was opened with.
		assertEquals(2, archive.getIntExtra("status", 0));
		result.findViewById(R.id.ibMore).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof MoreMenu);
	}
}
