/*
 * Base for plain activities. onCreate hides the title bar, registers the activity with the App's
 * activity manager and sends volume keys to the music stream. showProgress and hiddenProgress
 * share one ProgressDialog field. Exit must be called twice within 2000 ms before it cleans up
 * temporary files, ends the server session and exits through the activity manager.
 */
package cn.telvilia.certification.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Toast;

import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.PathHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

import java.io.File;

/**
 * 活动的基类
 * 
 */
public class BaseActivity extends Activity {
	private boolean isExit=false;
	private final String TAG="BaseActivity";
	private ProgressDialog progress;
	/**
	 * 显示等待框
	 */
	public void showProgress(){
		// A new dialog is made unless one is showing already.
		if(this.progress==null || !this.progress.isShowing()){
			progress=ProgressDialog.show(this,"提示","请稍候...");
			progress.setCancelable(true);//设置是否可以取消
			progress.setCanceledOnTouchOutside(true);
			progress.setIndeterminate(true);
		}
	}
	
	/**
	 * 隐藏显示
	 */
	public void hiddenProgress(){
		// A dismissed dialog stays in the field, and showProgress creates a fresh one on its next
		// call.
		if(progress != null && progress.isShowing()){
			progress.dismiss();
		}
	}
	
	/**
	 * 去掉标题栏并把该活动放入堆栈
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature works only before content is added, so subclasses must call
		// super.onCreate before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // The cast needs App to be the application class declared for the app.
	    App  application = (App)getApplication();
	    application.getActivityManager().pushActivity(this);
		//设置这个Activity整个声音的处理的问题
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * 退出整个软件
	 */
	public void Exit(final Context context){
		// The first call only shows a toast and sets isExit. A Handler on the calling thread
		// clears the flag after 2000 ms, so only a second call inside that window reaches the exit
		// branch.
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
			String session_key = SharedPreferencesHelper.getSessionKeyFromXML(context);
			// The server exit request carries the session key stored in preferences and is sent
			// before the activity manager's exit is called.
			HttpHelper.getInstance().requestExit(session_key, context);
			App  application = (App)getApplication();
		    application.getActivityManager().exit();
		}
		
	}
}
