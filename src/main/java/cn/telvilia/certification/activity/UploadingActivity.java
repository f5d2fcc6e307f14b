/*
 * Uploads the recorded zip while showing an ad image and live progress, then forwards the outcome
 * to UploadCompleteActivity. onCreate starts a one-second polling thread, requests the ad list and
 * starts the upload. The upload handler writes status and err on the main thread, and the polling
 * thread reads them. ERROR is forwarded on the next tick, while SUCCESS and FAILURE wait until at
 * least 20 ticks have passed. The isRun flag is shared between the thread and the cancel button
 * and stops the loop.
 */
package cn.telvilia.certification.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telvilia.certification.R;
import cn.telvilia.certification.constants.Constants;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;
import cn.telvilia.certification.view.ButtonEx;

import java.io.File;

import net.tsz.afinal.FinalBitmap;

/**
 * 上传中Activity
 */
public class UploadingActivity extends BaseActivity {

	private final String TAG = "UploadingActivity";

	private Context context = this;
	private Intent intent;

	private TextView tvProgress;
	private ImageView ivAd;
	private FinalBitmap finalBitmap;
	private ButtonEx btnCancel;

	private Thread timeThread;
	/**
	 * Volatile because the cancel button clears it on the UI thread while timeThread reads it.
	 */
	private volatile boolean isRun;
	private int timer;

	/**
	 * -1 while pending, then SUCCESS, FAILURE or ERROR, as set by doUpload's handler.
	 */
	private volatile int status;

	/**
	 * Not volatile: the handler writes it before the volatile status write, so a thread that sees
	 * FAILURE in status also sees this value.
	 */
	private String err;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the device awake for the whole upload, which lasts at least 20 seconds.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_upload);

		init();
		showAd();
		doUpload();
	}

	private void init() {

		finalBitmap = FinalBitmap.create(this);

		tvProgress = (TextView) findViewById(R.id.tvProgress);
		ivAd = (ImageView) findViewById(R.id.ivAd);

		// Reset before the thread starts, so its first tick sees a pending status.
		isRun = true;
		timer = 0;
		status = -1;
		err = null;

		timeThread = new Thread() {
			@Override
			public void run() {
				while (isRun) {
					Log.i(TAG, "线程运行！当前秒数：" + timer);
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// cancelled during the sleep
					if (!isRun) {
						break;
					}

					// ERROR is checked before the timer advances and ignores the 20-tick minimum.
					// For example, a failure reported at second 3 is forwarded on the following
					// tick.
					if (status == Constants.ERROR) {

						HttpHelper.getInstance().stopAdThread();

						intent = new Intent(UploadingActivity.this,
								UploadCompleteActivity.class);
						intent.putExtra("uploaded", Constants.ERROR);
						startActivity(intent);
						isRun = false;
						finish();
					}

					timer++;

					// The check status > 0 skips the pending value -1. For example, an upload
					// finishing at second 5 is held until timer reaches 20, while one finishing at
					// second 30 goes out on the next tick. A positive status other than SUCCESS or
					// FAILURE only stops the loop.
					if (timer >= 20 && status > 0) {
						switch (status) {

						case Constants.SUCCESS:

							HttpHelper.getInstance().stopAdThread();

							// The zip is deleted only on the success path; failure and error leave
							// it on disk.
							String zipPath = PathHelper.getZipPath(context);
							File file = new File(zipPath);
							file.delete();// 上传成功后删除压缩包

							intent = new Intent(UploadingActivity.this,
									UploadCompleteActivity.class);
							intent.putExtra("uploaded", Constants.SUCCESS);
							startActivity(intent);

							finish();

							break;
						case Constants.FAILURE:

							HttpHelper.getInstance().stopAdThread();
							intent = new Intent(UploadingActivity.this,
									UploadCompleteActivity.class);
							intent.putExtra("uploaded", Constants.FAILURE);
							Log.i(TAG, "传地来的错误是：" + err);
							intent.putExtra("uploaded_err", err);
							startActivity(intent);

							finish();
							break;
						}
						isRun = false;
					}
				}
			}
		};

		timeThread.start();

		btnCancel = (ButtonEx) findViewById(R.id.btnCancel);

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cancels the HTTP upload and stops polling before returning to
				// RecordCompletedActivity, so the thread cannot also navigate away.
				HttpHelper.getInstance().cancelUpload();
				isRun = false;
				intent = new Intent(context, RecordCompletedActivity.class);
				startActivity(intent);

				finish();
			}
		});
	}

	public void setStatus(int status) {

		this.status = status;
	}

	public void setErr(String err) {

		this.err = err;
	}

	private void showAd() {

		// On SUCCESS, msg.obj is cast to String and handed to FinalBitmap, which loads it into
		// ivAd asynchronously.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {

				case Constants.SUCCESS:
					finalBitmap.display(ivAd, (String) msg.obj);
					Log.i(TAG, "显示广告图片");
					break;
				}
			}
		};

		HttpHelper.getInstance().requestAdList(handler, context);
	}

	/**
	 * 上传
	 */
	private void doUpload() {

		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);
				switch (msg.what) {

				case Constants.SUCCESS:// 上传完成
					setStatus(Constants.SUCCESS);
					break;

				case Constants.FAILURE:// 上传错误
					// err is stored before status so the polling thread never sees FAILURE with a
					// stale error text.
					setErr((String) msg.obj);
					setStatus(Constants.FAILURE);
					break;

				case Constants.UPLOADING:// 进度更新
					// Progress arrives as an Integer and is shown as bare digits; a non-Integer
					// obj would throw ClassCastException.
					tvProgress.setText((Integer) msg.obj + "");
					break;
				case Constants.ERROR:// 上传失败
					setStatus(Constants.ERROR);
					break;
				}
			}
		};

		String session_key = SharedPreferencesHelper.getSessionKeyFromXML(context);
		Log.i(TAG, "测试session_key");
		String valid = SharedPreferencesHelper.getValidFromXML(context);
		String path = PathHelper.getZipPath(context);
		// The upload sends the session key, the stored valid value and the zip path, and its
		// callbacks arrive through the handler above.
		HttpHelper.getInstance().requestUpload(handler, session_key, valid, path, context);
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			new AlertDialog.Builder(context)
					.setTitle("退出")
					.setMessage("确认退出上传？")
					.setPositiveButton("退出",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The ad thread is stopped and the session is ended on the
									// server before every tracked activity is closed.
									HttpHelper.getInstance().stopAdThread();

									String session_key = SharedPreferencesHelper.getSessionKeyFromXML(context);
									HttpHelper.getInstance().requestExit(session_key, context);
									App application = (App) getApplication();
									application.getActivityManager().exit();
								}
							}).setNegativeButton("取消", null).show();
		}
		return false;
	}
}
