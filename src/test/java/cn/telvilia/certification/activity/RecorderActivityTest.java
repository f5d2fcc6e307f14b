/*
 * Tests the recorder screen with the camera, face detector and media recorder played by
 * Robolectric shadows. Each test fetches the config and registers a camera first. createSurfaces
 * hands the screen its preview and overlay surfaces, and started skips face search to press start
 * at once. The tests cover a full recording leading to the completed screen, restart, a recorder
 * that cannot start or stop, the grey masks, and where return leads. Tests end by destroying the
 * preview surface, as leaving the screen would on a device.
 */
package cn.telvilia.certification.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import cn.telvilia.certification.AppTest;
import cn.telvilia.certification.R;
import cn.telvilia.certification.tools.CertificationActivityManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public class RecorderActivityTest extends AppTest {

	@Before
	public void fetchConfig() {
		// The recorder reads its settings from the fetched config, so the wait is for the
		// recording key in DataXML; camera 0 is registered so the screen can open a camera.
		HttpHelper.getInstance().requestConfig(app);
		waitFor(() -> app.getSharedPreferences("DataXML", Context.MODE_PRIVATE).contains("recording"));
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
	}

	@Test
	public void faceThenStartRecordsSavesThreeFramesAndOpensTheCompletedScreen() throws Exception {
		RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		Button start = (Button) recorder.findViewById(R.id.btnStart);
		// The start button stays hidden until the surfaces exist.
		assertEquals(View.GONE, start.getVisibility());
		createSurfaces(recorder);
		assertEquals("1", SharedPreferencesHelper.getValidFromXML(app));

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
		// The recorder's output is written before start, because the shadow recorder writes no
		// file of its own.
		new FileOutputStream(video).write("video bytes".getBytes());
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		for (String percent : new String[] { "1", "3", "6" }) {
			// Frames are keyed in microseconds at 10%, 30% and 60% of the 2000 ms duration: 2000 ×
			// 1000 × 0.1 = 200000, then 600000 and 1200000. The frames are found only if the
			// recorder asks for exactly these times.
			long time = (long) (2000L * 1000 * (Float.parseFloat(percent) / 10));
			ShadowMediaMetadataRetriever.addFrame(video, time, Bitmap.createBitmap(80, 48, Bitmap.Config.ARGB_8888));
		}
		start.performClick();
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.btnRestart).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SoundPool sound = ReflectionHelpers.getField(recorder, "soundPool");
		// One second after start the first question's sound has been played.
		assertTrue(shadowOf(sound).wasResourcePlayed(R.raw.question1));
		// the countdown of the 1 s recording ends on the scan thread, and the screen goes on only
		// from the main thread
		Thread.sleep(3000);
		assertNull(shadowOf(app).getNextStartedActivity());

		next(RecordCompletedActivity.class);
		String[] md5 = SharedPreferencesHelper.getMD5FromXML(app);
		// The stored MD5s must match the files as they lie on disk, video first and then IMG1 to
		// IMG3.
		assertEquals(DigestHelper.check(video), md5[0]);
		for (int i = 1; i <= 3; i++) {
			File image = new File(PathHelper.getImagePath(app), "IMG" + i + ".jpg");
			assertTrue(image.length() > 0);
			assertEquals(DigestHelper.check(image.getPath()), md5[i]);
		}
		recorder.surfaceDestroyed(((SurfaceView) recorder.findViewById(R.id.surfaceView)).getHolder());
	}

	@Test
	@Config(shadows = RecorderWithoutFrames.class)
	public void restartStopsTheRecordingAndSearchesTheFaceAgain() {
		RecorderActivity recorder = started();
		// With stop throwing, restart must still return to face search with the preview running.
		recorder.findViewById(R.id.btnRestart).performClick();
		Button start = (Button) recorder.findViewById(R.id.btnStart);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals("对准面部", start.getText().toString());
		assertEquals(View.INVISIBLE, recorder.findViewById(R.id.btnRestart).getVisibility());
		assertTrue(shadowOf(camera(recorder)).isPreviewing());
		recorder.surfaceDestroyed(((SurfaceView) recorder.findViewById(R.id.surfaceView)).getHolder());
		// a face found just before the screen was left
		recorder.new FaceTask(recorder, recorder.drawFace, new Intent()).onPostExecute(1);
	}

	@Test
	@Config(shadows = RecorderThatCannotStart.class)
	public void aRecorderThatCannotStartGivesTheCameraBack() {
		RecorderActivity recorder = started();
		// When start throws, the screen goes back to face search, drops its recorder and resumes
		// the preview.
		assertEquals(RecorderActivity.SEARCH_FACE, (int) ReflectionHelpers.getField(recorder, "status"));
		assertNull(ReflectionHelpers.getField(recorder, "mediarecorder"));
		assertTrue(shadowOf(camera(recorder)).isPreviewing());
		recorder.surfaceDestroyed(((SurfaceView) recorder.findViewById(R.id.surfaceView)).getHolder());
	}

	@Test
	public void aVideoWithoutFramesStillOpensTheCompletedScreen() {
		// No duration or frames are registered here, so IMG1.jpg has length 0, empty or absent,
		// yet the completed screen still opens.
		RecorderActivity recorder = started();
		next(RecordCompletedActivity.class);
		assertEquals(0, new File(PathHelper.getImagePath(app), "IMG1.jpg").length());
		recorder.surfaceDestroyed(((SurfaceView) recorder.findViewById(R.id.surfaceView)).getHolder());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMasksAroundTheWindowAreGrey() {
		RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		Bitmap pixels = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		// An 800×480 surface drawn into a bitmap, so that the pixels can be read back.
		ShadowSurfaceView.FakeSurfaceHolder screen = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, 800, 480);
			}

			@Override
			public Canvas lockCanvas() {
				return new Canvas(pixels);
			}
		};
		recorder.drawFace.surfaceCreated(screen);
		// Setting sh makes drawView lock this holder's canvas instead of the one passed at
		// creation.
		ReflectionHelpers.setField(recorder.drawFace, "sh", screen);
		int grey = recorder.getResources().getColor(R.color.gray);
		recorder.drawFace.drawView(RecorderActivity.PREPARING, 0, 0);
		// In both states the corner is grey, while the centre window stays 0, fully transparent.
		assertEquals(grey, pixels.getPixel(1, 1));
		recorder.drawFace.drawView(RecorderActivity.SEARCH_FACE, 0, 0);
		assertEquals(grey, pixels.getPixel(1, 1));
		assertEquals(0, pixels.getPixel(400, 240));
	}

	@Test
	public void returnGoesBackTheWayItCame() {
		// With the register screen below it, return leads to login.
		Robolectric.buildActivity(RegisterActivity.class).setup();
		Robolectric.buildActivity(RecorderActivity.class).setup().get()
				.findViewById(R.id.tvReturnToLogin).performClick();
		next(LoginActivity.class);

		String name = signUp();
		server.setStatus(name, 3);
		// With a reviewed user and the result screen below it, return leads back there with the
		// status from the server and finishes the recorder.
		Robolectric.buildActivity(ResultActivity.class).setup();
		RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		recorder.findViewById(R.id.tvReturnToLogin).performClick();
		assertEquals(3, next(ResultActivity.class).getIntent().getIntExtra("status", 0));
		assertTrue(recorder.isFinishing());

		// the system brought back only this screen
		ReflectionHelpers.setStaticField(CertificationActivityManager.class, "activityStack", null);
		Robolectric.buildActivity(RecorderActivity.class).setup().get()
				.findViewById(R.id.tvReturnToLogin).performClick();
		next(LoginActivity.class);
	}

	/** The device's recorder, which can't start when the video can't be written. */
	@Implements(MediaRecorder.class)
	public static class RecorderThatCannotStart extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			throw new IllegalStateException("start failed");
		}
	}

	/** The device's recorder, which can't stop before it has recorded a frame. */
	@Implements(MediaRecorder.class)
	public static class RecorderWithoutFrames extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	private static Camera camera(RecorderActivity recorder) {
		return ReflectionHelpers.getField(recorder, "mCamera");
	}

	/** A recorder whose start button is pressed once a face has been found. */
	private static RecorderActivity started() {
		RecorderActivity recorder = Robolectric.buildActivity(RecorderActivity.class).setup().get();
		createSurfaces(recorder);
		// Setting PREPARED directly skips face search and focus, so start begins recording at
		// once.
		recorder.setStatus(RecorderActivity.PREPARED);
		recorder.findViewById(R.id.btnStart).performClick();
		return recorder;
	}

	/** The device creates the camera preview and the overlay, 800x480 in landscape. */
	private static void createSurfaces(RecorderActivity recorder) {
		SurfaceView preview = (SurfaceView) recorder.findViewById(R.id.surfaceView);
		recorder.surfaceCreated(preview.getHolder());
		// The overlay gets a fixed 800×480 frame, the size the masks and face window are computed
		// from.
		recorder.drawFace.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Rect getSurfaceFrame() {
				return new Rect(0, 0, 800, 480);
			}
		});
	}
}
