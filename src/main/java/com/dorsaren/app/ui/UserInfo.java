/*
 * Profile screen for the logged-in user. onCreate loads the user from AppContext, keeps an
 * editable clone and fills the views; gender and kind are picked from dialogs, while email and
 * signature are typed. Save runs validate, which writes the form into the clone, and submits only
 * when the clone differs from the original. doSubmit sends the clone on a worker thread and, on
 * success, stores it as the login info and makes it the new original. The header's common button
 * becomes a logout that also closes the screen.
 */
package com.dorsaren.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsaren.app.AppContext;
import com.dorsaren.app.AppException;
import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;
import com.dorsaren.entity.Result;
import com.dorsaren.entity.User;
import com.zendavex.common.ImageLoader;
import com.zendavex.common.StringUtils;
import com.zendavex.common.UIHelper;

import java.net.UnknownHostException;

public class UserInfo extends BaseActivity implements View.OnClickListener{

	/**
	 * mUser holds the last saved state and mUserCopy the edits; Save compares the two with equals
	 * to detect a change.
	 */
	private User mUser,mUserCopy;
	
	private EditText mSingleView,mEmailView;
	private Button mSaveView;
	private TextView mNoView,mGrideView,mGenderView,mKindView;
	private ImageView mPicView;
	private LinearLayout mScreenView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_userinfo);
		mUser = getContext().getLoginInfo();
		// Edits go into the clone, so mUser stays the baseline for the unchanged check.
		mUserCopy = mUser.clone();
		
		mNoView = (TextView) findViewById(R.id.userinfo_no);
		mGrideView = (TextView) findViewById(R.id.userinfo_);
		mGenderView = (TextView) findViewById(R.id.userinfo_sex);
		mKindView = (TextView) findViewById(R.id.userinfo_kind);
		mEmailView = (EditText) findViewById(R.id.userinfo_email);
		mSingleView = (EditText) findViewById(R.id.userinfo_sing);
		mSaveView = (Button) findViewById(R.id.userinfo_save_btn);
		mPicView = (ImageView) findViewById(R.id.userinfo_pic);
		

		mNoView.setText(mUser.getUsername());
		mGrideView.setText(mUser.getGrouptitle());
		mGenderView.setText(mUser.getGender());
		mKindView.setText(mUser.getField_3());
		mEmailView.setText(mUser.getEmail());
		// The stored signature is HTML; the box shows its rendered text, which validate compares
		// against to spot edits.
		mSingleView.setText(StringUtils.fromHtml(mUser.getSightml()));
		
		mScreenView = (LinearLayout) findViewById(R.id.screen);
		
		
		mSaveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validate writes the form into mUserCopy before the equality check, so the check
				// sees the current input; a form equal to the baseline only shows a toast.
				if(validate()){
					//未曾修改
					if(mUser.equals(mUserCopy)){
						UIHelper.ToastMessage(getContext(), "你还没有修改");
					}else{
						doSubmit();
					}
				}
			}
		});
		
		mKindView.setOnClickListener(this);
		mGenderView.setOnClickListener(this);
		
		//图片
		ImageLoader.getInstance().loadImageAsyn(mPicView, mUser.getAvatar(), R.drawable.icon_user_pic);
		
		// Taps on the screen background also reach onClick, which takes focus and hides the
		// keyboard.
		mScreenView.setOnClickListener(this);
	}
	
	protected void doSubmit() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressBar.setVisibility(View.GONE);
				if(msg.what==1){
					if(msg.obj!=null){
						Result<User> result = (Result) msg.obj;
						// Type 1 means the server accepted the change; only then is the copy saved
						// and cloned into mUser, so later edits compare against the saved state.
						// Any other type shows the server's message and keeps the old baseline.
						if(result.getType()==1){
							showText("恭喜你,修改个人信息成功");
							getContext().saveLoginInfo(mUserCopy);
							mUser = mUserCopy.clone();
						}else{
							showText(result.getMsg());
						}
						// This runs after the result is handled and adds a network toast whenever
						// AppContext reports no connection.
						if(getContext().getNetworkType()==AppContext.NETTYPE_NONE)
							AppException.network(new UnknownHostException()).makeToast(UserInfo.this);
					}else
						AppException.http(new Exception()).makeToast(UserInfo.this);
				}else
					((AppException) msg.obj).makeToast(UserInfo.this);
			}
		};
		
		progressBar.setVisibility(View.VISIBLE);
		new Thread(){
			public void run(){
				// Starts as what 1 with the server result; an AppException turns it into -1
				// carrying the exception.
				Message msg = handler.obtainMessage(1);
				try{
					msg.obj =getContext().modifyUser(mUserCopy);
				}catch(AppException e){
					msg.what = -1;
					msg.obj = e;
				}
				msg.sendToTarget();
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The header's common button becomes a logout that runs loginOrLogout and then closes this
		// screen.
		appCommonView.setText("注销");//用注销代替
		appCommonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.loginOrLogout(getContext());
				UserInfo.this.finish();
			}
		});
		appTitleView.setText("我的资料");
	}
	
	
	@Override
	public void onClick(View v) {
		// Kind and gender open pick dialogs with flag 1 and 2; whatever view was clicked,
		// including the background, then takes focus and hides the keyboard.
		if(v==mKindView)
			bulidDig(new String[]{"陆军","空军","海军"}, 1);
		else if(v==mGenderView)
			bulidDig(new String[]{"保密","男","女"}, 2);
		v.requestFocus();
		closeInputSoft(v);
	}


	private boolean validate() {
		boolean valid = false;
		// Gender and kind are copied into mUserCopy before the email check, so they reach the copy
		// even when validation then fails.
		mUserCopy.setGender(mGenderView.getText().toString().trim());
		mUserCopy.setField_3(mKindView.getText().toString().trim());
		String txtEmail = mEmailView.getText().toString().trim();
		 if(StringUtils.isEmail(txtEmail)){
			 mUserCopy.setEmail(txtEmail);
			 String singHtml = mSingleView.getText().toString().trim();
			 // The length limit applies to trimmed text: 140 characters pass, 141 are rejected.
			 // The box shows the signature's text, so an unchanged text keeps the stored HTML.
			 if(singHtml.length()<=140){
				 if(!singHtml.equals(StringUtils.fromHtml(mUser.getSightml()).toString().trim()))
					 mUserCopy.setSightml(singHtml);
				 valid =true;
			 }else{
				 showText("您输入的个人签名过长，不能大于140个字符.");	 
			 }
		 }else{
			 showText("您输入的Email不合法");	 
		 }
		return valid;
	}

	private void bulidDig(final String[] array,final int flag) {
		// num is the tapped row's index into array, so row 1 in the gender list writes its second
		// entry; flag picks which TextView receives it, and the negative button only dismisses.
		new AlertDialog.Builder(this).setTitle("请选择种类").setAdapter(new ArrayAdapter<String>(this, R.layout.simple_item1, array),new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface df, int num) {
				if(flag==1)
					mKindView.setText(array[num]);
				else if(flag==2)
					mGenderView.setText(array[num]);
			}
		}).setNegativeButton("取消", null).show();
	}

	private void closeInputSoft(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the clicked view's window token, so the soft keyboard open for this window is
		// closed.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
}
