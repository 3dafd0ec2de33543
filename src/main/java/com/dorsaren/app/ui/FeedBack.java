/*
 * Lets the user write feedback and hands it to an email app as a prefilled message. The submit
 * button in the title bar is bound on each resume; empty text is refused, and the activity closes
 * only after an email app has been started.
 */
package com.dorsaren.app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dorsaren.app.BaseActivity;
import com.dorsaren.app.R;

public class FeedBack extends BaseActivity{
	private EditText content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_feedback);
		content = (EditText) findViewById(R.id.feedback_content);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		appCommonView.setText("提交");
		appCommonView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String txtContent = content.getText().toString().trim();
				// Whitespace-only input counts as empty.
				if(txtContent.equals("")){
					showText("请输入内容");
					return;
				}
				Intent intent = new Intent(Intent.ACTION_SENDTO);
			    // With ACTION_SENDTO and a mailto URI, only apps that handle email are offered.
			    intent.setData(Uri.parse("mailto:feedback@mail.example"));
			    intent.putExtra(Intent.EXTRA_SUBJECT, "用户反馈-Android客户端");
			    intent.putExtra(Intent.EXTRA_TEXT, txtContent);
			    // Without an email app the text stays here.
			    try {
			    	startActivity(intent);
			    } catch (ActivityNotFoundException e) {
			    	showText("没有找到可以发送邮件的应用");
			    	return;
			    }
			    // Reached only when startActivity did not throw, so the typed text is kept
			    // whenever sending could not start.
			    finish();
			}
		});
	}
}
