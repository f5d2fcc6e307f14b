/*
 * A pop-up menu at the bottom-right with five buttons, all routed through onClick. It can open the
 * read-only disclaimer, start the help screen, ask before quitting, or go back to login and finish
 * the current activity. Quitting deletes the temporary directory and the zip file, sends an exit
 * request with the stored session key, then calls exit on the application's activity manager.
 */
package cn.telvilia.certification.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cn.telvilia.certification.R;
import cn.telvilia.certification.activity.App;
import cn.telvilia.certification.activity.HelperActivity;
import cn.telvilia.certification.activity.LoginActivity;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

import java.io.File;

public class MoreMenu extends Dialog implements View.OnClickListener {

    private Button btnCancel, btnExit, btnHelp, btnDisclaimer, btnReturnLogin;
    private Intent intent;

    /**
     * Must be an Activity: the exit and return-to-login paths cast it to Activity, so any other
     * Context throws ClassCastException there.
     */
    private Context context;

    public MoreMenu(Context context) {
        super(context, R.style.Dialog_Menu);
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_more_menu);
        this.context = context;
        init();
    }

    private void init() {
        Window window = this.getWindow();
        // Anchors the menu to the bottom-right corner; with setCanceledOnTouchOutside, a tap
        // outside closes it just as the cancel button does.
        window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        window.setWindowAnimations(R.style.Show_Menu);
        this.setCanceledOnTouchOutside(true);
        btnDisclaimer = (Button) findViewById(R.id.btnDisclaimer);
        btnHelp = (Button) findViewById(R.id.btnHelp);
        btnExit = (Button) findViewById(R.id.btnExit);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnReturnLogin = (Button) findViewById(R.id.btnReturnLogin);
        btnDisclaimer.setOnClickListener(this);
        btnHelp.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnReturnLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDisclaimer:
                // Built with the one-argument constructor, so the disclaimer has no agree or
                // disagree buttons and needs no listener.
                Dialog dlgDisclaimer = new DisclamerDialog(context);
                dlgDisclaimer.show();
                hide();
                break;
            case R.id.btnHelp:
                intent = new Intent(context, HelperActivity.class);
                context.startActivity(intent);
                hide();
                break;
            case R.id.btnExit:
                new AlertDialog.Builder(context)
                        .setTitle("退出")
                        .setMessage("是否退出程序？")
                        .setPositiveButton("退出",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Local cleanup runs before the exit request, temp
                                        // directory first and then the zip file. The result of
                                        // delete is ignored, so a missing zip file does not stop
                                        // the exit.
                                        PathHelper.deleteDirectory(PathHelper.getTmpPath(context));
                                        File zipFile = new File(PathHelper.getZipPath(context));
                                        zipFile.delete();
                                        String session_key = SharedPreferencesHelper
                                                .getSessionKeyFromXML(context);
                                        HttpHelper.getInstance().requestExit(session_key, context);
                                        App application = (App) ((Activity) context)
                                                .getApplication();
                                        application.getActivityManager().exit();
                                    }
                                }).setNegativeButton("取消", null).show();
                // The menu hides as soon as the confirmation appears; the confirmation's buttons
                // still work through the captured context.
                hide();
                break;
            case R.id.btnCancel:
                hide();
                break;
            case R.id.btnReturnLogin:
                intent = new Intent(context, LoginActivity.class);
                context.startActivity(intent);
                ((Activity) context).finish();
                dismiss();
                break;
        }

    }

}
