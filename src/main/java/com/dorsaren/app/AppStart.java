/*
 * Shows a splash screen that fades its layout in, then starts the background service and tries an
 * automatic login before opening the main screen. onCreate records the screen size in AppContext
 * and sets up the fade. When the fade ends, redirectToUI runs the login on a worker thread and
 * posts the outcome to a Handler on the main thread, which shows a toast and always moves on to
 * the main screen.
 */
package com.dorsaren.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.dorsaren.entity.User;
import com.zendavex.common.UIHelper;

import java.net.UnknownHostException;

/**
 * 应用程序启动类：显示欢迎界面并跳转到主界面
 * 
 */
public class AppStart extends Activity {
	
	private TextView mStatusView ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = View.inflate(this, R.layout.main_start, null);
		setContentView(view);
		mStatusView= (TextView) findViewById(R.id.start_status);
		//设置全屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		//渐变展示启动屏
		AlphaAnimation aa = new AlphaAnimation(0.3f,1.0f);
		// The fade goes from 30% to full opacity over 2 seconds, and the service start and login
		// wait until it ends.
		aa.setDuration(2000);
		view.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				mStatusView.setText("正在启动程序");
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Android 5 and later start a service by its action only within a named package.
				startService(new Intent("com.dorsaren.app.service").setPackage(getPackageName()));
				mStatusView.setText("正在初始化数据");
				redirectToUI();
					   			
			}
		});
		
		//窗口尺寸
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		((AppContext) getApplication()).setScreenWidth(screenWidth);
		((AppContext) getApplication()).setScreenHeight(screenHeight);
	}

	
	/**
	 * 尝试自动登录后跳转到首页
	 */
	private void redirectToUI(){
		// Created on the main thread from onAnimationEnd, so handleMessage runs there and may
		// touch views. what 1 with a null obj means login failed and with a user means success;
		// what -1 carries an AppException; what 0 (no auto login) shows no toast.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) { 
				super.handleMessage(msg);
				if(msg.what==1){
					if(msg.obj == null) {
						if(((AppContext) getApplication()).getNetworkType()==AppContext.NETTYPE_NONE){
							//无网络链接
							AppException.network(new UnknownHostException())
									.makeToast(getBaseContext());
						}else{
							//登录失败
							UIHelper.ToastMessage(AppStart.this, "登录失败,请稍后重试，有可能是网络不稳定");
					
						}
					}
					else{
						//登录成功
						UIHelper.ToastMessage(AppStart.this, R.string.msg_login_success);
					}
				}
				else if(msg.what==-1){
					//异常错误
					((AppException)msg.obj).makeToast(AppStart.this);
				}
				
				mStatusView.setText("初始化完成");				
				//跳转到首页
				 UIHelper.toMain(AppStart.this);
			}
		};
		new Thread(){
			@Override
			public void run() {
				super.run();
				// Defaults to what 1, and every path below sets what before sending.
				Message msg = handler.obtainMessage(1);
				try {
					User user = ((AppContext) getApplication()).getLoginInfo();
					// Only a user with a saved name and auto login enabled is logged in again.
					if(user.getUsername()!=null && user.isAutoLogin()){
						String pwd = user.getPassword();
						User user1 = ((AppContext) getApplication()).loginVerify(
								user.getUsername(), user.getPassword()).getT();
						msg.what=1;
						if(user1!=null){
							// The password read before the call is written into the returned user
							// before it is saved, along with the remember and auto-login flags.
							user1.setPassword(pwd);
							user1.setRememberMe(true);
							user1.setAutoLogin(true);
							((AppContext) getApplication()).setLogin(true);
							((AppContext) getApplication()).saveLoginInfo(user1);
							msg.obj=user1;
						}
						else{
							msg.obj=null;
						}
					}
					else
						msg.what=0;//未登录
				}
				catch (AppException e) {
					msg.what = -1;
					msg.obj =e;
				}
				msg.sendToTarget();	
			}
		}.start();
	}
}
