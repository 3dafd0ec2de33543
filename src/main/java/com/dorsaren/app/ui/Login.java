/*
 * Signs the user in. It prefills the form from saved login info, validates the fields, verifies
 * the credentials on a worker thread, saves the outcome and returns a status to the caller. The
 * thread sends one Message to a handler created in login: what is 1 for a verified user, 0 when
 * verification yields no user, and -1 for an AppException.
 */
package com.dorsaren.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dorsaren.app.AppContext;
import com.dorsaren.app.AppException;
import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;
import com.dorsaren.entity.User;
import com.zendavex.common.StringUtils;
import com.zendavex.common.UIHelper;
import com.zendavex.widget.SwitchButton;

public class Login extends BaseActivity implements View.OnClickListener {

	private EditText mUserNameView;
	private EditText mPasswordView;
	private SwitchButton mRememberMeView;
	private SwitchButton mAutoLoginView;
	private Button mLoginView;
	private String mTxtUserName;
	private String mTxtPassword;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_login);
		initView();
	}

	private void initView() {
		mUserNameView = (EditText) findViewById(R.id.login_username);
		mPasswordView = (EditText) findViewById(R.id.login_password);
		mRememberMeView = (SwitchButton) findViewById(R.id.login_remeber_pass_btn);
		mAutoLoginView = (SwitchButton) findViewById(R.id.login_auto_login_btn);
		mLoginView = (Button) findViewById(R.id.login_btn);
		User user = getContext().getLoginInfo();
		// The saved name and password are only filled in when they are non-null.
		if ((mTxtUserName = user.getUsername()) != null) {
			mUserNameView.setText(mTxtUserName);
		}
		if ((mTxtPassword = user.getPassword()) != null) {
			mPasswordView.setText(mTxtPassword);
		}
		if (user.isRememberMe()) {
			mRememberMeView.setChecked(true);
		}
		if (user.isAutoLogin()) {
			mAutoLoginView.setChecked(true);
		}
		// Turning auto-login on also turns remember-me on; turning auto-login off leaves
		// remember-me as it is.
		mAutoLoginView
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton button,
							boolean statu) {
						if (button.isChecked()) {
							mRememberMeView.setChecked(statu);
						}
					}
				});
	}

	protected void onResume() {
		super.onResume();
		// The header view routes to UIHelper.toSingIn, and the login button starts validation.
		appCommonView.setOnClickListener(this);
		mLoginView.setOnClickListener(this);
	}

	private void login(final String account, final String pwd,
			final boolean isRememberMe) {
		progressBar.setVisibility(View.VISIBLE);
		// The handler is created on the UI thread, so handleMessage can update views and finish
		// the activity.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progressBar.setVisibility(View.GONE);
				if (msg.what == 1) {
					User user = (User) msg.obj;
					if (user != null) {
						UIHelper.ToastMessage(Login.this,
								R.string.msg_login_success);
						// Only a successful login sets a result, using the code APP_LOGIN with
						// status true; a failure leaves the screen open.
						setResult(APP_LOGIN, new Intent().putExtra("status", true));
						finish();
					}
				} else if (msg.what == 0) {
					UIHelper.ToastMessage(Login.this,
							getString(R.string.msg_login_fail));
				} else if (msg.what == -1) {
					((AppException) msg.obj).makeToast(Login.this);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					AppContext ac = (AppContext) getApplication();
					// A null user from loginVerify counts as rejected credentials.
					User user=ac.loginVerify(account, pwd).getT();
					if (user!=null) {
						// The trimmed password and both switch states are saved with the user so
						// the form can be prefilled next time.
						user.setPassword(pwd);
						user.setRememberMe(isRememberMe);
						user.setAutoLogin(mAutoLoginView.isChecked());
						ac.setLogin(true);
						ac.saveLoginInfo(user);
						msg.what = 1;
						msg.obj = user;
					} else {
						// A rejected login clears the previously saved login info.
						ac.cleanLoginInfo();
						msg.what = 0;
					}
				} catch (AppException e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();

	}

	/**
	 * Both fields are trimmed, so spaces around the password are not sent. The username is checked
	 * first, so only one error shows at a time.
	 */
	private boolean validate() {
		boolean flag = false;
		mTxtUserName = mUserNameView.getText().toString().trim();
		mTxtPassword = mPasswordView.getText().toString().trim();
		mUserNameView.setError(null);
		mPasswordView.setError(null);
		if (StringUtils.isEmpty(mTxtUserName)) {
			mUserNameView.setError("\u4f60\u8fd8\u6ca1\u6709\u586b\u5199\u7528\u6237\u540d\u54e6");
			mUserNameView.requestFocus();
		} else if (StringUtils.isEmpty(mTxtPassword)) {
			mPasswordView.setError("\u4f60\u8fd8\u6ca1\u6709\u586b\u5199\u5bc6\u7801\u54e6");
			mPasswordView.requestFocus();
		} else {
			flag = true;
		}
		return flag;
	}

	public void onClick(final View v) {
		if (v == appCommonView) {
			UIHelper.toSingIn(this);
		} else if (v == mLoginView) {
			if (validate()) {
				login(mTxtUserName, mTxtPassword, mRememberMeView.isChecked());
			}
		}
	}

	public void back(View v) {
		finish();
	}

}
