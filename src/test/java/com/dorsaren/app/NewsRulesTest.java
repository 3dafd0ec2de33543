/*
 * Unit checks of the rules the news screens rely on. They cover how News.parse turns a server
 * answer into a Result for list, article, top-list and refusal answers, and how URLs builds list,
 * article and picture addresses. They also cover when getNewsList serves its file cache instead of
 * calling the server. tearDown makes the server reachable again because the cache test turns it
 * off.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;

import com.dorsaren.entity.News;
import com.dorsaren.entity.Result;
import com.zendavex.api.URLs;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the news jobs rest on: News.parse, the addresses, and the list cache. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {

	@After
	public void tearDown() {
		serverReachable(true);
	}

	/**
	 * Two column rows in single-quoted JSON. The second lacks aid and senddate, so it shows the
	 * defaults that parse fills in.
	 */
	private static final String LIST = "{'erro':'0','name':'yaowen','data':["
			+ "{'aid':'7','title':'t','img':'i','description':'d','huifu':'3','senddate':'120'},"
			+ "{'title':'u','img':'j','description':'e','huifu':'0','author':'a'}]}";

	@Test
	public void aColumnListLeadsWithTheCarouselRowOnlyForPositionZero() throws Exception {
		// At position 0 the rows follow a carousel row, so 2 rows give a list of 3. senddate 120
		// comes back as 120000, multiplied by 1000.
		List<News> first = News.parse(LIST, 0).getList();
		assertEquals(3, first.size());
		assertEquals(News.CHANGE_PIC, first.get(0).getId());
		assertEquals("120000", first.get(1).getSenddate());
		assertEquals("0", first.get(2).getId());
		assertEquals("0", first.get(2).getSenddate());
		assertEquals("a", first.get(2).getAuthor());

		// Any other position is reported as the type and gets no carousel row, so row 0 is the one
		// with aid 7.
		Result<News> other = News.parse(LIST, 1);
		assertEquals(1, other.getType());
		assertEquals("7", other.getList().get(0).getId());
		assertTrue(News.parse("{'erro':'0','name':'x','data':[]}", 0).getList().isEmpty());
	}

	@Test
	public void anArticleCarriesItsCommentsOrOnePlaceholder() throws Exception {
		String article = "{'aid':'5','title':'T','body':'B','senddate':'1','tid':'9','fid':'700','url':'U',"
				+ "'comment':[{'msg':'m','dtime':'2','username':'n'}]}";
		// Here data holds the article as a JSON string inside double quotes, not as an object.
		Result<News> result = News.parse("{'erro':'0','name':'article_content','data':\""
				+ article + "\"}", 0);
		assertEquals("T", result.getT().getTitle());
		assertEquals("9", result.getT().tid);
		assertEquals("700", result.getT().fid);
		// senddate 1 becomes 1000, the same times-1000 rule as list rows. Each comment becomes a
		// News with msg as its body and username as its author.
		assertEquals("1000", result.getT().getSenddate());
		assertEquals("m", result.getList().get(0).getBody());
		assertEquals("n", result.getList().get(0).getAuthor());

		// Removing the only comment leaves an empty array, and parse then adds one placeholder row
		// whose id is temp.
		Result<News> none = News.parse("{'erro':'0','name':'article_content','data':\""
				+ article.replace("{'msg':'m','dtime':'2','username':'n'}", "") + "\"}", 0);
		assertEquals("temp", none.getList().get(0).getId());
	}

	@Test
	public void theTopFiveCarryTheirIdentAndARefusalHasNoList() throws Exception {
		Result<News> top = News.parse("{'erro':'0','name':'zuixin','ident':'abc','data':["
				+ "{'aid':'1','title':'t','tid':'2','fid':'3'}]}", 0);
		assertEquals("abc", top.msg);
		assertEquals(1, top.getList().get(0).flag);
		assertEquals("2", top.getList().get(0).tid);

		Result<News> refused = News.parse("{'erro':'1','data':'no'}", 0);
		assertEquals(0, refused.getType());
		assertNull(refused.getList());
	}

	@Test(expected = AppException.class)
	public void anAnswerThatIsNotJsonIsAnError() throws Exception {
		News.parse("<html>", 0);
	}

	@Test
	public void addressesNameTheColumnThePageAndTheArticle() {
		String[] names = { "yaowen", "junshi", "shizheng", "shehui", "lishi", "jinrong", "pinglun",
				"shishi", "24paihang" };
		// Column index i selects names[i], and the page number follows _page.
		for (int i = 0; i < names.length; i++) {
			assertEquals("http://api.newsportal.example/json/" + names[i] + "_page2.json",
					URLs.parseNewsURL(i, 2));
		}
		// An index past the nine names, such as 42, falls back to the first column.
		assertEquals("http://api.newsportal.example/json/yaowen_page1.json", URLs.parseNewsURL(42, 1));
		assertEquals("http://api.newsportal.example/json/content/info13.json", URLs.parseNewsDetailURL("13"));
		assertEquals("http://api.newsportal.example/json/tuji_page3.json", URLs.parsePicURL(3));
	}

	@Test
	public void aFreshCachedListIsServedWithoutACallAndAnOldOneOrARefreshFetchesAgain() throws Exception {
		backend();
		Result<News> fetched = app().getNewsList(1, 1, false);
		// From here only the cache can answer, so a matching title shows the fresh list was read
		// from file without a call.
		serverReachable(false);
		assertEquals(fetched.getList().get(0).getTitle(), app().getNewsList(1, 1, false).getList().get(0).getTitle());
		try {
			app().getNewsList(1, 1, true);
			fail("a refresh must call the server");
		} catch (AppException e) {
		}
		// Ageing the cache file past CONFIG_CACHE_TIMEOUT by one second makes it stale, so a
		// normal load must go to the unreachable server and fail.
		app().getFileStreamPath("newslist_1_1").setLastModified(System.currentTimeMillis()
				- News.CONFIG_CACHE_TIMEOUT - 1000);
		try {
			app().getNewsList(1, 1, false);
			fail("an old list must be fetched again");
		} catch (AppException e) {
		}
		// Without any network the stale file is still used instead of failing, giving its 3 rows.
		noNetwork();
		assertEquals(3, app().getNewsList(1, 1, false).getList().size());
	}
}
