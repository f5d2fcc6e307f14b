/*
 * Holds process-wide state: the CertificationActivityManager instance fetched once in onCreate and
 * handed to activities through getActivityManager, and a flag that callers set and read to mark
 * arrival from the registration page.
 */
package cn.telvilia.certification.activity;

import android.app.Application;

import cn.telvilia.certification.tools.CertificationActivityManager;

/**
 * 系统的全局变量工具
 * 
 */
public class App extends Application {
	private CertificationActivityManager activityManager=null;//用于活动管理的工具
	private boolean isFromReg;//判断是否是注册的
	/**
	 * 重写Application的这个方法
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		activityManager = CertificationActivityManager.getInstance();
		isFromReg=false;
	}
	/**
	 * 用于设置该用户是否是从注册页面跳转过来的
	 */
	public void setFromReg(boolean isFromReg){
		this.isFromReg=isFromReg;
	}
	
	/**
	 * 用于判断是否是从注册页面跳转过来的
	 */
	public boolean isFromReg(){
		return this.isFromReg;
	}
	
	
	/**
	 * 获得Activity的活动管理者
	 */
	public CertificationActivityManager getActivityManager() {
		return activityManager;
	}

}
