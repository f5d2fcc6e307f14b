/*
 * Collects registration input, checks each field as it loses focus, and submits everything to the
 * server once the disclaimer is accepted. onCreate builds the screen through init. init finds the
 * views, registers this activity as the focus listener of every EditText, and adds an
 * AddressFragment for the region selection. onFocusChange shows a green hint when a field gains
 * focus. When the field loses focus, it copies the text into the matching str field and shows a
 * red error if RegexHelper rejects a non-empty value. Clicking ibCertification re-reads and checks
 * every field through isLegal and sends the request through HttpHelper; a SUCCESS reply stores the
 * session key and credentials and opens RecorderActivity.
 */
package cn.telvilia.certification.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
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
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.telvilia.certification.R;
import cn.telvilia.certification.constants.Constants;
import cn.telvilia.certification.dialog.DisclamerDialog;
import cn.telvilia.certification.entity.User;
import cn.telvilia.certification.entity.UserInfo;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.OnDisclamerListener;
import cn.telvilia.certification.tools.RegexHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;
import cn.telvilia.certification.view.ImageButtonEx;

/**
 * 注册Activity
 */
@SuppressLint("ResourceAsString")
public class RegisterActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener{

	    // 类名
		private final String TAG = "RegisterActivity";
		
	    //上下文
		private Context context = this;            
		
	    // 基础按钮
		private TextView tvIDNoNotice, tvNameNotice,
						 tvUserNameNotice, tvPssWdNotice1, tvPssWdNotice2,
						 tvPhoneNotice, tvLiveNotice, tvUnitNotice;
		/**
		 * Each input field is registered with onFocusChange and has a matching notice TextView,
		 * which shows the hint or the error for that field.
		 */
		private EditText etIDNo, etName, etUserName,
				         etPssWd1, etPssWd2,
				         etPhone, etLive, etUnit;
		private Button btnDisclaimer;
		/**
		 * Set by disclamerListener from the dialog's choice; ibCertification refuses to submit
		 * while it is unchecked.
		 */
		private CheckBox cbDisclaimer;

	    // 功能性界面按钮
		private LinearLayout tvReturnToLogin;
		private ImageButtonEx ibCertification;
		/**
		 * Reused for every navigation in this activity; it only holds the Intent that was started
		 * last.
		 */
		private Intent intent;

	    // 基础数据变量
		private String strUserName, strPssWd1, strPssWd2, strName, strIDNo, strPhone, strUnit, strLive;

		// 用于获取颜色资源数值的接口
		private Resources resource;
		
		// 设置文本颜色的颜色列表
		private ColorStateList colorGreen, colorRed;

		// 行政区域Fragment
		private AddressFragment addrFragment;
		
