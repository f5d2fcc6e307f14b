package cn.telvilia.certification.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;
import cn.telvilia.certification.tools.DigestHelper;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public class RecorderActivityTest extends AppTest {

	@Before
	public void fetchConfig() {
		HttpHelper.getInstance().requestConfig(app);
		waitFor(() -> app.getSharedPreferences("DataXML", Context.MODE_PRIVATE).contains("recording"));
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
	}

	@Test
	public void faceThenStartRecordsSavesThreeFramesAndOpensTheCompletedScreen() throws Exception {
		RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		Button start = (Button) recorder.findViewById(R.id.btnStart);
		assertEquals(View.GONE, start.getVisibility());
		createSurfaces(recorder);
		assertEquals("1", SharedPreferencesHelper.getVallidFromXML(app));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("对准面部", start.getText().toString());
		assertFalse(start.isEnabled());
		// the device's face detector accepts one centred face, and the camera focuses
		recorder.new FaceTask(recorder, recorder.drawFace, new Intent()).onPostExecute(1);
		shadowOf(camera(recorder)).invokeAutoFocusCallback(true, camera(recorder));
		assertEquals("开始录制", start.getText().toString());
		assertTrue(start.isEnabled());

		// the device's recorder writes a 2 s video with its frames
		String video = PathHelper.getVideoPath(app);
		new FileOutputStream(video).write("video bytes".getBytes());
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		for (String percent : new String[] { "1", "3", "6" }) {
			long time = (long) (2000L * 1000 * (Float.parseFloat(percent) / 10));
			ShadowMediaMetadataRetriever.addFrame(video, time, Bitmap.createBitmap(80, 48, Bitmap.Config.ARGB_8888));
		}
		start.performClick();
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.btnRestart).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SoundPool sound = ReflectionHelpers.getField(recorder, "soundPool");
		assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.question1));

		next(RecordCompletedActivity.class);
		String[] md5 = SharedPreferencesHelper.getMD5FromXML(app);
		assertEquals(DigestHelper.check(video), md5[0]);
		for (int i = 1; i <= 3; i++) {
			File image = new File(PathHelper.getImagePath(app), "IMG" + i + ".jpg");
			assertTrue(image.length() > 0);
			assertEquals(DigestHelper.check(image.getPath()), md5[i]);
		}
		recorder.surfaceDestroyed(((SurfaceView) recorder.findViewById(R.id.surfaceView)).getHolder());
	}

	@Test
	public void restartStopsTheRecordingAndSearchesTheFaceAgain() {
		RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		createSurfaces(recorder);
		recorder.setStatus(RecorderActivity.PREPARED);
		recorder.findViewById(R.id.btnStart).performClick();
		recorder.findViewById(R.id.btnRestart).performClick();
		Button start = (Button) recorder.findViewById(R.id.btnStart);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals("对准面部", start.getText().toString());
		assertEquals(View.INVISIBLE, recorder.findViewById(R.id.btnRestart).getVisibility());
		assertTrue(shadowOf(camera(recorder)).isPreviewing());
		recorder.surfaceDestroyed(((SurfaceView) recorder.findViewById(R.id.surfaceView)).getHolder());
	}

	@Test
	public void returnGoesBackTheWayItCame() {
		Robolectric.buildActivity(RegisterActivity.class).setup();
		Robolectric.buildActivity(RecorderActivity.class).setup().get()
				.findViewById(R.id.tvReturnToLogin).performClick();
		next(LoginActivity.class);

		String name = signUp();
		server.setStatus(name, 3);
		Robolectric.buildActivity(ResultActivity.class).setup();
		RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		recorder.findViewById(R.id.tvReturnToLogin).performClick();
		assertEquals(3, next(ResultActivity.class).getIntent().getIntExtra("status", 0));
		assertTrue(recorder.isFinishing());
	}

	private static Camera camera(RecorderActivity recorder) {
		return ReflectionHelpers.getField(recorder, "mCamera");
	}

	/** The device creates the camera preview and the overlay, 800x480 in landscape. */
	private static void createSurfaces(RecorderActivity recorder) {
		SurfaceView preview = (SurfaceView) recorder.findViewById(R.id.surfaceView);
		recorder.surfaceCreated(preview.getHolder());
		recorder.drawFace.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, 800, 480);
			}
		});
	}
}
