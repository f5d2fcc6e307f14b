/*
 * Runs a guided video capture: after a prompt delay the screen looks for one centred face in the
 * camera preview, lets the user start recording once one is found, and after a countdown saves the
 * video, three still frames and their digests before moving on to RecordCompletedActivity. The int
 * status field drives this flow through setStatus, which updates the buttons and triggers saving
 * and navigation. A background ScanThread wakes every 500 ms to request one preview frame, which a
 * FaceTask checks off the UI thread, and during recording the same thread counts recordSecd down.
 * surfaceCreated opens the camera and starts that thread, and surfaceDestroyed stops it and
 * releases the recorder and camera. status, recordSecd, mCamera and mFaceTask are read and written
 * from the UI thread, the scan thread and the task's worker thread.
 */
package cn.telvilia.certification.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.telvilia.certification.R;
import cn.telvilia.certification.constants.Constants;
import cn.telvilia.certification.tools.DigestHelper;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;
import cn.telvilia.certification.view.ButtonEx;
import cn.telvilia.certification.view.DrawSurfaceView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Implements SurfaceHolder.Callback so the camera's lifetime follows the preview surface, and
 * OnClickListener for its three clickable views.
 */
@SuppressLint("NewApi")
public class RecorderActivity extends BaseActivity implements SurfaceHolder.Callback, OnClickListener
{

	private final String TAG = "Recorder";

	// UI部分
	private ButtonEx btnStart, btnRestart;
	/**
	 * Clickable area that leaves for the previous screen through back().
	 */
	private LinearLayout tvReturnToLogin;
	private SurfaceView surfaceview;
	/**
	 * Overlay that drawView is called on with the state, the whole seconds left and a face flag,
	 * from the UI thread, the scan thread and FaceTask.
	 */
	public DrawSurfaceView drawFace;

	/**
	 * Reused by SKIP and by back() for the next screen; in back() its extra is filled in later by
	 * the HTTP handler.
	 */
	private Intent intent;

	// 视频相关
	private MediaRecorder mediarecorder;
	/**
	 * Kept from surfaceCreated and surfaceChanged so doRecorder can give the recorder the same
	 * surface the preview uses.
	 */
	private SurfaceHolder surfaceHolder;
	/**
	 * Output file for MediaRecorder, set once in initParam.
	 */
	private String videoPath;

	// 摄像头相关
	private Camera mCamera;
	/**
	 * Preview size from getPreviewSize; transfByte reads every frame at this width and height,
	 * which surfaceCreated requests as the preview size.
	 */
	private Size psize;
	/**
	 * Recording size from getVideoSize, passed to setVideoSize.
	 */
	private Size vsize;

	/**
	 * Holds one stream and plays the question prompt loaded in init.
	 */
	private SoundPool soundPool;

	private Context context = this;

	// 录制参数
	private int bitRate; // 录制比特率
	/**
	 * Seconds left in the take, kept as a float so the scan thread can take 0.5 off on each 500 ms
	 * tick; reset to recordTime when a take starts or is torn down.
	 */
	private float recordSecd; // 录制秒
	/**
	 * Recording length in whole seconds from the preference recording, 10 when none is saved.
	 */
	private int recordTime; // 录制时长设定
	/**
	 * Prompt phase in milliseconds: the preference prompt in seconds times 1000, so 7000 by
	 * default.
	 */
	private int delayMillis; // 引导阶段播放时长

	/**
	 * Enables the start button when focus succeeds; created in init and handed to autoFocus by
	 * FaceTask.
	 */
	private Camera.AutoFocusCallback autoFocusCallback = null;
	/**
	 * Sound id returned by SoundPool.load, needed by play.
	 */
	private int sample;

	// Face Detect
	public static final int PREPARING = 1;
	/**
	 * States in flow order: PREPARING while the prompt runs, SEARCH_FACE until a centred face is
	 * found, PREPARED while start is allowed, RECORDING, SAVING, then SKIP, which leaves the
	 * screen.
	 */
	public static final int SEARCH_FACE = 2;
	public static final int PREPARED = 3;
	public static final int RECORDING = 4;
	public static final int SAVING = 5;
	public static final int SKIP = 6;

	/**
	 * Started in surfaceCreated and interrupted in surfaceDestroyed, so each new surface gets a
	 * new thread.
	 */
	private Thread scanThread;
	// 用于判别状态
	private int status;
	/**
	 * Latest face check; the scan thread reads its AsyncTask status so a new check is not started
	 * while this one is running.
	 */
	private FaceTask mFaceTask;

