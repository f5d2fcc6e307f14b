/*
 * Shows the result of an upload and lets the user retry, log out, re-register, record again or
 * open the archive. init() sets the notice text, and for a failed outcome a retry dialog, from the
 * "uploaded" extra. It then wires every button to the one onClick switch and fills the account
 * fields from SharedPreferencesHelper. onClick branches on the view id: exit and next both send
 * requestExit with the stored session key before leaving. The video button first starts the
 * asynchronous isSuccess() query, then replaces this screen with the recorder.
 */
package cn.telvilia.certification.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.telvilia.certification.R;
import cn.telvilia.certification.constants.Constants;
import cn.telvilia.certification.dialog.MoreMenu;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;
import cn.telvilia.certification.view.ButtonEx;

import java.io.File;

/**
 * Shows the outcome of an upload, chosen by the "uploaded" extra: SUCCESS, FAILURE (an error with
 * a retry dialog) or ERROR (a failure with a retry dialog). Any other value leaves the notice text as
 * laid out and shows no dialog.
 */
public class UploadCompleteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept as a field so the anonymous dialog and handler callbacks can pass the activity where a
     * Context is needed.
     */
    private final Context context = this;
    private TextView tvNotice;
    private TextView tvUserName;
    private TextView tvPssWd;
    private TextView tvYourPssWd;

    private ButtonEx btnNext;
    private ButtonEx btnExit;

    private ImageButton ibCertArchive;
    private ImageButton ibCertVideo;
    private ImageButton ibMore;
    /**
     * Shared by every navigation branch; each branch assigns a fresh Intent before calling
     * startActivity.
     */
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_complete);
        init();
    }

    private void init() {
        tvNotice = (TextView) findViewById(R.id.tvNotice);
        // A missing "uploaded" extra defaults to FAILURE, so it is handled as an upload error.
        switch (getIntent().getIntExtra("uploaded", Constants.FAILURE)) {

            case Constants.SUCCESS:
                tvNotice.setText("上传成功！");
                break;

            case Constants.FAILURE:

                tvNotice.setText("上传错误！");
                // The retry button opens RecordCompletedActivity without calling finish(), so this
                // screen stays on the back stack beneath it.
                AlertDialog dlgReUpload = new AlertDialog.Builder(context)
                        .setTitle("上传错误")
                        .setMessage(getIntent().getStringExtra("uploaded_err") + "\n点击确认重新上传")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                intent = new Intent(UploadCompleteActivity.this, RecordCompletedActivity.class);
                                startActivity(intent);

                            }
                        }).show();
                // Called after show() so a tap outside the dialog does not dismiss it; the back
                // key can still cancel it because setCancelable is left untouched.
                dlgReUpload.setCanceledOnTouchOutside(false);
                break;

            case Constants.ERROR:
                tvNotice.setText("上传失败！\n请在流畅的网络环境下上传");

                AlertDialog dlgReUpload1 = new AlertDialog.Builder(context)
                        .setTitle("上传失败")
                        .setMessage("请确保网络流畅，点击确认重新上传")
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                intent = new Intent(UploadCompleteActivity.this, RecordCompletedActivity.class);
                                startActivity(intent);

                            }
                        }).show();
                dlgReUpload1.setCanceledOnTouchOutside(false);
                break;
        }

        btnNext = (ButtonEx) findViewById(R.id.btnNext);
        btnExit = (ButtonEx) findViewById(R.id.btnExit);

        ibCertArchive = (ImageButton) findViewById(R.id.ibData);
        ibCertVideo = (ImageButton) findViewById(R.id.ibCenter);
        ibMore = (ImageButton) findViewById(R.id.ibMore);

        btnNext.setOnClickListener(this);
        btnExit.setOnClickListener(this);

        ibCertArchive.setOnClickListener(this);
        ibCertVideo.setOnClickListener(this);
        ibMore.setOnClickListener(this);

        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvPssWd = (TextView) findViewById(R.id.tvPssWd);

        tvYourPssWd = (TextView) findViewById(R.id.tvYourPssWd);

        // The application object must be an App instance, or this cast throws ClassCastException.
        App application = (App) getApplication();

        // Only the registration flow shows the stored password; any other flow shows the user name
        // but blanks both the password and its label.
        if (application.isFromReg()) {
            tvUserName.setText(SharedPreferencesHelper.getFromXML(context).getUserName());
            tvPssWd.setText(SharedPreferencesHelper.getFromXML(context).getPssWd());
        } else {
            tvUserName.setText(SharedPreferencesHelper.getFromXML(context).getUserName());
            tvPssWd.setText("");
            tvYourPssWd.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnExit:
                new AlertDialog.Builder(context)
                        .setTitle("退出")
                        .setMessage("是否退出程序？")
                        .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The server is told to end the session before local cleanup: the
                                // temp directory and the zip are removed, and then the activity
                                // manager closes the tracked activities.
                                String session_key = SharedPreferencesHelper.getSessionKeyFromXML(context);
                                HttpHelper.getInstance().requestExit(session_key, context);

                                PathHelper.deleteDirectory(PathHelper.getTmpPath(context));

                                File file = new File(PathHelper.getZipPath(context));
                                file.delete();

                                App application = (App) getApplication();
                                application.getActivityManager().exit();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();

                break;

            case R.id.btnNext:

                // Logs the session out on the server, then opens registration and finishes, so
                // back does not return here.
                String session_key = SharedPreferencesHelper.getSessionKeyFromXML(context);
                HttpHelper.getInstance().requestExit(session_key, context);

                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                finish();

                break;

            case R.id.ibCenter:
                // Fires the result request before this activity finishes; the reply is handled
                // later by the handler created inside isSuccess().
                isSuccess();

                intent = new Intent(this, RecorderActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.ibMore:

                Dialog moreMenu = new MoreMenu(this);
                // The window is fetched and its gravity set before show() so the menu appears
                // anchored to the bottom-right corner.
                Window window = moreMenu.getWindow();
                window.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                moreMenu.show();
                break;

            case R.id.ibData:

                // No finish() here, so leaving the archive screen returns to this one.
                intent = new Intent(this, CertArchiveActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Asks the server for the result. If the reply has SUCCESS and obj STATUS_SUCCESS, the video button is
     * disabled and shows the stop image. msg.obj must be an Integer; a null obj would fail when
     * unboxed.
     */
    @SuppressLint("HandlerLeak")
    private void isSuccess() {

        // A Handler built with the no-argument constructor binds to the calling thread's Looper,
        // here the main thread, so handleMessage can touch views.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {

                    case Constants.SUCCESS:
                        switch ((Integer) msg.obj) {
                            case Constants.STATUS_SUCCESS:
                                // The listener is removed and clickability is turned off together,
                                // so the disabled image cannot trigger onClick.
                                ibCertVideo.setOnClickListener(null);
                                ibCertVideo.setImageResource(R.drawable.btn_enter_stop);
                                ibCertVideo.setClickable(false);
                                break;
                        }
                        break;
                }
            }
        };
        String session_key = SharedPreferencesHelper.getSessionKeyFromXML(context);
        HttpHelper.getInstance().requestResult(handler, session_key, context);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press calls super.Exit; auto-repeats from a held key
        // are ignored, and super.onKeyDown is never called.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            super.Exit(context);
        }

        return false;
    }

}
