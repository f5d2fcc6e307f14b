/*
 * Base for fragment-hosting activities with the same set-up and double-call exit as BaseActivity,
 * but without a progress dialog. onCreate drops saved state, hides the title bar, registers the
 * activity with the App's activity manager and sends volume keys to the music stream.
 */
package cn.telvilia.certification.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.widget.Toast;

import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

import java.io.File;

/**
 * 
 * 碎片的基类
 *
 */
public class BaseFragmentActivity extends FragmentActivity{
	
	/**
	 * The first Exit call sets this flag and a delayed task clears it after 2000 ms; a second call
	 * while it is true quits.
	 */
	private boolean isExit=false;//判断是否是退出
	private final String TAG="BaseFragmentActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved fragments are not restored: each subclass adds its AddressFragment anew in
		// onCreate, and that fragment takes its Context in the constructor.
		super.onCreate(null);
		// This must run before any content is set, so subclasses call super.onCreate before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//把该活动放入堆栈当中了
	    App  application = (App)getApplication();
	    application.getActivityManager().pushActivity(this);
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * 退出整个软件
	 */
	public void Exit(final Context context){
		if(!isExit) {
			//如果没有退出状态参数
			Toast.makeText(this, "再次点击退出", Toast.LENGTH_SHORT).show();
			isExit=true;
			Handler handler=new Handler();
			handler.postDelayed(new Runnable() {
				
				public void run() {
					isExit=false;
				}
			}, 2000);
		}else{
			/*删除临时图片以及压缩包*/
			PathHelper.deleteDirectory(PathHelper.getTmpPath(context));
			new File(PathHelper.getZipPath(context)).delete();
			String session_key=SharedPreferencesHelper.getSessionKeyFromXML(context);
			// The exit request uses the session key saved in preferences, and the activity
			// manager's exit is called afterwards.
			HttpHelper.getInstance().requestExit(session_key,context);
			App  application = (App)getApplication();
		    application.getActivityManager().exit();
		}
		
	}
}
