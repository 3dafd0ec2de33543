/*
 * Checks the forum parsers and the backend's refusals that the forum screens depend on. BBS.parse
 * yields a Result carrying a list, a bare message or a refusal. Power.parse yields the forum list
 * or null. Parsing throws AppException when a required field is missing. The last test logs in
 * through the Login screen between its refusals.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;

import com.dorsaren.entity.BBS;
import com.dorsaren.entity.Power;
import com.dorsaren.entity.Result;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the forum jobs rest on: BBS.parse, Power.parse, and the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class ForumRulesTest {

	@Test
	public void bbsParseReadsAListAMessageAndARefusal() throws Exception {
		// Single quotes are accepted as JSON quoting. The total count becomes the message and
		// pagecount the page count, and the second thread carries only its tid.
		Result<BBS> list = BBS.parse("{'erro':'0','count':'45','pagecount':'3','data':[{'tid':'7','fid':'2',"
				+ "'pid':'70','subject':'s','author':'a','message':'m','lou':2,'status':'0','url':'u'},{'tid':'8'}]}");
		assertEquals(1, list.getType());
		assertEquals("45", list.getMsg());
		assertEquals(3, list.getPageCount());
		BBS post = list.getList().get(0);
		assertEquals("70", post.getPid());
		assertEquals("a", post.getUsername());
		assertEquals(2, post.getLou());
		assertEquals("u", post.url);
		// Fields missing from a thread get defaults: zero replies and an empty author.
		assertEquals("0", list.getList().get(1).getReplies());
		assertEquals("", list.getList().get(1).getAuthor());

		// When data is a string and erro is 0, the string becomes the message and there is no
		// list.
		Result<BBS> done = BBS.parse("{'erro':'0','data':'51'}");
		assertEquals(1, done.getType());
		assertEquals("51", done.getMsg());
		assertNull(done.getList());

		Result<BBS> refused = BBS.parse("{'erro':'1','data':'请先登录'}");
		assertEquals(0, refused.getType());
		assertEquals("请先登录", refused.getMsg());
	}

	@Test(expected = AppException.class)
	public void aThreadWithoutItsIdIsAnError() throws Exception {
		// tid is the one thread field without a default.
		BBS.parse("{'erro':'0','data':[{'fid':'2'}]}");
	}

	@Test
	public void powerParseReadsTheForumsOrNothing() throws Exception {
		List<Power> forums = Power.parse("{'erro':'0','data':[{'fid':'2','fup':'1','threads':'45','posts':'60',"
				+ "'todayposts':'3','name':'n','viewperm':'','postperm':'','replyperm':'','getattachperm':'',"
				+ "'postattachperm':''}]}");
		assertEquals("2", forums.get(0).getId());
		assertEquals("45", forums.get(0).getThreads());
		// A refusal gives null rather than an empty list or an exception.
		assertNull(Power.parse("{'erro':'1','data':'x'}"));
		try {
			// A forum with only its fid lacks its counts, which must raise AppException.
			Power.parse("{'erro':'0','data':[{'fid':'2'}]}");
			fail("a forum without its counts");
		} catch (AppException e) {
		}
	}

	@Test
	public void theServerRefusesAStrangerAndAnEmptyPost() throws Exception {
		backend();
		// Posting to the first post of thread 44 without a login is refused with a message.
		BBS first = app().getResponseBbsList("44", 1, true).getList().get(0);
		Result<BBS> stranger = app().postBbs(first, "hello");
		assertEquals(0, stranger.getType());
		assertEquals("请先登录", stranger.getMsg());

		AccountTest.logIn("reader2", "secret2");
		// Even after a login the server refuses an empty reply, a thread with no subject and the
		// deletion of a picture never uploaded; an unknown forum id has an empty name.
		assertEquals(0, app().postBbs(first, "").getType());
		assertEquals(0, app().invitation("", "body", "2", new ArrayList<String>()).getType());
		assertEquals(0, app().delPic("never-uploaded.png").getType());
		assertEquals("", app().getFName("9999"));
	}
}
