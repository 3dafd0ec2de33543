/*
 * Tests sharing from an article and feedback by mail, each against the harness backend. Sharing
 * checks the Weibo refusal, the refusal of an empty link, and the chooser built around a send
 * intent. Feedback checks the empty-text toast, the case where no app can take the mail, and the
 * mailto intent.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dorsaren.app.ui.FeedBack;
import com.dorsaren.app.ui.NewsContent1;
import com.zendavex.common.UIHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 20 and 21: sharing, and feedback by mail. */
@RunWith(RobolectricTestRunner.class)
public class ShareFeedbackTest {

	@Before
	public void setUp() {
		backend();
	}

	@Test
	public void sharingNeedsALinkWeiboRefusesAndMoreOffersTheChooser() {
		// Opens article 13 through the harness. Its share button toasts that Weibo login is
		// impossible, and a null link is refused with its own toast.
		NewsContent1 content = read("13");
		content.findViewById(R.id.common_share).performClick();
		assertEquals("无法登录新浪微博，不能分享", lastToast());
		UIHelper.showShareDialog(content, "标题", null);
		assertEquals("文章的连接路径为空，不能分享", lastToast());

		// showShareMore wraps an ACTION_SEND in a chooser. The subject is "分享：" plus the title,
		// and the text is the title, a space and the link.
		UIHelper.showShareMore(content, "标题", "http://api.newsportal.example/html/13.html");
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("分享：标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("标题 http://api.newsportal.example/html/13.html", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void feedbackNeedsTextThenGoesToTheMailApp() {
		// The feedback screen is opened from an article started with aid 1.
		UIHelper.toFeedBack(start(NewsContent1.class, new Intent(app(), NewsContent1.class).putExtra("aid", "1")));
		FeedBack feedback = (FeedBack) startNext();
		feedback.findViewById(R.id.common_btn).performClick();
		assertEquals("请输入内容", lastToast());
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望增加夜间模式");
		// With activity checking on, Robolectric refuses an intent no app resolves, so sending
		// only toasts and the screen stays open. With checking off, the mailto intent starts and
		// the screen finishes.
		shadowOf(app()).checkActivities(true);
		feedback.findViewById(R.id.common_btn).performClick();
		assertEquals("没有找到可以发送邮件的应用", lastToast());
		assertFalse(feedback.isFinishing());
		shadowOf(app()).checkActivities(false);
		feedback.findViewById(R.id.common_btn).performClick();
		Intent mail = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mail.example", mail.getDataString());
		assertEquals("希望增加夜间模式", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("用户反馈-Android客户端", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(feedback.isFinishing());
	}
}
