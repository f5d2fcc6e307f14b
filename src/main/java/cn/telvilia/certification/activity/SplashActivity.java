/*
 * Shows an advertising background, starts requests for config, ads, address data and the version,
 * and after a delay opens LoginActivity or RegisterActivity. On first use, HelperActivity runs
 * first, and init starts only when onActivityResult receives IS_FIRST_TIME_USE. init sets
 * mDelayMillis from the advertising preference, given in seconds, and then posts startNextActivity
 * after that delay. A version reply may show an update dialog that opens the update URL,
 * independent of the timed switch.
 */
package cn.telvilia.certification.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import cn.telvilia.certification.R;
import cn.telvilia.certification.constants.Constants;
import cn.telvilia.certification.entity.User;
import cn.telvilia.certification.entity.VersionContainer;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

/**
 * 启动界面
 *
 */


public class SplashActivity extends BaseActivity{
	
	private Context context = this;		//上下文
	private final String TAG = "SplashActivity";
	
	private Intent intent;
	private RelativeLayout rlBackGround;		//广告页背景
	private Handler mHandler;					//用以检测当前版本号
	
	//advertising
	private int mDelayMillis = 3000;    //Delay Time of advertising - default value
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		
		if(SharedPreferencesHelper.isFirstTimeUse(context)){	//test for first use
			intent = new Intent(context, HelperActivity.class);
			intent.putExtra("isFirstTimeUse", true);
			startActivityForResult(intent, Constants.IS_FIRST_TIME_USE);
		}else{
			init();
		}
		
	}
	
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Any result for IS_FIRST_TIME_USE, including a cancelled one, starts init, so the splash
		// flow continues once the helper closes.
		if(requestCode==Constants.IS_FIRST_TIME_USE){
			init();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init(){
		
		//read ad from inner 
		PathHelper.copyBackGround(context);
		
		// copyBackGround is called first, ahead of decoding the file at getBackGroundPath. RGB_565
		// stores 2 bytes per pixel instead of 4, and inDither reduces the banding that the lower
		// colour depth causes.
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565; 
		options.inDither = true;
		
		Bitmap bmBg = BitmapFactory.decodeFile(PathHelper.getBackGroundPath(context), options);
		BitmapDrawable bdBg = new BitmapDrawable(bmBg);
		
		rlBackGround = (RelativeLayout)findViewById(R.id.ad_back_ground);
		rlBackGround.setBackgroundDrawable(bdBg);
		
		// request config
		HttpHelper.getInstance().requestConfig(context);
		
		// request advertising
        HttpHelper.getInstance().requestAd(context);
		
		// initialize address database
		PathHelper.copyAddrDB(context);
		
		// set delay time of advertising page
		setDelayMillis(context.getSharedPreferences(Constants.XMLName, Context.MODE_PRIVATE).getInt("advertising", 3)*1000);
		
		// request address data
		Handler addrHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
		// The reply only reaches super.handleMessage, so the address data is requested here but
		// its result is not used by this activity.
		HttpHelper.getInstance().requestAddr(addrHandler,context);
				
		//check version
		mHandler=new Handler(){

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);                    //这里是版本库和APP版本比较
					switch (msg.what){
					case Constants.SUCCESS:
						final VersionContainer versionContainer =(VersionContainer)msg.obj;
						// Any difference in the version string prompts, not only a newer one; for
						// example, 1.2 against 1.2.0 shows the dialog.
						if(!versionContainer.getVersion().equals(getVersion())){    //当不一致时更新
							new AlertDialog.Builder(context)
							.setTitle("版本更新")
							.setMessage("有新版本，是否更新？")
							.setPositiveButton("更新",
									new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
							                Uri uri = Uri.parse(versionContainer.getUpdateUrl());
										    
											intent = new Intent(Intent.ACTION_VIEW, uri);
											startActivity(intent);
										}
									})
							.setNegativeButton("下次", null)
							.show();
						}
						
						break;
					}
				}
				
			};
		HttpHelper.getInstance().requestVersion(mHandler, context);
					
		// mDelayMillis is read when postDelayed is called, after setDelayMillis above. A stored
		// advertising value of 5 gives 5000 ms, and a missing key gives 3 × 1000 = 3000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs whether or not the update dialog is still open.
				startNextActivity();
			}
		}, mDelayMillis);		
		
	}
	
	// start the next Activity
	@SuppressLint("NewApi")
    private void startNextActivity(){
		
		User user = new User();
		user.setUserName(SharedPreferencesHelper.getFromXML(this).getUserName());
		user.setPssWd(SharedPreferencesHelper.getFromXML(this).getPssWd());

		// Login is chosen only when both stored values are non-null and neither is
		// SharedPreferencesHelper.ERROR; otherwise the user goes to registration. Either way this
		// activity finishes, so back does not return to the splash.
		if( user.getUserName() != SharedPreferencesHelper.ERROR && user.getPssWd()!= SharedPreferencesHelper.ERROR  && user.getUserName() != null && user.getPssWd() != null){
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			this.finish();
		}else{
			intent = new Intent(this, RegisterActivity.class);
			startActivity(intent);
			this.finish();
		}
	}
	
	/**
	 * 设置广告页延迟的时间
	 * @param delayMillis
	 */
	public void setDelayMillis(int delayMillis){
		this.mDelayMillis = delayMillis;
	}
	
	public String getVersion() {
		String versionName;
		try {	
			// 获取 packagemanager 
			PackageManager manager = this.getPackageManager();
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			versionName = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			// On any lookup failure, this fixed text replaces the version name, and the version
			// check compares it like any other value.
			return "未找到当前版本号";
		}
		return versionName;
	}

	// 覆写onKeyDown()函数
	public boolean onKeyDown(int keyCode,KeyEvent event){
        
        // 判断是否点击了返回键且是否重复按下返回键
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
               // Both paths return false without calling super.onKeyDown, so no key, back
               // included, gets the default handling while the splash is shown.
               return false;
        }
            
       return false;
	}
}
