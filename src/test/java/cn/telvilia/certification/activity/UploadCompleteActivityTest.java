/*
 * Checks UploadCompleteActivity, which reads "uploaded" and "uploaded_err" from its intent and
 * shows the outcome of an upload. Code 1 is success, 2 a server error with its message, and 4 a
 * failed upload. The last two open a dialog whose positive button returns to
 * RecordCompletedActivity. "Next user" and "exit" both end the session on the server; exit also
 * deletes the recording and the zip and ends the app. The bottom bar links to the archive, the
 * menu and the recorder.
 */
package cn.telvilia.certification.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;
import cn.telvilia.certification.dialog.MoreMenu;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class UploadCompleteActivityTest extends AppTest {

	private UploadCompleteActivity outcome(int uploaded, String err) {
		// err is null for the success and failure cases used here.
		Intent intent = new Intent(app, UploadCompleteActivity.class).putExtra("uploaded", uploaded)
				.putExtra("uploaded_err", err);
		return Robolectric.buildActivity(UploadCompleteActivity.class, intent).setup().get();
	}

	private static String text(UploadCompleteActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void successShowsThePasswordOnlyAfterRegistration() {
		String name = signUp();
		UploadCompleteActivity done = outcome(1, null);
		assertEquals("上传成功！", text(done, R.id.tvNotice));
		// The user name comes from the preferences written by signUp.
		assertEquals(name, text(done, R.id.tvUserName));
		// Without isFromReg, both the password and its label stay empty.
		assertEquals("", text(done, R.id.tvPssWd));
		assertEquals("", text(done, R.id.tvYourPssWd));

		((App) app).setFromReg(true);
		done = outcome(1, null);
		assertEquals(PSSWD, text(done, R.id.tvPssWd));
	}

	@Test
	public void errorAndFailureOfferToUploadAgain() {
		UploadCompleteActivity done = outcome(2, "视频不清晰");
		assertEquals("上传错误！", text(done, R.id.tvNotice));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the start of the dialog message is fixed; it begins with the server's error text.
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("视频不清晰"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(RecordCompletedActivity.class.getName(), nextStarted().getComponent().getClassName());

		done = outcome(4, null);
		assertTrue(text(done, R.id.tvNotice).startsWith("上传失败！"));
		// Failure code 4 gets its own dialog title as well as its notice.
		assertEquals("上传失败", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void nextUserEndsTheSessionAndOpensRegistration() {
		signUp();
		// The key is read before the click so it can still be checked against the server once the
		// session has ended.
		String key = SharedPreferencesHelper.getSessionKeyFromXML(app);
		outcome(1, null).findViewById(R.id.btnNext).performClick();
		assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The session ends asynchronously, so it is polled rather than asserted at once.
		waitFor(() -> !server.hasSession(key));
	}

	@Test
	public void exitEndsTheSessionDeletesTheFilesAndCloses() throws Exception {
		signUp();
		String key = SharedPreferencesHelper.getSessionKeyFromXML(app);
		RecordCompletedActivityTest.recordedFiles();
		// The path is taken before the screen opens, since exit removes the zip found there.
		String zip = PathHelper.getZipPath(app);
		UploadCompleteActivity done = outcome(1, null);
		done.findViewById(R.id.btnExit).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming exit ends in AppExit once the main looper runs the queued work, so both steps
		// sit inside assertThrows.
		assertThrows(AppExit.class, () -> {
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		});
		assertTrue(done.isFinishing());
		assertFalse(new File(PathHelper.getBasePath(app) + "/.tmp").exists());
		assertFalse(new File(zip).exists());
		waitFor(() -> !server.hasSession(key));
	}

	@Test
	public void bottomBarOpensArchiveMenuAndRecorder() {
		UploadCompleteActivity done = outcome(1, null);
		done.findViewById(R.id.ibData).performClick();
		assertEquals(CertArchiveActivity.class.getName(), nextStarted().getComponent().getClassName());
		done.findViewById(R.id.ibMore).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof MoreMenu);
		// With status 1 the center button is not locked; it opens the recorder and finishes this
		// screen.
		done.findViewById(R.id.ibCenter).performClick();
		assertEquals(RecorderActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(done.isFinishing());
	}
}
