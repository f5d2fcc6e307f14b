/*
 * Shows the review result and offers navigation to the archive, the recorder and a menu. onCreate
 * reads the status extra, adds the matching ExamingFragment, SuccessFragment or FailureFragment,
 * and wires the three ImageButtons to onClick. When the status is already success, the recorder
 * button is disabled instead of wired. Otherwise, pressing it calls isSuccess, which asks the
 * server for the current result using the stored session key, and then opens RecorderActivity.
 */
package cn.telvilia.certification.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import cn.telvilia.certification.R;
import cn.telvilia.certification.constants.Constants;
import cn.telvilia.certification.dialog.MoreMenu;
import cn.telvilia.certification.tools.HttpHelper;
import cn.telvilia.certification.tools.SharedPreferencesHelper;

/**
 * 审核结果页面
 *
 */
  
public class ResultActivity extends BaseFragmentActivity implements View.OnClickListener{      
  
	// 类名
	private String TAG = "ResultActivity";
	
	// 上下文
	private Context context = this;
	
	// Intent
	private Intent intent;
	
	// 碎片
	private ExamingFragment ef;
	private FailureFragment ff;
	private SuccessFragment sf;
	
	// 功能性界面按钮
	private ImageButton ibCertArchive, ibCertVideo, ibMore;
	
	// 审核结果类型状态
	private int status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_result);
		
		// 建立碎片管理器和碎片事务处理
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		// 添加碎片
		status = getIntent().getIntExtra("status", Constants.STATUS_EXAMING);
		// A missing extra counts as STATUS_EXAMING. An unknown value adds no fragment, but the
		// empty transaction is still committed.
		switch (status){
		case Constants.STATUS_EXAMING:
			ef = new ExamingFragment();
			ft.add(R.id.fragment_root, ef);
			break;
		case Constants.STATUS_SUCCESS:
			sf = new SuccessFragment();
			ft.add(R.id.fragment_root, sf);
			break;
		case Constants.STATUS_FAILURE:
			ff = new FailureFragment();
			ft.add(R.id.fragment_root, ff);
			break;
		default:
		}
		
		// 提交碎片
		ft.commit();
		
		// 获取组件，设置点击事件
		ibCertArchive = (ImageButton)findViewById(R.id.ibData);
		ibCertVideo = (ImageButton)findViewById(R.id.ibCenter);
		ibMore = (ImageButton)findViewById(R.id.ibMore);
		
		// 设置点击事件监听器
		ibCertArchive.setOnClickListener(this);
		// For success the button gets no listener and is made unclickable, so the ibCenter case in
		// onClick never runs in that state.
		if(status != Constants.STATUS_SUCCESS){
		    ibCertVideo.setOnClickListener(this);
		}else{
			ibCertVideo.setImageResource(R.drawable.btn_enter_stop);
			ibCertVideo.setClickable(false);
		}
		ibMore.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.ibData:
			intent = new Intent(this,CertArchiveActivity.class);
			// Forwarded so CertArchiveActivity receives the same status this screen was opened
			// with.
			intent.putExtra("status", status);
			startActivity(intent);
			break;
		case R.id.ibCenter:
			// isSuccess only starts an asynchronous request; RecorderActivity is started and this
			// activity finished immediately, without waiting for the reply.
			isSuccess();
			intent = new Intent(this, RecorderActivity.class);
			startActivity(intent);
			this.finish();
			break;
		case R.id.ibMore:
		    
			// 打印Log
			Log.i(TAG, "更多菜单");
			// 设置Dialog
			Dialog moreMenu = new MoreMenu(context);
			// 显示Dialog
			moreMenu.show();

		}	
	}
	
	private void isSuccess(){
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Only a SUCCESS reply whose obj unboxes to STATUS_SUCCESS disables the button;
				// any other reply leaves it unchanged.
				if(msg.what == Constants.SUCCESS)
				    if ((int)msg.obj == Constants.STATUS_SUCCESS){
				    	ibCertVideo.setOnClickListener(null);
						ibCertVideo.setImageResource(R.drawable.btn_enter_stop);
						ibCertVideo.setClickable(false);
				    }
			}
		};
		
		// get session_key from preferences
		String session_key = SharedPreferencesHelper.getSessionKeyFromXML(context);
		
		// request result
		HttpHelper.getInstance().requestResult(handler,session_key,context);
	}

	// 覆写onKeyDown()函数
	public boolean onKeyDown(int keyCode,KeyEvent event){

		// 判断是否点击了返回键且是否重复按下返回键
	  	if(keyCode == KeyEvent.KEYCODE_BACK        // 按下返回按键
	  			&& event.getRepeatCount() == 0)    // 非重复按下
	    {
			// 调用Exit()退出
	  		super.Exit(context);
		}    
		// Returns false for every key and never calls super.onKeyDown, so no key gets the default
		// handling; a first back press also calls Exit.
		return false;
	}
}
