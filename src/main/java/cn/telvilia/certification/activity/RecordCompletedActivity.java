/*
 * Plays back the newly recorded video with the third photo as a cover image, and lets the user
 * upload, re-record, open the archive or open a menu. Upload runs ZipFileThread off the main
 * thread. It first re-checks the video and three photos against the MD5 values stored in
 * preferences, then zips the temp directory. Its result comes back as a message to a Handler built
 * on the main thread, which closes the progress dialog and either shows a toast or moves on to
 * UploadingActivity. The overlay views (preview, play button, notice) are shown whenever the video
 * is not playing.
 */
package cn.telvilia.certification.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import cn.telvilia.certification.R;
import cn.telvilia.certification.constants.Constants;
import cn.telvilia.certification.dialog.MoreMenu;
import cn.telvilia.certification.tools.DigestHelper;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;
import cn.telvilia.certification.view.ButtonEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 录制完成后Activity
 *
 */
public class RecordCompletedActivity extends BaseActivity implements View.OnClickListener
{

	private final String TAG = "RecordCompletedActivity";

	/**
	 * The activity itself, used for dialogs, toasts and path lookups, including from ZipFileThread
	 * through the outer instance.
	 */
	private final Context context = this;

	private Handler handler;

	private VideoView vvVideo;
	private ImageView ivPreview;
	private ImageButton ibPlay;
	private RelativeLayout rlNotice;
	private ButtonEx btnUpload;
	private ImageButton ibCertArchive;
	private ImageButton ibCertVideo;
	private ImageButton ibMore;

