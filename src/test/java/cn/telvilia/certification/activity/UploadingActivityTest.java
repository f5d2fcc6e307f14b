/*
 * Runs UploadingActivity as RecordCompletedActivity starts it, with recorded files packaged into a
 * zip and sent to the fake server. The result screen it opens carries an "uploaded" code: 1 after
 * a successful upload, 2 when the server answers with an error, and 4 when no connection can be
 * made. Cancelling returns to the completed screen, and no result screen follows.
 */
package cn.telvilia.certification.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UploadingActivityTest extends AppTest {

	/** The upload screen as the completed screen opens it, with the recording zipped. */
	private UploadingActivity upload() throws Exception {
		RecordCompletedActivityTest.recordedFiles();
		// The valid flag "1" is sent with the package and read back from the server.
		SharedPreferencesHelper.saveValidToXML(app, "1");
		Robolectric.buildActivity(RecordCompletedActivity.class).setup().get()
				.findViewById(R.id.btnUpload).performClick();
		return next(UploadingActivity.class);
	}

	@Test
	public void zipReachesTheServerAndTheSuccessScreenOpens() throws Exception {
		String name = signUp();
		UploadingActivity uploading = upload();
		// The zip is read right after the upload starts, before any waiting, so the bytes compared
		// are the ones packaged for sending.
		byte[] zip = Files.readAllBytes(new File(PathHelper.getZipPath(app)).toPath());
		TextView progress = (TextView) uploading.findViewById(R.id.tvProgress);
		ImageView ad = (ImageView) uploading.findViewById(R.id.ivAd);
		// Progress reaching "100" and the ad image loading both come from background work, so one
		// condition waits for both.
		waitFor(() -> "100".equals(progress.getText().toString()) && ad.getDrawable() != null);
		assertEquals(1, server.status(name));
		assertEquals("1", server.uploadedValid(name));
		assertArrayEquals(zip, server.uploadedPackage(name));

		Intent done = nextStarted();
		assertEquals(UploadCompleteActivity.class.getName(), done.getComponent().getClassName());
		assertEquals(1, done.getIntExtra("uploaded", 0));
		// A successful upload deletes cert.zip from the base folder.
		assertFalse(new File(PathHelper.getBasePath(app) + "/cert.zip").exists());
	}

	@Test
	public void serverErrorOpensTheErrorScreenWithItsMessage() throws Exception {
		// No account is signed up and the session key is one the server does not know, so the
		// server answers with its error message.
		SharedPreferencesHelper.saveSessionKeyToXML(app, "ended");
		upload();
		Intent done = nextStarted();
		assertEquals(2, done.getIntExtra("uploaded", 0));
		assertEquals("请重新登录", done.getStringExtra("uploaded_err"));
	}

	@Test
	public void noConnectionOpensTheFailureScreenAtOnce() throws Exception {
		signUp();
		// Binding port 0 picks a free port, and closing it leaves nothing listening there, so any
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// This property points the app's requests at the closed port.
		System.setProperty("certification.server", "http://127.0.0.1:" + closed.getLocalPort());
		long start = System.currentTimeMillis();
		upload();
		assertEquals(4, nextStarted().getIntExtra("uploaded", 0));
		// The failure must be reported within 10 seconds of starting.
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void cancelStopsTheUploadAndGoesBack() throws Exception {
		signUp();
		UploadingActivity uploading = upload();
		uploading.findViewById(R.id.btnCancel).performClick();
		assertEquals(RecordCompletedActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(uploading.isFinishing());
		// Sleeping, then calling waitFor with a condition that holds at once, leaves time for
		// anything the cancelled upload would still post. A late result screen would then show up
		// below.
		Thread.sleep(2500);
		waitFor(() -> true);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