		// 覆写onCreate()函数
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// requestWindowFeature must run before setContentView, or Android throws. init must
			// run after setContentView because it looks up views in activity_register.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_register);
			init();
		}
		
		// 覆写onKeyDown()函数
		public boolean onKeyDown(int keyCode,KeyEvent event){
            
            // 判断是否点击了返回键且是否重复按下返回键
            if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {
                    // 调用Exit()退出
            		super.Exit(context);
                   // Returning false without calling super.onKeyDown skips the default back
                   // handling and leaves the outcome to Exit. Repeated back events and all other
                   // keys go on to super below.
                   return false;
            }
                
           return super.onKeyDown(keyCode, event);
        }
		
		/**
		 *  函数名：      init
		 *  功能：        对上下文中的组件进行初始化设置
		 *  @TargetApi：  指定匹配的最低API级别，用于规避Lint检查异常
		 */	
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void init(){
			
			// 获取ColorStatelist类型颜色列表
			resource = getBaseContext().getResources();                       
			// Resolved once, so onFocusChange can switch a notice between green and red without
			// further resource lookups.
			colorGreen = resource.getColorStateList(R.color.notice_green);
			colorRed = resource.getColorStateList(R.color.notice_red);	
			
			// 获取Activity中的EditText
			etUserName = (EditText)findViewById(R.id.etUserName);
			etPssWd1 = (EditText)findViewById(R.id.etPssWd1);
			etPssWd2 = (EditText)findViewById(R.id.etPssWd2);
			etName = (EditText)findViewById(R.id.etName);
			etIDNo = (EditText)findViewById(R.id.etIDNo);
			etPhone = (EditText)findViewById(R.id.etPhone);
			etLive = (EditText)findViewById(R.id.etLive);
			etUnit = (EditText)findViewById(R.id.etUnit);
			
			// 设置身份证号码输入格式
			InputFilter[] filterArray = new InputFilter[]{
			        new InputFilter.AllCaps(),                          // 大写模式     
			        new InputFilter.LengthFilter(18)                    // 输入长度控制
			};
			// setFilters replaces any filters the layout declared. AllCaps turns a typed x into X,
			// and LengthFilter stops input at 18 characters, so RegexHelper.isIDNo never sees more
			// than 18.
			etIDNo.setFilters(filterArray);
			
			// get TextViews displaying notice
			tvUserNameNotice = (TextView)findViewById(R.id.tvUserNameNotice);
			tvPssWdNotice1 = (TextView)findViewById(R.id.tvPssWdNotice1);
			tvPssWdNotice2 = (TextView)findViewById(R.id.tvPssWdNotice2);
			tvNameNotice = (TextView)findViewById(R.id.tvNameNotice);
			tvIDNoNotice =  (TextView)findViewById(R.id.tvIDNoNotice);
			tvPhoneNotice =  (TextView)findViewById(R.id.tvPhoneNotice);
			tvLiveNotice =  (TextView)findViewById(R.id.tvLiveNotice);
			tvUnitNotice =  (TextView)findViewById(R.id.tvUnitNotice);
			
			// get EditText's inputed string
			strUserName = etUserName.getText().toString();
			// Initial snapshot of the fields. isLegal reads them all again before any submission,
			// so until then these values matter only to onFocusChange, for example strPssWd1 in
			// the confirmation check.
			strPssWd1 = etPssWd1.getText().toString();
			strPssWd2 = etPssWd2.getText().toString();
			strName = etName.getText().toString();
			strPhone = etPhone.getText().toString();
			strIDNo = etIDNo.getText().toString();
			strLive = etLive.getText().toString();
			strUnit = etUnit.getText().toString();
			
			// 为各个输入框设置焦点监听器
			etUserName.setOnFocusChangeListener(this);
			// Only focus changes are watched, not typing, so checks run when the user leaves a
			// field.
			etPssWd1.setOnFocusChangeListener(this);
			etPssWd2.setOnFocusChangeListener(this);
			etName.setOnFocusChangeListener(this);
			etIDNo.setOnFocusChangeListener(this);
			etPhone.setOnFocusChangeListener(this);
			etLive.setOnFocusChangeListener(this);
			etUnit.setOnFocusChangeListener(this);
			
			// 建立碎片管理器和碎片事务处理
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
			// 添加碎片
			addrFragment = new AddressFragment(context); 
			// addrFragment is kept so that isLegal, the submit path and the ID-number focus
			// handler can read and update the selected region; commit below schedules the
			// transaction rather than running it at once.
			ft.add(R.id.fragment_SSX, addrFragment);
			
			// 提交碎片
			ft.commit();
			
			// Disclaimer
			cbDisclaimer = (CheckBox)findViewById(R.id.cbDisclaimer);
			btnDisclaimer = (Button)findViewById(R.id.btnDisclaimer);
			
			// 功能性按钮
			ibCertification = (ImageButtonEx)findViewById(R.id.ibCertification);  
			tvReturnToLogin = (LinearLayout) findViewById(R.id.tvReturnToLogin);
			
			// set listeners for Buttons
			btnDisclaimer.setOnClickListener(this);
			ibCertification.setOnClickListener(this);
			tvReturnToLogin.setOnClickListener(this);
		}					
		
		/**
		 * Passed to every DisclamerDialog; its two callbacks set the checkbox so it reflects the
		 * latest choice made in the dialog.
		 */
		OnDisclamerListener disclamerListener = new OnDisclamerListener() {
			
			@Override
			public void onDisagree() {
				cbDisclaimer.setChecked(false);
				
			}
			
			@Override
			public void onAgree() {
				cbDisclaimer.setChecked(true);
				
			}
		};
		
		/**
		 *  @Override
		 *  函数名：                 onClick
		 *  功能：                   为本Activity提供点击事件处理
		 *  @param View：            被点击的组件，通过getId( )来获取组件的ID
		 */	
		@SuppressLint("HandlerLeak")
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			
                /*** 免责声明相关点击事件 ***/
				case R.id.btnDisclaimer:			// 免责声明按钮
					// A new dialog is built on every click of btnDisclaimer.
					Dialog dlgDisclaimer = new DisclamerDialog(this, disclamerListener);
					dlgDisclaimer.show();
					break;
			
				/*** 功能性点击事件 ***/
				case R.id.ibCertification:			// 实名认证界面之跳转
										
					// The disclaimer gate comes first, so no field is checked until the box is
					// ticked.
					if(!cbDisclaimer.isChecked()){         // if not agree, hint and break
						Toast.makeText(context,"请同意免责协议",Toast.LENGTH_LONG).show();
						break;
					}
					
					// isLegal re-reads every EditText, so user and info are built from the current
					// text rather than from values cached at the last focus change.
					if(isLegal()){                       // 传送注册请求
						// 封装账户信息，密码和用户信息
						User user = new User(strUserName, strPssWd1);
						// The region passed here is the same getBelonging value that isLegal just
						// checked with RegexHelper.isSelected.
						UserInfo info = new UserInfo(strName, strIDNo, strPhone, strLive, strUnit, addrFragment.getBelonging());
						
						// 生态服务器回包消息处理	
						Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {	
								super.handleMessage(msg);
								
								switch (msg.what){
								case Constants.SUCCESS:
									
									// On SUCCESS, msg.obj carries the session key string. It is
									// stored before RecorderActivity starts, and ResultActivity
									// later reads it back through getSessionKeyFromXML.
									String session_key = (String)msg.obj;
									
									// save session_key to preference
									SharedPreferencesHelper.saveSessionKeyToXML(context, session_key);
									((App)getApplication()).setFromReg(true);
									
									// notice register success
									Toast.makeText(context,"注册成功",Toast.LENGTH_SHORT).show();
									
									// transform to recorder activity
									intent = new Intent(context, RecorderActivity.class);
									startActivity(intent);
									
									// Credentials are stored only after a successful registration;
									// on a later launch SplashActivity opens LoginActivity only
									// when a user name and password are stored.
									SharedPreferencesHelper.saveToXML(context, strUserName,strPssWd1);
									RegisterActivity.this.finish();	
									
									break;
								// Any other what value is ignored by this handler, and the form
								// stays open.
								default:
									
								}
								
							}					
			        	};
						
						// 开始请求注册
						HttpHelper.getInstance().requestReg(handler,user,info,context);
											
					}
					
					break;

				case R.id.tvReturnToLogin:			// 返回登陆界面
					// finish removes this activity, so pressing back from LoginActivity does not
					// return to the form.
					intent = new Intent(this, LoginActivity.class);
				    startActivity(intent);
				    this.finish();						
					
					break;                          // tvReturnToLogin
			}
				
		}
		
		/**
		 *  函数名：             isLegal
		 *  功能：               判断输入信息是否合法
		 *  @return  boolean：   返回输入信息是否合法
		 */	
        private boolean isLegal(){
        	
        	// get string
        	strUserName = etUserName.getText().toString();
			strPssWd1 = etPssWd1.getText().toString();
			strPssWd2 = etPssWd2.getText().toString();
			strName = etName.getText().toString();
			strPhone = etPhone.getText().toString();
			strIDNo = etIDNo.getText().toString();
			strLive = etLive.getText().toString();
			strUnit = etUnit.getText().toString();
        	
        	// Because && short-circuits, the checks run in this order and stop at the first
        	// failure; with a bad password, isName, isIDNo, isPhone and isSelected are never
        	// called. etLive and etUnit are read but not checked here.
        	return RegexHelper.isUserName(context, strUserName) && RegexHelper.isPssWd(context, strPssWd1) && 
        		   RegexHelper.isSame(context, strPssWd1, strPssWd2) && RegexHelper.isName(context, strName) &&
        		   RegexHelper.isIDNo(context, strIDNo) && RegexHelper.isPhone(context, strPhone) &&
        		   RegexHelper.isSelected(context, addrFragment.getBelonging());
		}

		/**
		 *  @Override
		 *  函数名：                 onFocusChange
		 *  功能：                   为本Activity提供焦点改变事件的处理
		 *  @param View             焦点发生改变的组件
		 *  @param hasFocus         当前组件的Focus属性
		 */	
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		@Override
		public void onFocusChange(View v, boolean hasFocus) {	
			
			// id and focus state are joined without a separator, so id 42 with focus logs as
			// 42true.
			Log.i(TAG, "检测当前焦点情况，当前控件" + v.getId() + v.hasFocus());
			
			// Tests v.hasFocus() rather than the hasFocus argument; the two if blocks are
			// independent, but only one of them can match a given state.
			if(v.hasFocus()){
				switch(v.getId()){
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
				case R.id.etUserName:
					tvUserNameNotice.setText(R.string.notice_username);
					tvUserNameNotice.setTextColor(colorGreen);
					break;
				case R.id.etPssWd1:
					tvPssWdNotice1.setText(R.string.notice_psswd1);
					tvPssWdNotice1.setTextColor(colorGreen);
					break;
				case R.id.etPssWd2:
					tvPssWdNotice2.setText(R.string.notice_psswd2);
					tvPssWdNotice2.setTextColor(colorGreen);
					break;
				}
			}
			if(!v.hasFocus()){
				switch(v.getId()){
				case R.id.etName:
					strName = etName.getText().toString();
					// An empty field clears the notice instead of showing an error, so empty
					// values are left to isLegal when the form is submitted.
					if(!strName.isEmpty()&&!RegexHelper.isName(context, strName)) {
						tvNameNotice.setText(R.string.err_notice_name);
						tvNameNotice.setTextColor(colorRed);
					}else {
						tvNameNotice.setText("");
					}
					break;
				case R.id.etIDNo:
					strIDNo = etIDNo.getText().toString();
					if(!strIDNo.isEmpty()&&!RegexHelper.isIDNo(context, strIDNo)) {
						tvIDNoNotice.setText(R.string.err_notice_idno);
						tvIDNoNotice.setTextColor(colorRed);
					}else {
						// Only a non-empty ID number that isIDNo accepts is passed to
						// addrFragment.refreshFromCode.
						if(!strIDNo.isEmpty()){
							addrFragment.refreshFromCode(strIDNo);
						}
						tvIDNoNotice.setText("");
					}
					break;
				case R.id.etPhone:
					strPhone = etPhone.getText().toString();
					if(!strPhone.isEmpty()&&!RegexHelper.isPhone(context, strPhone)) {
						tvPhoneNotice.setText(R.string.err_notice_phone);
						tvPhoneNotice.setTextColor(colorRed);
					}else {
						tvPhoneNotice.setText("");
					}
					// 此处不中断，继续执行etLive分支
				case R.id.etLive:
					// Reached when etLive loses focus and also, by fall-through, when etPhone
					// does; etLive has no format check, so its notice is only cleared.
					strLive = etLive.getText().toString();
					tvLiveNotice.setText("");
					break;
				case R.id.etUnit:
					// Like etLive, the unit field is only re-read and its notice cleared, with no
					// format check.
					strUnit = etUnit.getText().toString();
					tvUnitNotice.setText("");
					break;
				case R.id.etUserName:
					strUserName = etUserName.getText().toString();
					if(!strUserName.isEmpty()&&!RegexHelper.isUserName(context, strUserName)) {
						tvUserNameNotice.setText(R.string.err_notice_username);
						tvUserNameNotice.setTextColor(colorRed);
					}else {
						tvUserNameNotice.setText("");
					}
					break;
				case R.id.etPssWd1:
					strPssWd1 = etPssWd1.getText().toString();
					if(!strPssWd1.isEmpty()&&!RegexHelper.isPssWd(context, strPssWd1)) {
						tvPssWdNotice1.setText(R.string.err_notice_psswd1);
						tvPssWdNotice1.setTextColor(colorRed);
					}else {
						tvPssWdNotice1.setText("");
					}
					break;
				case R.id.etPssWd2:
					strPssWd2 = etPssWd2.getText().toString();
					// Unlike the other fields, this check also runs when the confirmation is
					// empty. It compares against strPssWd1, the value read when etPssWd1 last lost
					// focus or was last read by init or isLegal.
					if(!RegexHelper.isSame(context, strPssWd1, strPssWd2)) {
						tvPssWdNotice2.setText(R.string.err_notice_psswd2);
						tvPssWdNotice2.setTextColor(colorRed);
					}else {
						tvPssWdNotice2.setText("");
					}
					break;
				}
			
			}	
		}
}
