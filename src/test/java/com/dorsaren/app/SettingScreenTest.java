/*
 * Drives the Setting preference screen, which offers the same settings as screen 4 of Main. setUp
 * starts the backend, opens the screen through UIHelper.showSetting and keeps the started
 * activity. The tap helper finds a preference row by its key. Tests check what each row starts,
 * toasts or stores, and the login round trip for feedback.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorsaren.app.ui.AboutUs;
import com.dorsaren.app.ui.Invitation;
import com.dorsaren.app.ui.Login;
import com.dorsaren.app.ui.MyFav;
import com.dorsaren.app.ui.Setting;
import com.zendavex.common.UIHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 18: the Setting screen, the same settings as preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest {

	private Setting setting;

	@Before
	public void setUp() {
		backend();
		UIHelper.showSetting(app());
		setting = (Setting) startNext();
	}

	/** Taps the preference row with this key. */
	private Preference tap(String key) {
		// Not every adapter row is a Preference, so rows are checked by type before their key is
		// compared. The click passes a null view and idles 50 ms so the handler's work runs. A
		// missing key fails the test.
		ListView list = setting.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				list.performItemClick(null, i, rows.getItemId(i));
				idle(50);
				return (Preference) rows.getItem(i);
			}
		}
		throw new AssertionError("no preference " + key);
	}

	private String startedClass() {
		// getNextStartedActivity consumes the intent, so each call reads the next one queued.
		return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachPreferenceDoesItsJob() {
		// When logged out, account opens Login and myinfo only toasts.
		tap("account");
		assertEquals(Login.class.getName(), startedClass());
		tap("myinfo");
		assertEquals("你还没有登录", lastToast());
		tap("myfav");
		assertEquals(MyFav.class.getName(), startedClass());
		tap("about");
		assertEquals(AboutUs.class.getName(), startedClass());

		// The city is chosen in two dialogs, province then city. The summary updates
		// asynchronously and ends with a space.
		Preference city = tap("city");
		choose("广东");
		choose("深圳 (59493)");
		waitUntil(() -> "当前城市是：深圳 ".equals(String.valueOf(city.getSummary())));

		// Both switches start on, so one tap turns each off and rewrites its summary.
		Preference images = tap("loadimage");
		assertFalse(app().isLoadImage());
		assertEquals("页面不加载图片 (默认在WIFI网络下加载图片)", String.valueOf(images.getSummary()));
		Preference push = tap("pull");
		assertFalse(app().isPullNews());
		assertEquals("不接收服务器端的要闻推送 (默认在推送)", String.valueOf(push.getSummary()));

		tap("textSize");
		// The chosen text size is stored at once; the restart offer is then refused with 取消.
		choose("-1");
		assertEquals("-1", app().getProperty("textSize"));
		press("取消");

		Preference cache = tap("cache");
		assertEquals("0KB", String.valueOf(cache.getSummary()));
		waitUntil(() -> "缓存清除成功".equals(lastToast()));
		tap("update");
		press("确定");
		assertEquals("您当前已经是最新版本", dialogMessage());
	}

	@Test
	public void feedbackLogsInFirstThenOpensTheFeedbackComposer() {
		// Feedback first asks for login with request code 99. Queued activities are cleared after
		// logIn so startNext returns the composer started once the result arrives with status
		// true. The composer receives fid "699".
		tap("feedback");
		assertEquals("请登录之后在发帖", lastToast());
		ShadowActivity.IntentForResult login = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(99, login.requestCode);
		AccountTest.logIn("tester1", "secret1");
		shadowOf(app()).clearNextStartedActivities();
		shadowOf(setting).receiveResult(login.intent, 1, new Intent().putExtra("status", true));
		Invitation feedback = (Invitation) startNext();
		assertEquals("699", feedback.getIntent().getStringExtra("fid"));

		// Tapping account while logged in logs out.
		tap("account");
		assertFalse(app().isLogin());
		assertEquals("已退出登录", lastToast());
	}
}