	/**
	 * Shared by every navigation path here; each one overwrites it just before startActivity.
	 */
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_record_completed);
		init();
	}

	/**
	 * 初始化界面
	 */
	private void init()
	{
		vvVideo = (VideoView) findViewById(R.id.vvVideo);
		ivPreview = (ImageView) findViewById(R.id.ivPreview);
		ibPlay = (ImageButton) findViewById(R.id.ibPlay);
		rlNotice = (RelativeLayout) findViewById(R.id.rlNotice);
		btnUpload = (ButtonEx) findViewById(R.id.btnUpload);
		ibCertArchive = (ImageButton) findViewById(R.id.ibData);
		ibCertVideo = (ImageButton) findViewById(R.id.ibCenter);
		ibMore = (ImageButton) findViewById(R.id.ibMore);

		btnUpload.setOnClickListener(this);
		ibPlay.setOnClickListener(this);
		ibCertArchive.setOnClickListener(this);
		ibCertVideo.setOnClickListener(this);
		ibMore.setOnClickListener(this);

		// 设置视频路径
		vvVideo.setVideoPath(PathHelper.getVideoPath(context));
		// 设置视频播放完后监听器
		vvVideo.setOnCompletionListener(completionListener);
		// 设置预览（第3张）
		ivPreview.setImageURI(Uri.parse(PathHelper.getImagePath(context)
				+ "/IMG3.jpg"));

		// The no-argument Handler binds to the looper of the thread that builds it, here the main
		// thread from onCreate. So handleMessage may touch views even when the message is sent
		// from ZipFileThread.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case Constants.SUCCESS:
					// SUCCESS is expected to carry an Integer in obj. Only STATUS_SUCCESS changes
					// anything: the re-record button loses its listener, shows the stop image and
					// stops taking clicks.
					int status = ((Integer) msg.obj).intValue();
					if (status == Constants.STATUS_SUCCESS)
					{
						ibCertVideo.setOnClickListener(null);
						ibCertVideo.setImageResource(R.drawable.btn_enter_stop);
						ibCertVideo.setClickable(false);
					}
					break;
				// ZIP_FILE_SUCCESS comes from ZipFileThread once zipping has succeeded. It closes the
				// progress dialog and hands over to UploadingActivity; ZIP_FILE_FAILURE tells that zipping failed.
				case Constants.ZIP_FILE_FAILURE:
					hiddenProgress();
					Toast.makeText(context, "视频打包失败，请重新录制", Toast.LENGTH_SHORT).show();
					break;
				case Constants.ZIP_FILE_SUCCESS:
					hiddenProgress();
					intent = new Intent(RecordCompletedActivity.this,
							UploadingActivity.class);
					startActivity(intent);
					finish();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Brings the overlay back once playback ends, so the play button can start the video again.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			ivPreview.setVisibility(View.VISIBLE);
			ibPlay.setVisibility(View.VISIBLE);
			rlNotice.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected void onResume()
	{

		// Resets the overlay on each return to the screen, matching the state the completion
		// listener leaves.
		ibPlay.setVisibility(View.VISIBLE);
		ivPreview.setVisibility(View.VISIBLE);
		rlNotice.setVisibility(View.VISIBLE);

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first press of back goes to BaseActivity's Exit; auto-repeat events from a held
		// key are ignored. Every key returns false and super.onKeyDown is never called.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			super.Exit(context);
		}

		return false;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ibPlay:
			// 开始播放视频
			vvVideo.start();
			vvVideo.requestFocus();
			// VideoView.start before the video is prepared only records that playback is wanted,
			// so isPlaying can still be false. In that case the overlay stays visible.
			if (vvVideo.isPlaying())
			{
				ibPlay.setVisibility(View.INVISIBLE);
				ivPreview.setVisibility(View.INVISIBLE);
				rlNotice.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.btnUpload:
			Log.i(TAG, "点击保存上传");
			// 显示ProgressDialog
			showProgress();
			// The progress shown above is closed on all three outcomes: zip failure, zip success,
			// or the MD5 mismatch dialog in isOrigin.
			new ZipFileThread(handler).start();
			break;
		case R.id.ibCenter:
			// isSuccess only starts the request. This activity then finishes right away and
			// RecorderActivity takes over.
			isSuccess();
			intent = new Intent(this, RecorderActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.ibMore:
			Log.i(TAG, "更多菜单");
			Dialog dialog = new MoreMenu(context);
			dialog.show();
			break;
		case R.id.ibData:
			intent = new Intent(this, CertArchiveActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private void isSuccess()
	{
		// The session key saved in preferences is passed to HttpHelper together with this
		// activity's handler and context.
		String session_key = SharedPreferencesHelper
				.getSessionKeyFromXML(context);
		HttpHelper.getInstance().requestResult(handler, session_key, context);
	}

	private class ZipFileThread extends Thread
	{
		private Handler handler;

		public ZipFileThread(Handler handler)
		{
			this.handler = handler;
		}

		/**
		 * If isOrigin finds a change, no message is sent; the mismatch dialog has already closed
		 * the progress. Otherwise doZip's result decides between ZIP_FILE_SUCCESS and
		 * ZIP_FILE_FAILURE.
		 */
		@Override
		public void run()
		{
			// 先验证视频和照片
			if (isOrigin())
			{
				Message msg = handler.obtainMessage();
				msg.what = doZip() ? Constants.ZIP_FILE_SUCCESS : Constants.ZIP_FILE_FAILURE;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 判断原视频与照片是否被篡改
	 */
	private boolean isOrigin()
	{
		// Stays true unless any of the four recomputed digests differs from the stored one.
		boolean valid = true;
		// 取MD5
		final String[] MD5 = SharedPreferencesHelper.getMD5FromXML(context);
		// The stored array must hold at least four values, in this order: index 0 for the video,
		// then 1 to 3 for IMG1 to IMG3. A shorter array throws here, before any comparison.
		Log.i(TAG, "旧视频MD5：" + MD5[0]);
		Log.i(TAG,
				"新视频MD5："
						+ DigestHelper.check(PathHelper.getVideoPath(context)));
		Log.i(TAG, "图1旧MD5：" + MD5[1]);
		Log.i(TAG,
				"图1新MD5："
						+ DigestHelper.check(PathHelper.getImagePath(context)
								+ "/IMG1.jpg"));
		Log.i(TAG, "图2旧MD5：" + MD5[2]);
		Log.i(TAG,
				"图2新MD5："
						+ DigestHelper.check(PathHelper.getImagePath(context)
								+ "/IMG2.jpg"));
		Log.i(TAG, "图3旧MD5：" + MD5[3]);
		Log.i(TAG,
				"图3新MD5："
						+ DigestHelper.check(PathHelper.getImagePath(context)
								+ "/IMG3.jpg"));

		// 重算MD5
		if ((!DigestHelper.check(PathHelper.getVideoPath(context))
				.equals(MD5[0]))
				|| (!DigestHelper.check(PathHelper.getImagePath(context)
						+ "/IMG1.jpg").equals(MD5[1]))
				|| (!DigestHelper.check(PathHelper.getImagePath(context)
						+ "/IMG2.jpg").equals(MD5[2]))
				|| (!DigestHelper.check(PathHelper.getImagePath(context)
						+ "/IMG3.jpg").equals(MD5[3])))
		{
			// isOrigin runs on ZipFileThread, and a dialog can only be built on the main thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					hiddenProgress();
					new AlertDialog.Builder(context)
							.setTitle("认证错误")
							.setMessage("视频或照片已被篡改，请重新录制视频")
							.setPositiveButton("重录", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Starts the recorder without finishing this activity. The
									// "稍后" button has no listener, so it only dismisses the
									// dialog.
									intent = new Intent(context, RecorderActivity.class);
									startActivity(intent);
								}
							})
							.setNegativeButton("稍后", null)
							.show();
				}
			});
			// Set on the worker thread as soon as the dialog is posted, so run skips zipping
			// without waiting for the user's choice.
			valid = false;
		}
		return valid;
	}

	/**
	 * 压缩临时目录中的全部文件
	 */
	private boolean doZip()
	{
		// The whole temp directory is zipped, not just the four files checked by isOrigin.
		File sourceFile = new File(PathHelper.getTmpPath(context));
		// listFiles returns null when the tmp directory is missing. zipFiles then throws, and
		// doZip gives false, as it does when a file could not be read.
		File[] files = sourceFile.listFiles();
		try
		{
			return zipFiles(files);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 把接受的全部文件打成压缩包，写入压缩文件路径
	 * 
	 * @param files 要被压缩的文件列表
	 * @return 所有文件都存在且读取成功时为true
	 * @throws Exception
	 */
	public boolean zipFiles(File[] files) throws Exception
	{
		boolean allRead = true;
		// Opening the zip output is outside the per-file try, so a failure here throws to doZip,
		// which returns false.
		File zipfile = new File(PathHelper.getZipPath(context));
		FileOutputStream out = new FileOutputStream(zipfile);
		ZipOutputStream zipOut = new ZipOutputStream(out);
		for (int i = 0; i < files.length; i++)
		{
			// A missing file clears allRead, but the FileInputStream below still runs. It throws
			// FileNotFoundException, which is caught per file, so the loop goes on with the next
			// one.
			boolean exists = files[i].exists();
			try
			{
				if (!exists)
				{
					allRead = false;
				}

				FileInputStream in = new FileInputStream(files[i]);
				String fileName = files[i].getName();
				// Each entry is named by the bare file name. listFiles returns one flat directory
				// level, so the names are distinct. A subdirectory fails at FileInputStream and is
				// caught like an unreadable file.
				ZipEntry entry = new ZipEntry(fileName);
				zipOut.putNextEntry(entry);
				int count;
				// Copies in 512-byte chunks; read returns -1 at end of file, which ends the loop.
				byte[] buffer = new byte[512];
				while ((count = in.read(buffer)) != -1)
				{
					zipOut.write(buffer, 0, count);
				}
				in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				allRead = false;
			}
		}
		zipOut.close();
		out.close();
		// Every readable file is still in the archive even when this is false. For example, with
		// five temp files and one unreadable, four entries are written, false comes back, and the
		// handler shows the zip-failure toast.
		return allRead;
	}
}
