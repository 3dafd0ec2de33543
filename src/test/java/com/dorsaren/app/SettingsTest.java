/*
 * UI tests of the weather in Main's title bar, the city choice, the settings on screen 4 (the
 * "more" tab) and about us. Each test starts the backend and opens Main through the harness;
 * moreScreen also switches to the more tab. The icon helper reads which drawable resource the
 * weather image came from and is also used by SettingsRulesTest.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.dorsaren.app.ui.AboutUs;
import com.dorsaren.app.ui.Invitation;
import com.dorsaren.app.ui.Main;
import com.zendavex.widget.ScrollLayout;
import com.zendavex.widget.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 13, 17 and 22: weather and city, the settings on screen 4, about us. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		backend();
	}

	static int icon(Main main) {
		// Asks the drawable's shadow for the resource id it was created from, so tests compare
		// resource ids rather than bitmaps.
		return shadowOf(((ImageView) main.findViewById(R.id.weather_img)).getDrawable()).getCreatedFromResId();
	}

	private static Main moreScreen() {
		Main main = openMain(3);
		main.findViewById(R.id.rb_more).performClick();
		return main;
	}

	@Test
	public void theTitleBarShowsTheWeatherOfTheCityChosenFromProvinces() {
		Main main = openMain(3);
		// The default city is Beijing. Its line shows the condition and the low/high range, and
		// the icon matches the condition.
		waitUntil(() -> "北京".equals(text(main, R.id.weather_city)));
		assertEquals("晴 -3℃/8℃", text(main, R.id.weather_line));
		assertEquals(R.drawable.icon_sunny, icon(main));

		// A city can be chosen from the title bar's weather area: the choice is stored as the full
		// "name (code)" and also updates the summary on the more tab.
		main.findViewById(R.id.weather_layout).performClick();
		choose("浙江");
		choose("宁波 (58562)");
		waitUntil(() -> "宁波".equals(text(main, R.id.weather_city)));
		assertEquals("宁波 (58562)", app().getProperty("city"));
		assertEquals("小雨 10℃/14℃", text(main, R.id.weather_line));
		assertEquals(R.drawable.icon_rain, icon(main));
		assertEquals("当前城市是：宁波 ", text(main, R.id.more_select_city));

		// The more tab's city row opens the same province-then-city choice.
		main.findViewById(R.id.more_select_city_layout).performClick();
		choose("黑龙江");
		choose("哈尔滨 (50953)");
		waitUntil(() -> "哈尔滨".equals(text(main, R.id.weather_city)));
		assertEquals(R.drawable.icon_snow, icon(main));
	}

	@Test
	public void theLoadImageAndPushSwitchesAreStoredAndTheirLabelsFollow() {
		Main main = moreScreen();
		SwitchButton load = (SwitchButton) main.findViewById(R.id.more_load_img_switch);
		SwitchButton push = (SwitchButton) main.findViewById(R.id.more_pull_news_switch);
		// Both switches start on. Turning one off stores false and changes its summary, and
		// turning image loading back on toasts.
		assertTrue(load.isChecked() && push.isChecked());
		load.performClick();
		assertFalse(app().isLoadImage());
		assertEquals("页面不加载图片\n (默认在WIFI网络下加载图片)", text(main, R.id.more_load_img_summary));
		push.performClick();
		assertFalse(app().isPullNews());
		assertEquals("不接收服务器端的要闻推送\n (默认推送)", text(main, R.id.more_pull_news_summary));
		load.performClick();
		assertTrue(app().isLoadImage());
		assertEquals("已设置文章加载图片", lastToast());
	}

	@Test
	public void aNewTextSizeOffersARestart() {
		Main main = moreScreen();
		main.findViewById(R.id.more_text_size_layout).performClick();
		// The size is stored at once. Choosing 重启 starts AppStart and finishes Main.
		choose("+3");
		assertEquals("+3", app().getProperty("textSize"));
		press("重启");
		assertEquals(AppStart.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void clearingTheCacheShowsItsSizeAndEmptiesIt() throws Exception {
		// The cache file is written before Main opens, so the summary shows a nonzero KB size.
		FileOutputStream out = new FileOutputStream(new File(app().getCacheDir(), "page.cache"));
		out.write(new byte[2048]);
		out.close();
		Main main = moreScreen();
		assertTrue(text(main, R.id.more_clean_cache_summary).endsWith("KB"));
		assertNotEquals("0KB", text(main, R.id.more_clean_cache_summary));
		// Clearing sets the summary to 0KB at once. The toast comes later, and both the cache and
		// files directories end up empty.
		main.findViewById(R.id.more_clean_cache_layout).performClick();
		assertEquals("0KB", text(main, R.id.more_clean_cache_summary));
		waitUntil(() -> "缓存清除成功".equals(lastToast()));
		assertEquals(0, app().getCacheDir().list().length);
		assertEquals(0, app().getFilesDir().list().length);
	}

	@Test
	public void checkingForAnUpdateSaysWhenThereIsNoneAndDownloadsANewerOne() {
		Main main = moreScreen();
		main.findViewById(R.id.more_check_new_version_layout).performClick();
		press("确定");
		assertEquals("您当前已经是最新版本", dialogMessage());

		// Publishes version 2 with notes so the check offers an update. 立即更新 downloads the package
		// and starts an install intent for it. The downloaded file is 64 * 1024 bytes. finally
		// restores version 1.
		backend().publishVersion(2, "1.1", "更快的新闻列表");
		try {
			main.findViewById(R.id.more_check_new_version_layout).performClick();
			press("立即更新");
			waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
			Intent install = shadowOf(app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(64 * 1024, new File(install.getData().getPath()).length());
		} finally {
			backend().publishVersion(1, "1.0", "");
		}
	}

	@Test
	public void aboutUsFeedbackAndExit() {
		Main main = moreScreen();
		main.findViewById(R.id.more_about_us_layout).performClick();
		assertEquals(AboutUs.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.rb_news).performClick();
		// Called from the news tab, aboutUs must bring Main to screen 4.
		main.aboutUs(null);
		assertEquals(4, ((ScrollLayout) main.findViewById(R.id.home_scorllView)).getCurScreen());

		// Feedback needs a login first. After logging in, the queued intents are cleared so
		// startNext returns the composer opened once the result with status true arrives.
		main.findViewById(R.id.more_feedback_layout).performClick();
		assertEquals("请登录之后在发帖", lastToast());
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		AccountTest.logIn("tester1", "secret1");
		shadowOf(app()).clearNextStartedActivities();
		shadowOf(main).receiveResult(login.intent, 1, new Intent().putExtra("status", true));
		Invitation feedback = (Invitation) startNext();
		assertEquals("发帖@意见反馈", text(feedback, R.id.title));

		// Confirming exit finishes Main and the feedback composer.
		main.findViewById(R.id.more_exit_layout).performClick();
		press("确定");
		assertTrue(main.isFinishing() && feedback.isFinishing());
	}
}
