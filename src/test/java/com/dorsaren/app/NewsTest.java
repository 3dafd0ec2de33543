/*
 * UI tests that drive Main, NewsContent and NewsContent1 against the backend started in setUp.
 * They use clicks, pulls, drags and waits, and assert on list rows, texts, text colours, toasts
 * and what the article web view loaded. Tests that need a filled cache call app().getNewsList
 * before opening Main. Tests that cut the server off rely on tearDown to make it reachable again,
 * so later tests are unaffected. The helpers item, waitForFirstTitle and body read the screens'
 * state for the assertions.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorsaren.adapter.NewsListAdapter;
import com.dorsaren.app.ui.Main;
import com.dorsaren.app.ui.NewsContent;
import com.dorsaren.app.ui.NewsContent1;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Result;
import com.zendavex.widget.ScrollLayouts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 2, 3, 4 and 12: news columns, the carousel, reading an article, hot topics. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Before
	public void setUp() {
		backend();
	}

	@After
	public void tearDown() {
		serverReachable(true);
	}

	/**
	 * Reads a News row through the adapter returned by items, which must be a NewsListAdapter or
	 * the cast fails.
	 */
	private static News item(ListView list, int i) {
		return ((NewsListAdapter) items(list)).getItem(i);
	}

	/**
	 * Waits for more than two rows and the given title in row 0. For every column but the first,
	 * row 0 is an article, since only position 0 leads with the carousel row.
	 */
	private static String waitForFirstTitle(ListView list, String title) {
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2
				&& title.equals(item(list, 0).getTitle()));
		return title;
	}

	@Test
	public void eachColumnTabShowsItsArticlesUnderTheCarousel() {
		Main main = openMain(3);
		ListView list = (ListView) main.findViewById(R.id.news_listView);
		assertEquals(News.CHANGE_PIC, item(list, 0).getId());
		assertEquals("今晨多地迎来降雨 气温回落", item(list, 1).getTitle());
		// The four tabs and their expected newest titles are paired by index.
		int[] tabs = { R.id.news_military, R.id.news_cur_pol, R.id.news_hostory, R.id.news_banking };
		String[] newest = { "新型救援装备列装部队", "地方立法听取群众意见", "宋代的城市生活", "居民储蓄意愿调查结果公布" };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			waitForFirstTitle(list, newest[i]);
		}
	}

	@Test
	public void firstOpenShowsTheCachedListWhenTheServerIsDown() throws Exception {
		app().getNewsList(0, 1, false);
		// Timestamp 0 makes the cached file as old as possible, so this checks that an unreachable
		// server still falls back to it on first open.
		app().getFileStreamPath("newslist_0_1").setLastModified(0);
		serverReachable(false);
		Main main = openMain(3);
		ListView list = (ListView) main.findViewById(R.id.news_listView);
		assertEquals("今晨多地迎来降雨 气温回落", item(list, 1).getTitle());
	}

	@Test
	public void pullRefreshesAndLoadingMoreStopsAfterPageFive() {
		Main main = openMain(3);
		ListView list = (ListView) main.findViewById(R.id.news_listView);
		Object before = list.getAdapter();
		// A pull installs a new adapter, so a different adapter object marks the refresh as done.
		pullDown(list);
		waitUntil(() -> list.getAdapter() != before);
		// Child 1 of the first list child holds the refresh-time text.
		TextView time = (TextView) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(1);
		assertTrue(time.getText().toString().startsWith("上次刷新于："));
		// Each check drags up once more to load the next page, until the end-of-list text appears.
		waitUntil(() -> {
			dragUp(list);
			return texts(list).contains("已全部加载");
		});
		// 13 articles on two pages, pages 3 to 5 empty, plus the carousel row
		assertEquals(14, list.getAdapter().getCount() - 2);
	}

	@Test
	public void aReadRowTurnsGreyAndOpensTheArticle() {
		Main main = openMain(3);
		ListView list = (ListView) main.findViewById(R.id.news_listView);
		// The click on row 2 must both open NewsContent1 with aid 13 and mark that row as read.
		clickRow(list, 2);
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsContent1.class.getName(), intent.getComponent().getClassName());
		assertEquals("13", intent.getStringExtra("aid"));
		TextView title = (TextView) row(list, 2).findViewById(R.id.news_title);
		// Read titles use 0xff939393. Row 3 was not clicked, so it keeps the unread colour
		// 0xff000000.
		assertEquals(0xff939393, title.getCurrentTextColor());
		assertEquals(0xff000000, ((TextView) row(list, 3).findViewById(R.id.news_title))
				.getCurrentTextColor());
	}

	@Test
	public void withoutNetworkTheCachedListShowsWithTheNetworkToast() throws Exception {
		// Fetching once first fills the cache that the offline open falls back to.
		app().getNewsList(0, 1, false);
		noNetwork();
		Main main = openMain(3);
		waitUntil(() -> "网络连接失败，请检查网络设置".equals(lastToast()));
		assertEquals("今晨多地迎来降雨 气温回落",
				item((ListView) main.findViewById(R.id.news_listView), 1).getTitle());
	}

	@Test
	public void carouselRotatesTheFocusPicturesAndATapOpensThatArticle() {
		Main main = openMain(3);
		TextView title = (TextView) main.findViewById(R.id.news_pic_title);
		// Two different titles in turn show that the carousel moves on by itself.
		waitUntil(() -> "今晨多地迎来降雨 气温回落".equals(title.getText().toString()));
		waitUntil(() -> "国家博物馆推出春季特展".equals(title.getText().toString()));
		// Two switches at once, as a swipe during a tick: the carousel settles on the later one.
		ScrollLayouts pictures = (ScrollLayouts) main.findViewById(R.id.news_pic_show);
		pictures.snapToScreen(1);
		pictures.snapToScreen(2);
		// Runs main-looper tasks one at a time, at most 1000. A carousel that kept rescheduling
		// itself would leave the looper busy and fail the idle assertion.
		for (int i = 0; i < 1000 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		assertEquals(2, pictures.getCurScreen());
		// The third picture's article is started through the application, so the started activity
		// is looked for there, not on Main.
		main.findViewById(R.id.news_pic_show3).performClick();
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		NewsContent content = (NewsContent) startNext();
		assertEquals("新能源汽车销量创新高",
				((TextView) content.findViewById(R.id.newsContent_title)).getText().toString());
		// The body is passed as the message, so a failure shows what was loaded.
		assertTrue(body(content), body(content).contains("<img src=")
				&& body(content).contains("充电设施建设同步提速，城乡覆盖更加均衡。"));

		// A refreshed list brings its own carousel, and the old one stops turning.
		ListView list = (ListView) main.findViewById(R.id.news_listView);
		Object before = list.getAdapter();
		pullDown(list);
		waitUntil(() -> list.getAdapter() != before);
		String shown = title.getText().toString();
		idle(6000);
		assertEquals(shown, title.getText().toString());
	}

	@Test
	public void aResultWithoutItsArticleOpensAnEmptyScreen() {
		// The extra key is the serial version UID as a string, and the empty Result carries no
		// article. The follow count therefore shows zero and favouriting is refused with a toast.
		NewsContent content = start(NewsContent.class, new Intent(app(), NewsContent.class)
				.putExtra(News.getSerialversionuid() + "", new Result<News>()));
		assertEquals("0跟帖", text(content, R.id.common_btn));
		content.findViewById(R.id.common_fav).performClick();
		assertEquals("当前状态不能进行此操作", lastToast());

		// An aid with no article gives the same refusal on NewsContent1.
		NewsContent1 gone = read("99999");
		gone.findViewById(R.id.common_fav).performClick();
		assertEquals("当前状态不能进行此操作", lastToast());
	}

	/** What an article screen loaded into its web view. */
	private static String body(Activity content) {
		// Returns the data of the last loadDataWithBaseURL call on the article's web view, as
		// recorded by the Robolectric shadow.
		ShadowWebView web = shadowOf((android.webkit.WebView) content.findViewById(R.id.newsContent_content));
		return web.getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void anArticleShowsItsBodyAtTheTextSizeAndSwitchesToItsComments() {
		// textSize is set before read, so the article is rendered at the changed size.
		app().setProperty("textSize", "+3");
		NewsContent1 content = read("13");
		assertEquals("今晨多地迎来降雨 气温回落",
				((TextView) content.findViewById(R.id.newsContent_title)).getText().toString());
		assertTrue(((TextView) content.findViewById(R.id.newsContent_time)).getText().toString()
				.startsWith("发布时间："));
		assertTrue(body(content).contains("font-size:20px"));
		assertTrue(body(content).contains("气象台预计降雨将持续到周末"));
		assertTrue(body(content).contains("<img src="));
		// Images keep their tag but lose any width attribute.
		assertFalse(body(content).contains("width="));

		TextView follow = (TextView) content.findViewById(R.id.common_btn);
		assertEquals("2跟帖", follow.getText().toString());
		ViewSwitcher switcher = (ViewSwitcher) content.findViewById(R.id.news_view_scrollLayout);
		// The follow button toggles the switcher. Child 1 holds the comments and the label
		// changes, and a second click returns to child 0.
		follow.performClick();
		idle(50);
		assertEquals(1, switcher.getDisplayedChild());
		assertEquals("回到主题", follow.getText().toString());
		assertTrue(texts(switcher).contains("终于凉快了。"));
		follow.performClick();
		assertEquals(0, switcher.getDisplayedChild());
	}

	@Test
	public void imagesAreStrippedWhenTheyAreNotToBeLoaded() {
		app().setConfigLoadimage(false);
		assertFalse(body(read("12")).contains("<img"));
	}

	@Test
	public void aFailedLoadShowsTheReloadPaneAndReloadLoadsTheArticle() {
		serverReachable(false);
		NewsContent1 content = read("11");
		// Child 1 of helpLayout is the reload pane shown after the failed load.
		assertEquals(1, ((ViewSwitcher) content.findViewById(R.id.helpLayout)).getDisplayedChild());
		serverReachable(true);
		content.findViewById(R.id.reload).performClick();
		// Reload must bring the article layout back. Waiting on isShown covers the load finishing
		// later than the click.
		waitUntil(() -> content.findViewById(R.id.news_view_scrollLayout).isShown());
		assertEquals("新能源汽车销量创新高",
				((TextView) content.findViewById(R.id.newsContent_title)).getText().toString());
	}

	@Test
	public void hotTopicColumnsLoadTheirArticles() {
		Main main = openMain(3);
		// The hot-topic tab has its own list, and each sub-tab click replaces its first row.
		main.findViewById(R.id.rb_hotBBS).performClick();
		ListView list = (ListView) main.findViewById(R.id.hot_bbs_listView);
		waitForFirstTitle(list, "为基层减负要落到实处");
		main.findViewById(R.id.hot_bbs_now).performClick();
		waitForFirstTitle(list, "多国举行文化交流活动");
		main.findViewById(R.id.hot_bbs_full_hour).performClick();
		waitForFirstTitle(list, "24小时热读：健康饮食小知识");
	}
}
