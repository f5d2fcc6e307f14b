/*
 * Shows a login form filled in with stored credentials and sends them to the server through
 * HttpHelper. A valid form disables the login button and shows progress until the reply handler
 * decides where to go: the recorder when the status is STATUS_NO_VIDEO, the result screen for any
 * other status. Registration replaces this screen, the forgot-password link opens a dialog, and
 * the back key goes through the base class Exit.
 */
package cn.telvilia.certification.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.telvilia.certification.R;
import cn.telvilia.certification.constants.Constants;
import cn.telvilia.certification.dialog.ForgetPssWdDialog;
import cn.telvilia.certification.entity.User;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.RegexHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;
import cn.telvilia.certification.view.ButtonEx;

public class LoginActivity extends BaseActivity implements OnClickListener {
	private final String TAG = "LoginActivity";
	private Context context = this;

	private EditText etUserName;
	private EditText etPssWd;
	private TextView tvRegister;
	private TextView tvForgetPssWd;
	private ButtonEx btnCertification;
	/**
	 * Shared by every navigation path, and each path creates a new Intent.
	 */
	private Intent intent;

	private String strUserName;
	private String strPssWd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		init();
	}

	private void init() {
		etUserName = (EditText) findViewById(R.id.etUserName);
		etPssWd = (EditText) findViewById(R.id.etPssWd);

		// Both values come from what SharedPreferencesHelper stored. The User object only carries
		// them into the fields.
		User user = new User();
		user.setUserName(SharedPreferencesHelper.getFromXML(this).getUserName());
		user.setPssWd(SharedPreferencesHelper.getFromXML(this).getPssWd());
		etUserName.setText(user.getUserName());
		etPssWd.setText(user.getPssWd());

		tvRegister = (TextView) findViewById(R.id.tvRegister);
		tvForgetPssWd = (TextView) findViewById(R.id.tvForgetPssWd);
		btnCertification = (ButtonEx) findViewById(R.id.btnCertification);

		tvRegister.setOnClickListener(this);
		tvForgetPssWd.setOnClickListener(this);
		btnCertification.setOnClickListener(this);
	}

	@SuppressLint({ "HandlerLeak", "ResourceAsColor" })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvRegister:
			intent = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivity(intent);
			// Login is closed once the register screen starts.
			finish();
			break;
		case R.id.tvForgetPssWd:
			Dialog dlgForgetPssWd = new ForgetPssWdDialog(context);
			dlgForgetPssWd.show();
			break;
		case R.id.btnCertification:
			login();
			break;
		default:
			break;
		}
	}

	private void login() {
		// The button is disabled and progress shown before validation, so invalid input must undo
		// both in the else branch below.
		btnCertification.setEnabled(false);
		btnCertification.setBackgroundResource(R.drawable.btn_login_enable_false);
		showProgress();
		if (isLegal()) {
		User user = new User(strUserName, strPssWd);
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				hiddenProgress();

				// LOGIN_ERROR is the only reply that re-enables the button. After SUCCESS the activity
				// finishes, and other codes hide progress but leave the button disabled.
				if (msg.what == Constants.LOGIN_ERROR) {
					btnCertification.setEnabled(true);
					btnCertification
							.setBackgroundResource(R.drawable.btn_login_selector);
				}

				if (msg.what == Constants.SUCCESS) {
					// obj is an Integer status. STATUS_NO_VIDEO opens the recorder; any other value is passed on
					// as the "status" extra to ResultActivity.
					switch ((Integer) msg.obj) {
					case Constants.STATUS_NO_VIDEO:
						intent = new Intent(context, RecorderActivity.class);
						startActivity(intent);
						finish();
						break;
					default:
						intent = new Intent(context, ResultActivity.class);
						intent.putExtra("status", ((Integer) msg.obj).intValue());
						startActivity(intent);
						finish();
					}
				}
			}
		};
		HttpHelper.getInstance().requestLogin(handler, user, context);
		}else{
			// Validation failed: nothing is sent, the button is restored and progress is hidden.
			btnCertification.setEnabled(true);
			btnCertification.setBackgroundResource(R.drawable.btn_login_selector);
			hiddenProgress();
		}
		}

	/**
	 * Reads both fields into strUserName and strPssWd and accepts them only if RegexHelper
	 * approves each. The password check is skipped when the user name fails.
	 */
	private boolean isLegal() {
		strUserName = etUserName.getText().toString();
		strPssWd = etPssWd.getText().toString();

		if (RegexHelper.isUserName(this, strUserName)
				&& RegexHelper.isPssWd(this, strPssWd)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event calls Exit. The method returns false for every key and never
		// calls super, so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			super.Exit(context);
		}
			return false;
	}
}
