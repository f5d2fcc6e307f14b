/*
 * Tests the screen shown after recording. Each test begins from recordedFiles, which writes the
 * video and three frames and stores their MD5s as the recorder would. Upload zips the four files
 * and opens the upload screen. A frame changed after recording leads to the re-record dialog, and
 * an archive that cannot be written is reported without uploading. The play, data, more and center
 * buttons are checked as well. ExitTest reuses recordedFiles to leave files in .tmp.
 */
package cn.telvilia.certification.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.VideoView;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;
import cn.telvilia.certification.dialog.MoreMenu;
import cn.telvilia.certification.tools.DigestHelper;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RecordCompletedActivityTest extends AppTest {
	private RecordCompletedActivity completed;

	@Before
	public void recorded() throws Exception {
		recordedFiles();
		completed = Robolectric.buildActivity(RecordCompletedActivity.class).setup().get();
	}

	/** The video and frames as the recorder leaves them, with their MD5s. */
	public static void recordedFiles() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String folder = PathHelper.getTmpPath(app);
		// Order matters: the MD5s are saved as video followed by IMG1 to IMG3, the same order in
		// which getMD5FromXML returns them.
		String[] names = { "VIDEO.mp4", "IMG1.jpg", "IMG2.jpg", "IMG3.jpg" };
		String[] md5 = new String[4];
		for (int i = 0; i < 4; i++) {
			FileOutputStream out = new FileOutputStream(folder + "/" + names[i]);
			out.write(("recorded " + names[i]).getBytes());
			out.close();
			md5[i] = DigestHelper.check(folder + "/" + names[i]);
		}
		SharedPreferencesHelper.saveMD5ToXML(app, md5[0], md5[1], md5[2], md5[3]);
	}

	@Test
	public void uploadZipsTheRecordingAndOpensTheUploadScreen() throws Exception {
		completed.findViewById(R.id.btnUpload).performClick();
		assertEquals(UploadingActivity.class.getName(), nextStarted().getComponent().getClassName());
		List<String> entries = new ArrayList<String>();
		ZipInputStream zip = new ZipInputStream(new FileInputStream(PathHelper.getZipPath(app)));
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			entries.add(e.getName());
		}
		zip.close();
		// Zip entries are sorted because the order they were written in is not part of what is
		// checked.
		entries.sort(null);
		assertEquals("[IMG1.jpg, IMG2.jpg, IMG3.jpg, VIDEO.mp4]", entries.toString());
	}

	@Test
	public void aChangedFileGivesTheReRecordDialog() throws Exception {
		// Opening in append mode and adding one byte changes the frame's MD5 so that it no longer
		// matches the saved one.
		FileOutputStream out = new FileOutputStream(PathHelper.getImagePath(app) + "/IMG2.jpg", true);
		out.write(1);
		out.close();
		completed.findViewById(R.id.btnUpload).performClick();
		// the waiting dialog goes when the check's answer comes
		Dialog progress = ReflectionHelpers.getField(completed, "progress");
		waitFor(() -> !progress.isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("认证错误", shadowOf(dialog).getTitle().toString());
		// Nothing starts until the dialog's positive button is pressed, which goes back to the
		// recorder.
		assertNull(shadowOf(app).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(RecorderActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void anArchiveThatCannotBeWrittenIsNotUploaded() {
		File zip = new File(PathHelper.getZipPath(app));
		// A directory at the zip's path cannot be opened for writing, so packing fails.
		zip.delete();
		zip.mkdir();
		completed.findViewById(R.id.btnUpload).performClick();
		Dialog progress = ReflectionHelpers.getField(completed, "progress");
		waitFor(() -> !progress.isShowing());
		assertEquals("视频打包失败，请重新录制", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void playsTheVideoAndOpensTheOtherScreens() {
		completed.findViewById(R.id.ibPlay).performClick();
		VideoView video = (VideoView) completed.findViewById(R.id.vvVideo);
		// Playing sets the VideoView to the recorded video and hides the preview image.
		assertEquals(PathHelper.getVideoPath(app), shadowOf(video).getVideoPath());
		assertEquals(View.INVISIBLE, completed.findViewById(R.id.ivPreview).getVisibility());

		completed.findViewById(R.id.ibData).performClick();
		assertEquals(CertArchiveActivity.class.getName(), nextStarted().getComponent().getClassName());
		completed.findViewById(R.id.ibMore).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof MoreMenu);
		completed.findViewById(R.id.ibCenter).performClick();
		assertEquals(RecorderActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The center button goes back to the recorder and finishes this screen, while the data and
		// more buttons leave it open.
		assertTrue(completed.isFinishing());
	}
}
