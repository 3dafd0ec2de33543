/*
 * Registration screen. A tap on the sign-in button runs validate, which copies the trimmed form
 * fields into string fields and checks them in order. Only when validate passes does doSingIn send
 * those fields to the server on a worker thread. The result comes back through a Handler on the UI
 * thread, which hides the progress bar and either sends the user to login or shows an error toast.
 */
package com.dorsaren.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorsaren.app.AppException;
import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;
import com.zendavex.common.StringUtils;
import com.zendavex.common.UIHelper;

import java.net.UnknownHostException;

public class SingIn extends BaseActivity implements View.OnClickListener{

	//Default Value
	private String mUserName,mPassword,mPassword1,mEmail;
	
	//View
	private EditText mUserNameView,mPasswordView,mpasswordView1,mEmailView;
	private Button mSingInView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_singin);
		initView();
	}

	private void initView() {
		mUserNameView = (EditText) findViewById(R.id.singin_username);
		mPasswordView = (EditText) findViewById(R.id.singin_password);
		mpasswordView1= (EditText) findViewById(R.id.singin_confirm);
		mEmailView = (EditText) findViewById(R.id.singin_email);
		mSingInView = (Button) findViewById(R.id.singin_btn);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hides the shared header's common button and attaches the sign-in listener again on every
		// resume.
		appCommonView.setVisibility(View.GONE);
		mSingInView.setOnClickListener(this);
		appGoBackView.setText("返回");
	}
	
	@Override
	public void onClick(View v) {
		// Branch for the header's common button, which leads to the login screen.
		if(v == appCommonView){
			UIHelper.toLogin(this);
		}else if(v == mSingInView){
			if(validate()){
				doSingIn();
			}
		}
	}

	/**
	 * 注册服务器
	 */
	private void doSingIn(){
		progressBar.setVisibility(View.VISIBLE);
		// Created on the calling UI thread, so handleMessage runs there and can touch views; what
		// is 1 for a finished call, and any other value means obj holds an AppException.
		final Handler handler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				progressBar.setVisibility(View.GONE);
				if(msg.what == 1){
					// A null result from singIn is reported as a network failure.
					if(msg.obj!=null){
						UIHelper.ToastMessage(getContext(), "恭喜你注册成功，请登录");
						UIHelper.toLogin(SingIn.this);
					}else{
						AppException.network(new UnknownHostException()).makeToast(SingIn.this);
					}
				}else{
					((AppException) msg.obj).makeToast(SingIn.this);
				}
			}
		};
		new Thread() {
			public void run() {
				// The message starts as success (what 1) carrying the server result; a thrown
				// AppException switches it to -1 and carries the exception instead.
				Message msg = handler.obtainMessage(1);
				try { 
					msg.obj = getContext().singIn(mUserName,mPassword,mPassword1,mEmail);
				} catch (AppException e) {
					msg.what = -1;
					msg.obj = e;
				}
				msg.sendToTarget();
			}
		}.start();
	}
	
	/**
	 * 验证字段
	 */
	private boolean validate() {
		boolean valid = false;

		// All four fields are trimmed, so surrounding spaces count neither toward the length
		// limits nor in the password match.
		mUserName = this.mUserNameView.getText().toString().trim();
		mPassword = this.mPasswordView.getText().toString().trim();
		mPassword1 = this.mpasswordView1.getText().toString().trim();
		mEmail = this.mEmailView.getText().toString().trim();
		
		// Old errors are cleared first. Checks then stop at the first failure, which alone gets an
		// error and focus: with username "abcde" (5 characters) only the length error shows and
		// the passwords are not checked.
		mUserNameView.setError(null);
		mPasswordView.setError(null);
		mpasswordView1.setError(null);
		mEmailView.setError(null);
		
		// Check for a valid username.
		if (StringUtils.isEmpty(mUserName)) {
			mUserNameView.setError("你还没有填写用户名哦");
			mUserNameView.requestFocus();
		} else if (mUserName.length() < 6) {
			mUserNameView.setError("用户名的长度不够");
			mUserNameView.requestFocus();
		} else if (StringUtils.isEmpty(mPassword)){
			mPasswordView.setError("你还没有填写密码哦");
			mPasswordView.requestFocus();
		}else if(mPassword.length() < 6){
			mPasswordView.setError("密码的长度不够");
			mPasswordView.requestFocus();
		}else if(StringUtils.isEmpty(mPassword1)){
			mpasswordView1.setError("确认密码还没有写呢");
			mpasswordView1.requestFocus();
		}else if(!StringUtils.isEquals(mPassword1, mPassword)){
			mpasswordView1.setError("两次输入的密码不一样哦");
			mpasswordView1.requestFocus();
		}else if((StringUtils.isEmpty(mEmail))){
			mEmailView.setError("E-mail不能不填写啊");
			mEmailView.requestFocus();
		}else if(!StringUtils.isEmail(mEmail)){
			mEmailView.setError("E-mail填写格式不正确啊");
			mEmailView.requestFocus();
		}else{
			// Reached only when every earlier check passed.
			valid = true;
		}
		return valid;
	}
	
	/**
	 * Public with a View argument so it can serve as a layout click handler; it closes the screen.
	 */
	public void goBack(View v) {
		finish();
	} 
}
