/*
 * Loads the signed-in user's profile by session key, shows it in five text fields plus an address
 * picker fragment, checks input as focus moves, and sends the edited profile back on save. init
 * runs once from onCreate: it wires the views, adds the address fragment, starts the profile
 * request and then applies the edit lock, so the reply handler may fill fields that are already
 * locked. The str* fields are scratch values written by both isLegal and onFocusChange; onClick
 * reads them only right after isLegal has refreshed them. Saving, the return link and the back key
 * each remove this activity from the App's activity manager before it finishes.
 */
package cn.telvilia.certification.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telvilia.certification.R;
import cn.telvilia.certification.constants.Constants;
import cn.telvilia.certification.entity.UserInfo;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.RegexHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;
import cn.telvilia.certification.view.ButtonEx;

/**
 * Screen for viewing and editing the user's profile. Fields are filled from the server and saved
 * back through requestUpdateInfo. The "status" extra decides whether name, ID number and address
 * can be changed.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CertArchiveActivity extends BaseFragmentActivity implements
		OnClickListener, OnFocusChangeListener {
	private final String TAG = "CertArchiveActivity";
	private final Context context = this;

	private EditText etName;
	private EditText etIDNo;
	private EditText etPhone;
	private EditText etLive;
	private EditText etUnit;
	private TextView tvNameNotice;
	private TextView tvIDNoNotice;
	private TextView tvPhoneNotice;
	private TextView tvLiveNotice;
	private TextView tvUnitNotice;
	private ButtonEx btnSave;
	private LinearLayout tvReturnToLogin;
	private TextView backTv;

	/**
	 * Notice colours: green for the hint shown when a field gains focus, red for the error shown
	 * when a field loses focus with text its validator rejects.
	 */
	private ColorStateList colorGreen;
	private ColorStateList colorRed;
	private Resources resource;

	private AddressFragment addrFragment;

	/**
	 * Last text read from each field. Both isLegal and onFocusChange write these, and the save
	 * path reads them to build the UserInfo.
	 */
	private String strName;
	private String strIDNo;
	private String strPhone;
	private String strLive;
	private String strUnit;
	/**
	 * Holds the server copy once the profile loads, then is replaced by the UserInfo built for
	 * saving.
	 */
	private UserInfo info;
	/**
	 * Read once in init. It defaults to STATUS_EXAMING when the intent carries no "status" extra.
	 */
	private int status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_cert_archive);
		init();
	}

	@SuppressLint("HandlerLeak")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init() {
		resource = getBaseContext().getResources();
		colorGreen = resource.getColorStateList(R.color.notice_green);
		colorRed = resource.getColorStateList(R.color.notice_red);

		etName = (EditText) findViewById(R.id.etName);
		etIDNo = (EditText) findViewById(R.id.etIDNo);
		etPhone = (EditText) findViewById(R.id.etPhone);
		etLive = (EditText) findViewById(R.id.etLive);
		etUnit = (EditText) findViewById(R.id.etUnit);
		btnSave = (ButtonEx) findViewById(R.id.btnSave);
		tvReturnToLogin = (LinearLayout) findViewById(R.id.tvReturnToLogin);
		backTv= (TextView)findViewById(R.id.back_tv);
		backTv.setText("返回");


		// Letters in the ID number become upper case as they are typed and length is capped at 18,
		// so typing x gives X and a nineteenth character is dropped.
		InputFilter[] filterArray = { new InputFilter.AllCaps(),new InputFilter.LengthFilter(18)};
		etIDNo.setFilters(filterArray);

		tvNameNotice = (TextView) findViewById(R.id.tvNameNotice);
		tvIDNoNotice = (TextView) findViewById(R.id.tvIDNoNotice);
		tvPhoneNotice = (TextView) findViewById(R.id.tvPhoneNotice);
		tvLiveNotice = (TextView) findViewById(R.id.tvLiveNotice);
		tvUnitNotice = (TextView) findViewById(R.id.tvUnitNotice);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// commit only schedules the add. The instance is kept in addrFragment so the reply
		// handler, the lock below and the save path can call it directly.
		addrFragment = new AddressFragment(context);
		ft.add(R.id.fragment_SSX, addrFragment);
		ft.commit();

		// 接收回调数据并且显示
		Handler handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// SUCCESS carries a UserInfo in obj. Other codes are ignored and the fields keep
				// whatever was typed.
				case Constants.SUCCESS:
					info = (UserInfo) msg.obj;
					etName.setText(info.getName());
					etIDNo.setText(info.getIDNo());
					etPhone.setText(info.getPhone());
					etLive.setText(info.getLive());
					etUnit.setText(info.getUnit());
					addrFragment.refreshFromCode(info.getBelonging());
					break;
				default:
					break;
				}
			}
		};
		// The handler is created on the main thread during onCreate, so its replies run there and
		// may update views. requestInfo gets it together with the stored session key.
		final String session_key = SharedPreferencesHelper
				.getSessionKeyFromXML(context);
		HttpHelper.getInstance().requestInfo(handler, session_key, context);
		// 获取当前界面类型
		status = getIntent().getIntExtra("status", Constants.STATUS_EXAMING);
		// 监听焦点变化
		etName.setOnFocusChangeListener(this);
		etIDNo.setOnFocusChangeListener(this);
		etPhone.setOnFocusChangeListener(this);
		etLive.setOnFocusChangeListener(this);
		etUnit.setOnFocusChangeListener(this);

		btnSave.setOnClickListener(this);
		tvReturnToLogin.setOnClickListener(this);

		// 界面类型为2时，姓名、身份证号和地址不可修改
		if (Constants.STATUS_SUCCESS == status) {

			
			// 不能获取焦点，不能编辑
			etName.setFocusable(false);
			// Grey text marks a locked field. Only name and ID number are locked; phone, residence
			// and unit stay editable in every status. A field that cannot take focus never fires
			// onFocusChange, so its notice stays blank.
			etName.setTextColor(Color.LTGRAY);
			etIDNo.setFocusable(false);
			etIDNo.setTextColor(Color.LTGRAY);

			// For STATUS_SUCCESS the address picker is locked together with name and ID number.
			addrFragment.setEnable(false);
		}

	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSave:
			// isLegal must run first because it refreshes the str* fields the UserInfo below is
			// built from. A false result sends nothing.
			if (isLegal()) {

				String session_key = SharedPreferencesHelper
						.getSessionKeyFromXML(context);
				// The address code is read from the fragment at save time, after isLegal has
				// confirmed a selection.
				info = new UserInfo(strName, strIDNo, strPhone, strLive,
						strUnit, addrFragment.getBelonging());
				Handler handler = new Handler() {
					@Override
					public void handleMessage(final Message msg) {
						super.handleMessage(msg);
						switch (msg.what) {
						// Only SUCCESS closes the screen. Any other code leaves it open so the user
						// can try again.
						case Constants.SUCCESS:
							App application = (App) getApplication();
							application.getActivityManager().popActivity(CertArchiveActivity.this);
							finish();
							break;
						
						default:
							break;
						}
					}
				};
				HttpHelper.getInstance().requestUpdateInfo(handler,
						session_key, info, context);
			}
			break;
		case R.id.tvReturnToLogin:
			// Leaves without saving, so unsaved edits are dropped.
			App application = (App) getApplication();
			application.getActivityManager().popActivity(this);
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads all five fields into the str* fields. Name, ID number and phone must pass their
	 * RegexHelper checks and the address fragment must report a selection; the checks stop at the
	 * first failure. Residence and unit are stored but not checked, so they may be empty.
	 */
	private boolean isLegal() {

		strName = etName.getText().toString();
		strPhone = etPhone.getText().toString();
		strIDNo = etIDNo.getText().toString();
		strLive = etLive.getText().toString();
		strUnit = etUnit.getText().toString();

		if (RegexHelper.isName(context, strName)
				&& RegexHelper.isIDNo(context, strIDNo)
				&& RegexHelper.isPhone(context, strPhone)
		&& RegexHelper.isSelected(context, addrFragment.getBelonging())) {
			return true;

		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "点击按钮");

		// Only the first back event is handled: the activity leaves the manager and the default
		// back handling then runs. Repeats and every other key return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			App application = (App) getApplication();
			application.getActivityManager().popActivity(this);
			return super.onKeyDown(keyCode, event);
		} else {
			return false;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Decides by v.hasFocus() rather than the hasFocus argument. Gaining focus shows the
		// field's green hint.
		if (v.hasFocus()) {
			switch (v.getId()) {
			case R.id.etName:

				tvNameNotice.setText(R.string.notice_name);
				tvNameNotice.setTextColor(colorGreen);

				break;
			case R.id.etIDNo:

				tvIDNoNotice.setText(R.string.notice_idno);
				tvIDNoNotice.setTextColor(colorGreen);

				break;
			case R.id.etPhone:

				tvPhoneNotice.setText(R.string.notice_phone);
				tvPhoneNotice.setTextColor(colorGreen);

				break;
			case R.id.etLive:

				tvLiveNotice.setText(R.string.notice_live);
				tvLiveNotice.setTextColor(colorGreen);

				break;
			case R.id.etUnit:

				tvUnitNotice.setText(R.string.notice_unit);
				tvUnitNotice.setTextColor(colorGreen);

				break;
			default:
				break;
			}
		}
		// Losing focus re-reads the field. Empty text clears the notice without calling a
		// validator, so an empty name shows no error here and is only refused by isLegal on save.
		if (!v.hasFocus()) {
			switch (v.getId()) {
			case R.id.etName:

				strName = etName.getText().toString();
				if (strName.isEmpty()
						|| RegexHelper.isName(context, strName)) {
					tvNameNotice.setText("");
				} else {
					tvNameNotice.setText(R.string.err_notice_name);
					tvNameNotice.setTextColor(colorRed);
				}

				break;
			case R.id.etIDNo:

				strIDNo = etIDNo.getText().toString();
				if (strIDNo.isEmpty()
						|| RegexHelper.isIDNo(context, strIDNo)) {
					tvIDNoNotice.setText("");
				} else {
					tvIDNoNotice.setText(R.string.err_notice_idno);
					tvIDNoNotice.setTextColor(colorRed);
				}

				break;
			case R.id.etPhone:

				strPhone = etPhone.getText().toString();
				if (strPhone.isEmpty()
						|| RegexHelper.isPhone(context, strPhone)) {
					tvPhoneNotice.setText("");
				} else {
					tvPhoneNotice.setText(R.string.err_notice_phone);
					tvPhoneNotice.setTextColor(colorRed);
				}

				// 继续执行 etLive 分支
			case R.id.etLive:

				// Residence has no check, so its notice is only cleared. Leaving the phone field
				// also lands here, which re-reads strLive and clears the residence notice as well.
				strLive = etLive.getText().toString();
				tvLiveNotice.setText("");

				break;
			case R.id.etUnit:

				// Unit has no check either, so its text is stored and its notice cleared.
				strUnit = etUnit.getText().toString();
				tvUnitNotice.setText("");

				break;
			default:
				break;
			}

		}
	}
}