	/**
	 * Compared with 14 to skip face detection and the video size query on older devices.
	 */
	private int currentapiVersion = Build.VERSION.SDK_INT;

	/**
	 * The window feature and flags are set before setContentView, as requestWindowFeature must
	 * come before content is set, and init then needs the inflated views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_recorder);
		init();
	}

	/**
	 * Loads the prompt and recording lengths from shared preferences and the output path; the bit
	 * rate is fixed at 1,600,000 bits per second.
	 */
	private void initParam()
	{
		// 设置引导阶段播放时长
		delayMillis = context.getSharedPreferences(Constants.XMLName, Context.MODE_PRIVATE).getInt("prompt", 7) * 1000;
		// 录制时长设定
		recordTime = context.getSharedPreferences(Constants.XMLName, Context.MODE_PRIVATE).getInt("recording", 10);
		// 录制比特率
		bitRate = 1600000;
		// 保存视频路径
		videoPath = PathHelper.getVideoPath(context);
	}

	private void init()
	{
		initParam();

		// 设置音量就调整“STREAM_MUSIC”以类比控制媒体声音
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// Loaded here so the sound is ready when playQuestion fires after start is pressed.
		sample = soundPool.load(context, R.raw.question1, 1);

		// 初始化检测标记， 正在引导阶段
		setStatus(PREPARING);

		// Countdown starts from the full length; doRecorder sets it again when a take begins.
		recordSecd = recordTime;
		btnStart = (ButtonEx) findViewById(R.id.btnStart);
		btnRestart = (ButtonEx) findViewById(R.id.btnRestart);
		tvReturnToLogin = (LinearLayout) findViewById(R.id.tvReturnToLogin);

		// Start stays hidden and disabled until setStatus shows it for SEARCH_FACE or PREPARED.
		btnStart.setEnabled(false);
		btnStart.setVisibility(View.GONE);

		// 引导阶段结束后切换状态
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{

				Log.i(TAG, "问题提示" + status);
				// Below API 14 no face is searched: start is offered at once and the overlay is
				// drawn in its recording look with the face flag set, matching FaceTask, which
				// treats every frame there as legal.
				if (currentapiVersion >= 14)
				{
					// 切换状态为寻脸
					setStatus(SEARCH_FACE);
					Log.i(TAG, "切换为寻脸" + status);
					drawFace.drawView(SEARCH_FACE, 0, 0);
				}
				else
				{
					setStatus(PREPARED);
					Log.i(TAG, "切换开始录制" + status);
					drawFace.drawView(RECORDING, 0, 1);
				}

			}
		}, delayMillis);

		btnRestart.setVisibility(View.INVISIBLE);

		btnStart.setOnClickListener(this);
		btnRestart.setOnClickListener(this);
		tvReturnToLogin.setOnClickListener(this);

		// 设置视频预览层
		surfaceview = (SurfaceView) findViewById(R.id.surfaceView);

		// 将surfaceview放到最底层
		surfaceview.setZOrderOnTop(false);

		Log.i(TAG, "测试是：" + findViewById(R.id.mDraw));
		drawFace = (DrawSurfaceView) this.findViewById(R.id.mDraw);
		// Media-overlay Z order keeps the face drawing above the camera preview, which stays at
		// the bottom.
		drawFace.setZOrderMediaOverlay(true);// 设置新画的图形的前面，必须于surface上面

		// Callbacks on this holder open and release the camera, so the camera exists only while
		// the surface does.
		SurfaceHolder holder = surfaceview.getHolder();

		// 为surfaceHolder添加回调
		holder.addCallback(this);

		autoFocusCallback = new Camera.AutoFocusCallback()
		{

			@Override
			public void onAutoFocus(boolean success, Camera camera)
			{
				// A failed focus disables nothing; the button stays as setStatus left it.
				if (success)
				{
					Log.i(TAG, "myAutoFocusCallback: success...");
					btnStart.setEnabled(true);
				}
				else
				{
					Log.i(TAG, "myAutoFocusCallback: 失败了...");

				}
			}
		};

		// 设置Buffer型，推送数据源
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Polls the camera every 500 ms until interrupted: each tick asks for one preview frame for a
	 * new FaceTask, and while RECORDING it also draws and lowers the countdown. With recordTime
	 * 10, recordSecd goes 10, 9.5, … 0 over 21 ticks, about 10.5 s, and the tick that takes it to
	 * -0.5 posts SAVING.
	 */
	class ScanThread implements Runnable
	{

		@Override
		public void run()
		{
			while (!Thread.currentThread().isInterrupted())
			{

				try
				{
					if (mCamera != null)
					{
						Log.i(TAG, "mCamera存在与否：" + mCamera);
						// A one-shot callback delivers only the next frame, so at most one frame
						// per tick is analysed rather than every preview frame.
						mCamera.setOneShotPreviewCallback(new PreviewCallback()
						{

							@Override
							public void onPreviewFrame(byte[] data, Camera camera)
							{
								if (mFaceTask != null)
								{
									// A RUNNING check drops this frame; a PENDING one is cancelled
									// and replaced; a finished one, which has no case here, is
									// simply replaced.
									switch (mFaceTask.getStatus())
									{
										case RUNNING:
											// 如果此时正在执行任务,我们应该取消或者退出方法
											return;
										case PENDING:
											mFaceTask.cancel(false);
											break;
									}

								}
								// The state is copied into an Intent so the task keeps the status
								// and seconds as they were when this frame arrived.
								Intent intent = new Intent();
								intent.putExtra("status", status);
								intent.putExtra("recordSecd", recordSecd);
								intent.putExtra("byte", data);
								mFaceTask = new FaceTask(context, drawFace, intent);
								mFaceTask.execute((Void) null);
							}
						});
						Log.i("ScanThread", "setOneShotPreview...");
						Log.i(TAG, "recordSecd is: " + recordSecd);
						if (status == RECORDING)
						{
							Log.i(TAG, "recordSecd is: " + recordSecd);
							drawFace.drawView(status, (int) recordSecd, 1);
							recordSecd -= 0.5;
							if (recordSecd < 0)
							{
								// 进入保存阶段, on the UI thread, which owns the recorder, the camera
								// and the screens. Ticks that come before it runs find the status
								// changed and post nothing new.
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if (status == RECORDING)
										{
											setStatus(SAVING);
										}
									}
								});
							}
							Log.i(TAG, "recordSecd is: " + recordSecd);
						}

					}

					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{

					e.printStackTrace();
					// Catching the exception clears the interrupt flag, so it is set again here;
					// otherwise the loop condition would stay true and the thread would never end.
					Thread.currentThread().interrupt();
				}

			}
		}

	}

	/**
	 * Analyses one preview frame off the UI thread and returns 1 when exactly one face sits in the
	 * centre of the frame, otherwise 0 or the number of faces found. Only SEARCH_FACE and PREPARED
	 * frames are analysed, and onPostExecute on the UI thread then moves between those two states
	 * using the live status, not the copy taken with the frame.
	 */
	public class FaceTask extends AsyncTask<Void, Void, Integer>
	{
		private final String TAG = "FaceTask";

		private DrawSurfaceView mDrawFace;
		private int mStatus;
		/**
		 * Whole seconds, truncated from the float, so 9.5 becomes 9.
		 */
		private int mRecordSecd;

		private int imageWidth, imageHeight;
		/**
		 * Upper bound on the faces FaceDetector reports; also sizes the result array.
		 */
		private int numberOfFace = 5;
		private FaceDetector myFaceDetect;
		private FaceDetector.Face[] myFace;

		private byte[] mData; // Camera 获取的数据

		float myEyesDistance;
		int numberOfFaceDetected;
		private Bitmap myBitmap;

		public FaceTask(Context context, DrawSurfaceView drawface, Intent intent)
		{
			mDrawFace = drawface;
			// -1 marks a missing extra and matches none of the state constants.
			mStatus = intent.getIntExtra("status", -1);
			mData = intent.getByteArrayExtra("byte");
			mRecordSecd = (int) intent.getFloatExtra("recordSecd", -1);
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			int legalFace = 0;

			if (mStatus == SEARCH_FACE || mStatus == PREPARED)
			{
				if (currentapiVersion < 14)
				{
					// API 14以下不做人脸识别，默认认为有合法人脸
					legalFace = 1;
				}
				else
				{
					legalFace = doFaceRecognize(transfByte(mData));
				}
			}
			// While recording, the scan thread draws the countdown itself, so the task leaves the
			// overlay alone.
			if (mStatus != RECORDING)
			{
				mDrawFace.drawView(mStatus, mRecordSecd, legalFace);
			}
			Log.e("FaceTask legalFace : ", legalFace + "");
			return legalFace;
		}

		/**
		 * Compresses the NV21 preview frame to JPEG at quality 60 over the full psize rectangle so
		 * BitmapFactory can decode it; returns null if compression reports failure.
		 */
		private byte[] transfByte(byte[] data)
		{

			byte[] tmp = null;
			int w = psize.width;
			int h = psize.height;
			YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
			// The frame length is only the starting capacity; the stream grows as needed.
			ByteArrayOutputStream os = new ByteArrayOutputStream(data.length);
			if (image.compressToJpeg(new Rect(0, 0, w, h), 60, os))
			{
				tmp = os.toByteArray();
			}

			return tmp;

		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// 用于切换状态
			Log.i(TAG, "人脸数是：" + result);

			// Compares with the current status, so a result that arrives after the state moved on,
			// for example to RECORDING, changes nothing.
			if (status == SEARCH_FACE && result == 1)
			{
				// 进行自动对焦, unless the screen was left and the camera released meanwhile
				if (mCamera != null)
				{
					mCamera.autoFocus(autoFocusCallback);
				}
				setStatus(PREPARED);
			}
			else if (status == PREPARED && result != 1)
			{
				// 人脸不再合法时回到寻脸状态
				setStatus(SEARCH_FACE);
			}
			super.onPostExecute(result);
		}

		/**
		 * Decodes a JPEG as RGB_565 and copies it through an identity matrix (0° rotation), giving
		 * a bitmap the size of the image.
		 */
		private Bitmap byteToBitmap(byte[] data)
		{

			Options options = new Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			Matrix matrix = new Matrix();
			matrix.reset();
			matrix.postRotate(0);
			Bitmap bMapRotate = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			return bMapRotate;

		}

		/**
		 * Decodes the JPEG at a quarter of each side, for example 800×480 to 200×120, and looks
		 * for up to five faces.
		 */
		int doFaceRecognize(byte[] data)
		{

			Options options = new Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = 4;
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);

			Matrix matrix = new Matrix();
			matrix.reset();
			matrix.postRotate(0);
			myBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

			PointF myMidPoint = new PointF();
			imageWidth = myBitmap.getWidth();
			imageHeight = myBitmap.getHeight();
			int legalFace = 0;
			myFace = new FaceDetector.Face[numberOfFace];
			// A new detector for each call, sized to this bitmap, because a FaceDetector accepts
			// only bitmaps of the size it was built for.
			myFaceDetect = new FaceDetector(imageWidth, imageHeight, numberOfFace); // 设置可以检测的最大人脸数目

			// 该方法用来检测人脸，并且会返回找到的人脸数，如果没有找到则为0
			// 传入的Bitmap必须是565格局的
			numberOfFaceDetected = myFaceDetect.findFaces(myBitmap, myFace);

			// face.midPoint()用来设置人脸的中间点到二维坐标系的原点的距离；face.eyesDistance用来设置人脸两眼间的距离
			Log.i(TAG, "numberOfFaceDetected is: " + numberOfFaceDetected);
			// 合法人脸判别
			legalFace = numberOfFaceDetected;
			// With no face the first slot is empty and 0 is returned; with two or more faces the
			// count itself is returned, which onPostExecute treats as not legal because it is not
			// 1.
			if (myFace[0] != null)// 完成合法判别， 1是合法，0是不合法
			{
				FaceDetector.Face face = myFace[0];
				face.getMidPoint(myMidPoint);
				myEyesDistance = face.eyesDistance();
				// 只有一张人脸时，判断人脸是否位于画面中央区域
				if (numberOfFaceDetected == 1)
				{
					// The face box runs one eye distance either side of the midpoint, and from
					// half an eye distance above it to one and a half below; it must lie in the
					// middle third of the width and the middle two thirds of the height. On
					// 200×120, midpoint (100, 60) with eye distance 20 gives 80..120 inside
					// 66.7..133.3 and 50..90 inside 20..100, so the face is legal.
					if (myMidPoint.x - myEyesDistance > imageWidth * 0.33333333f && myMidPoint.x + myEyesDistance < imageWidth * 0.66666667f && myMidPoint.y - 0.5 * myEyesDistance > imageHeight * 0.16666667f && myMidPoint.y + 1.5 * myEyesDistance < imageHeight * 0.83333333f)
					{
						legalFace = 1;
					}
					else
					{
						legalFace = 0;
					}
				}
			}

			return legalFace;
		}

		/**
		 * Writes the bitmap as JPEG quality 50 into the image folder, named by integer division of
		 * forName by 3, so 3, 4 and 5 all give IMG1.jpg.
		 */
		public void saveToSDCard(Bitmap bMap, int forName)
		{
			Log.i(TAG, "保存图片： IMG" + forName / 3);

			String filename = "IMG" + forName / 3 + ".jpg";
			File fileFolder = new File(PathHelper.getImagePath(context));
			if (!fileFolder.exists())
			{ // 如果目录不存在，则创建一个目录
				fileFolder.mkdir();
			}
			File jpgFile = new File(fileFolder, filename);
			try
			{
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jpgFile));
				bMap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
				bos.flush();
				bos.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the default camera once the surface exists, picks sizes, applies the preview size,
	 * binds the preview to the surface with the angle from getPreviewDegree, and only then starts
	 * ScanThread, which needs mCamera set. An IOException from setPreviewDisplay is logged, and
	 * neither the preview nor the thread is started.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(TAG, "测试：预览层Created");
		try
		{

			// 得到实例， 打开摄像头
			surfaceHolder = holder;
			mCamera = Camera.open();
			// getVideoSize can fall back to psize, so the preview size is chosen first.
			getPreviewSize(mCamera);
			getVideoSize(mCamera);
			Parameters params = mCamera.getParameters();
			params.setPreviewSize(psize.width, psize.height);
			mCamera.setParameters(params);
			// 配置CameraDemo， 获取预览效果
			mCamera.setPreviewDisplay(holder);
			/**
			 * 配置预览，屏幕显示时候的方向，绝大部分可取的值 取决于硬件
			 */
			mCamera.setDisplayOrientation(getPreviewDegree(this, 0));
			// 启动预览效果
			mCamera.startPreview();
			scanThread = new Thread(new ScanThread());
			scanThread.start();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only refreshes the stored holder; the camera keeps its settings.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.i(TAG, "测试：预览层Changed");
		surfaceHolder = holder;

	}

	/**
	 * Each return to the screen restarts the prompt phase: PREPARING now, SEARCH_FACE after
	 * delayMillis; unlike init, this runnable does not check the API level.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		setStatus(PREPARING);
		btnStart.setEnabled(false);
		btnStart.setVisibility(View.GONE);
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				Log.i(TAG, "问题提示" + status);

				// 切换状态为寻脸
				setStatus(SEARCH_FACE);
				Log.i(TAG, "切换为寻脸" + status);
				drawFace.drawView(SEARCH_FACE, 0, 0);

			}
		}, delayMillis);

		btnRestart.setVisibility(View.INVISIBLE);
	}

	/**
	 * Interrupts the scan loop before the camera is torn down. A take in progress is stopped and
	 * the camera locked back from the recorder before release, and recordSecd is reset so a later
	 * take starts from the full length.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i(TAG, "测试：预览层Destroyed");
		scanThread.interrupt();
		Log.i(TAG, "测试：预览层Destroyed===");
		if (mediarecorder != null)
		{
			mediarecorder.stop();
			mediarecorder.release();
			// 将MediaRecorder 置为null
			mediarecorder = null;

			// reset
			recordSecd = recordTime;
			mCamera.lock();
			mCamera.startPreview();

		}
		if (mCamera != null)
		{
			// The frame callback is cleared before stopping; mCamera then becomes null, which the
			// scan thread and onPostExecute check before using it.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

	}

	/**
	 * Frees the sound pool; the camera has already been released with the surface.
	 */
	@Override
	protected void onDestroy()
	{
		soundPool.release();
		super.onDestroy();
	}

	/**
	 * Stores the new state and applies its effects on the UI: buttons for SEARCH_FACE and
	 * PREPARED, the restart button for RECORDING, saving for SAVING and leaving for SKIP. It
	 * touches views, so the scan thread posts SAVING to the UI thread rather than calling it
	 * directly.
	 */
	public void setStatus(int status)
	{
		this.status = status;
		switch (this.status)
		{
			case SEARCH_FACE:
				// 更改按钮为对准面部状态(根据具体情况进行修改）
				btnStart.setVisibility(View.VISIBLE);
				btnStart.setText("对准面部");
				btnStart.invalidate();
				btnStart.setEnabled(false);
				btnStart.setBackgroundResource(R.drawable.btn_gray);
				break;

			case PREPARED:
				// 更改按钮为开始录制状态
				btnStart.setVisibility(View.VISIBLE);
				btnStart.setText("开始录制");
				btnStart.invalidate();
				btnStart.setEnabled(true);
				btnStart.setBackgroundResource(R.drawable.btn_login_selector);
				break;
			case RECORDING:
				btnRestart.setEnabled(true);

				break;
			case SAVING:
				// Saving runs synchronously and ends in SKIP, so this call returns only after the
				// next screen has been started.
				saveVideoAndSkip();
				break;
			case SKIP: // 跳转
				// Reset first so status is no longer RECORDING or SAVING while the activity
				// finishes; PREPARING has no effects here.
				setStatus(PREPARING);
				Log.i(TAG, "跳转到录制完成界面");

				intent = new Intent(this, RecordCompletedActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * Finishes the video, grabs frames at 10%, 30% and 60% of its length into IMG3, IMG2 and IMG1,
	 * then stores digests of the three images and the video in preferences before leaving. The
	 * recorder must be stopped and released first so the file is complete when
	 * MediaMetadataRetriever and the digests read it.
	 */
	private void saveVideoAndSkip()
	{

		if (mediarecorder != null)
		{

			mediarecorder.stop();
			mediarecorder.release();
			// 将MediaRecorder 置为null
			mediarecorder = null;
			// The camera is taken back from the recorder and the preview resumed, since doRecorder
			// unlocked it.
			mCamera.lock();
			mCamera.startPreview();

		}

		// 截取视频帧保存为图片
		Bitmap bm = createVideoThumbnail(PathHelper.getVideoPath(context), 0.1f);
		saveToSDCard(bm, 3);

		bm = createVideoThumbnail(PathHelper.getVideoPath(context), 0.3f);
		saveToSDCard(bm, 2);

		bm = createVideoThumbnail(PathHelper.getVideoPath(context), 0.6f);
		saveToSDCard(bm, 1);

		// Digests are taken after all three images are written, from the same folder and names
		// saveToSDCard used.
		String img1MD5 = DigestHelper.check(PathHelper.getImagePath(context) + "/IMG1.jpg");
		String img2MD5 = DigestHelper.check(PathHelper.getImagePath(context) + "/IMG2.jpg");
		String img3MD5 = DigestHelper.check(PathHelper.getImagePath(context) + "/IMG3.jpg");
		String videoMD5 = DigestHelper.check(PathHelper.getVideoPath(context));

		SharedPreferencesHelper.saveMD5ToXML(context, videoMD5, img1MD5, img2MD5, img3MD5);

		setStatus(SKIP);
	}

	/**
	 * 获取预览尺寸，优先使用800 * 480，否则取宽度最大的尺寸
	 * 
	 * @param camera
	 *            摄像头
	 */
	@SuppressWarnings("deprecation")
	private void getPreviewSize(Camera camera)
	{

		// The result is left in psize; at least one supported size is needed, since get(0) below
		// reads the first.
		Parameters parameters = camera.getParameters();
		List<Size> previewSizes = parameters.getSupportedPreviewSizes();

		psize = null;
		for (int i = 0; i < previewSizes.size(); i++)
		{
			Log.i(TAG, "预览，宽度：" + previewSizes.get(i).width + "高度：" + previewSizes.get(i).height);
		}

		for (int i = 0; i < previewSizes.size(); i++)
		{
			if (previewSizes.get(i).width == 800 && previewSizes.get(i).height == 480)
			{
				psize = previewSizes.get(i);
				break;
			}
			Log.i("RecorderinitCamera", "previewSize," + "width: " + previewSizes.get(i).width + " height" + previewSizes.get(i).height);
		}
		// Without an exact 800×480 the widest size wins; the strict comparison keeps the first of
		// equal widths, so of 1280×720 then 1280×960 the first is kept.
		if (psize == null)
		{
			Log.i(TAG, "找不到800 * 480尺寸时执行，平时不执行");
			psize = previewSizes.get(0);
			for (int i = 1; i < previewSizes.size(); i++)
			{
				if (psize.width < previewSizes.get(i).width)
				{
					psize = previewSizes.get(i);
				}
				Log.i("RecorderinitCamera", "previewSize," + "width: " + previewSizes.get(i).width + " height" + previewSizes.get(i).height);
			}

		}

		Log.i(TAG, "最终预览，宽度：" + psize.width + "高度：" + psize.height);
	}

	/**
	 * 获取视频尺寸，优先使用800 * 480，其次854 * 480，否则取宽度最大的尺寸
	 * 
	 * @param camera
	 *            摄像头
	 */
	@SuppressWarnings("deprecation")
	private void getVideoSize(Camera camera)
	{
		// The result goes to vsize; below API 14, or when the camera gives no separate video size
		// list, the preview size is reused.
		vsize = null;
		if (currentapiVersion < 14)
		{
			vsize = psize;
		}
		else
		{
			Parameters parameters = camera.getParameters();
			List<Size> videoSizes = parameters.getSupportedVideoSizes();
			if (videoSizes != null)
			{
				Log.i(TAG, "videoSizes是否存在：" + videoSizes);

				for (int i = 0; i < videoSizes.size(); i++)
				{
					Log.i(TAG, "视频，宽度：" + videoSizes.get(i).width + "高度：" + videoSizes.get(i).height);
				}
				// ----- 尝试获取800 * 480尺寸
				for (int i = 0; i < videoSizes.size(); i++)
				{
					if (videoSizes.get(i).width == 800 && videoSizes.get(i).height == 480)
					{
						vsize = videoSizes.get(i);
						break;
					}
					Log.i("RecorderinitCamera", "VideoSize," + "width: " + videoSizes.get(i).width + " height" + videoSizes.get(i).height);
				}
				// ----- 尝试获取854 * 480尺寸
				if (vsize == null)
				{
					for (int i = 0; i < videoSizes.size(); i++)
					{
						if (videoSizes.get(i).width == 854 && videoSizes.get(i).height == 480)
						{
							vsize = videoSizes.get(i);
							break;
						}
						Log.i("RecorderinitCamera",
								"VideoSize," + "width: " + videoSizes.get(i).width + " height" + videoSizes.get(i).height);
					}

				}
				// ----- 找不到800 * 480和854 * 480尺寸
				if (vsize == null)
				{
					Log.i(TAG, "找不到800 * 480 与 854 * 480 尺寸时执行，平时不执行");
					// Same widest-size fallback as for the preview, keeping the first of equal
					// widths.
					vsize = videoSizes.get(0);
					for (int i = 1; i < videoSizes.size(); i++)
					{
						if (vsize.width < videoSizes.get(i).width)
						{
							vsize = videoSizes.get(i);
						}
						Log.i("RecorderinitCamera", "previewSize," + "width: " + videoSizes.get(i).width + " height"
								+ videoSizes.get(i).height);
					}

				}

			}
			else
			{
				vsize = psize;
			}

			Log.i(TAG, "最终视频，宽度：" + vsize.width + "高度：" + vsize.height);
		}
	}

	/**
	 * Returns the frame nearest the given fraction of the file's length, or null when the file
	 * cannot be opened, read or parsed.
	 */
	private Bitmap createVideoThumbnail(String filePath, float percent)
	{
		Bitmap bitmap = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(filePath);
			String stime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Duration metadata is in milliseconds and getFrameAtTime takes microseconds: a 10500
			// ms video at 0.3 gives 3,150,000 µs.
			long time = Long.parseLong(stime) * 1000;

			Log.i(TAG, "time = " + time);
			bitmap = retriever.getFrameAtTime((long) (time * percent));

		}
		catch (IllegalArgumentException e)
		{
		}
		catch (RuntimeException e)
		{
		}
		finally
		{
			try
			{
				// Released in finally so the retriever is freed even when reading fails.
				retriever.release();
			}
			catch (Exception ex)
			{
				// Ignore failures while cleaning up.
			}
		}
		return bitmap;
	}

	/**
	 * Writes IMG<forName>.jpg at JPEG quality 50 into the image folder, overwriting the file of
	 * the same name from an earlier take.
	 */
	private void saveToSDCard(Bitmap bitmap, int forName)
	{
		String filename = "IMG" + forName + ".jpg";

		// 根据图片名进行保存
		File fileFolder = new File(PathHelper.getImagePath(context));
		if (!fileFolder.exists())
		{ // 如果目录不存在，则创建一个目录
			fileFolder.mkdir();
		}

		File jpgFile = new File(fileFolder, filename);
		try
		{
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jpgFile));
			// No frame could be taken from the video: the image is left empty.
			if (bitmap != null)
			{
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
			}

			bos.flush();
			bos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 获取当前摄像头预览器旋转角度
	 * 
	 * @param activity
	 *            当前Activity
	 * @param cameraId
	 *            摄像头标识
	 * @return 预览器旋转角度
	 */
	@SuppressWarnings("deprecation")
	public static int getPreviewDegree(Activity activity, int cameraId)
	{
		// Turns the screen rotation and the camera's sensor orientation into the clockwise degrees
		// for setDisplayOrientation.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation)
		{
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;

			default:
				break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			// Front camera: sensor 270 at rotation 0 gives 270, then 360 − 270 = 90.
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		}
		else
		{ // back-facing
			// Back camera: sensor 90 at rotation 90 gives (90 − 90 + 360) % 360 = 0; adding 360
			// keeps the result from going negative.
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/**
	 * Plays the loaded prompt one second after the call, at full volume on both channels, once, at
	 * normal rate.
	 */
	private void playQuestion()
	{
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				Log.i(TAG, "播放问题语音");
				int streamID = soundPool.play(sample, 1, 1, 100, 0, 1);
				Log.i(TAG, "声音ID：" + streamID);
			}
		}, 1000);

	}

	/**
	 * Hands the camera to a new MediaRecorder and records into videoPath. The camera must be
	 * stopped and unlocked before setCamera, and MediaRecorder needs its sources set before the
	 * output format, the encoders and sizes after it, and prepare before start; in another order
	 * these calls throw IllegalStateException.
	 */
	private void doRecorder()
	{
		try
		{

			// 此方法用于结束Camera预览
			mCamera.stopPreview();
			// 释放锁，释放摄像头，为重新将Camera和MediaRecorder联系起来
			mCamera.unlock();
			mediarecorder = new MediaRecorder();
			mediarecorder.setCamera(mCamera);
			// 设置录制方向，不旋转
			mediarecorder.setOrientationHint(0);

			// 设置视频源为摄像头
			mediarecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// 设置录音源为摄像机麦克风
			mediarecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			// 设置视频的录制格式
			mediarecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			// 设置视频的编码格式
			// 2 代表H.264
			mediarecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

			mediarecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// 此方法改变录制码率
			mediarecorder.setVideoEncodingBitRate(bitRate);
			mediarecorder.setVideoSize(vsize.width, vsize.height);
			mediarecorder.setOutputFile(this.videoPath);
			// 指定使用SurfaceView来预览视频
			mediarecorder.setPreviewDisplay(surfaceHolder.getSurface());

			// 准备、开始
			try
			{
				mediarecorder.prepare();

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			try
			{
				mediarecorder.start();
			}
			catch (Exception e)
			{
				// Nothing is recorded (start also fails after a failed prepare): the recorder is
				// let go and the camera taken back, and the face is searched again.
				e.printStackTrace();
				mediarecorder.release();
				mediarecorder = null;
				mCamera.lock();
				mCamera.startPreview();
				setStatus(SEARCH_FACE);
				return;
			}
			// The countdown restarts at full length only once start has succeeded, since the scan
			// thread may have taken ticks off after RECORDING was set.
			recordSecd = recordTime;

		}
		catch (IllegalStateException e)
		{

			e.printStackTrace();
		}
	}

	/**
	 * Handles restart, start and return; restart and start swap which of the two buttons is shown.
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btnRestart:
				// 重新录制：停止当前录制并回到寻脸状态
				Log.i(TAG, "重新录制按钮");

				if (mediarecorder != null)
				{
					try
					{
						mediarecorder.stop();
					}
					catch (RuntimeException e)
					{
						// stop() throws when no frame has been recorded yet
						e.printStackTrace();
					}
					mediarecorder.release();
					// 将MediaRecorder 置为null
					mediarecorder = null;
					// Taken back from the recorder so preview frames and face checks resume.
					mCamera.lock();
					mCamera.startPreview();
				}
				btnStart.setVisibility(View.VISIBLE);
				btnRestart.setVisibility(View.INVISIBLE);
				setStatus(SEARCH_FACE);
				break;
			case R.id.btnStart:
				Log.i(TAG, "开始录制按钮");
				// RECORDING is set before the recorder starts so the scan thread begins the
				// countdown and FaceTask stops redrawing; if start fails, doRecorder goes back to
				// SEARCH_FACE.
				setStatus(RECORDING);
				// Posted on the UI thread, so the question plays only after doRecorder has
				// returned.
				playQuestion();
				doRecorder();
				btnStart.setVisibility(View.INVISIBLE);
				btnRestart.setVisibility(View.VISIBLE);

				break;
			case R.id.tvReturnToLogin:
				back();
				break;
			default:
				break;
		}
	}

	/**
	 * 返回上一个Activity
	 */
	private void back()
	{
		// Asks the application's activity manager for the previous activity and removes this one
		// from it.
		App application = (App) getApplication();
		Activity lastActivity = application.getActivityManager().popActivity(this);
		// Coming from RegisterActivity, or from no screen at all, leads to LoginActivity. Any other
		// previous activity is reopened only after the HTTP result arrives with SUCCESS, and
		// msg.obj must then be an Integer for the "status" extra.
		if (lastActivity == null || lastActivity instanceof RegisterActivity)
		{
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		else
		{
			intent = new Intent(this, lastActivity.getClass());
			HttpHelper httpHelp = HttpHelper.getInstance();
			String session_key = SharedPreferencesHelper.getSessionKeyFromXML(this);
			// Created on the UI thread, so handleMessage runs there; any reply other than SUCCESS
			// leaves this screen open.
			Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					super.handleMessage(msg);
					if (msg.what == Constants.SUCCESS)
					{
						intent.putExtra("status", (Integer) msg.obj);
						startActivity(intent);
						finish();
					}
				}
			};
			httpHelp.requestResult(handler, session_key, this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press of back, not key repeats, calls the base class's Exit; every key
		// gets false back.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			super.Exit(context);
		}
		return false;
	}

}
