/*
 * Runs the forum side of the app on Robolectric against the backend: Main's forum tab and a
 * forum's thread list, the post screens BBSContent and BBSContent1, the replies list, and the
 * Invitation composer with its pictures and draft. The list helpers go through items(), which
 * unwraps the header the pull lists add. Adapter indexes therefore sit one below list positions.
 * The tests rely on the backend's seeded forum 2 and threads 3, 44 and 45. They also switch the
 * server off with serverReachable to reach failure paths. MediaStoreProvider answers the
 * composer's media-store call so that a camera capture has a path to write to.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorsaren.app.ui.BBSContent;
import com.dorsaren.app.ui.BBSContent1;
import com.dorsaren.app.ui.Invitation;
import com.dorsaren.app.ui.Login;
import com.dorsaren.app.ui.Main;
import com.dorsaren.entity.BBS;
import com.dorsaren.entity.Power;
import com.dorsaren.entity.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8, 9, 10 and 11: forums, replies, my topics and replies, new threads. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	@Before
	public void setUp() {
		backend();
	}

	/**
	 * Waits until the unwrapped adapter has at least one item; a header row alone does not count.
	 */
	private static void waitForItems(ListView list) {
		waitUntil(() -> list.getAdapter() != null && items(list).getCount() > 0);
	}

	/** The subjects of a page of threads that getBbsList gives. */
	@SuppressWarnings("unchecked")
	private static List<String> subjects(Map<String, Object> page) {
		List<String> subjects = new ArrayList<String>();
		// The page map keeps its threads under "list" as an untyped object, hence the unchecked
		// cast.
		for (BBS bbs : (List<BBS>) page.get("list")) {
			subjects.add(bbs.getSubject());
		}
		return subjects;
	}

	/**
	 * Tids in adapter order, so index 0 is the first thread, not the header.
	 */
	private static List<String> tids(ListView list) {
		List<String> tids = new ArrayList<String>();
		for (int i = 0; i < items(list).getCount(); i++) {
			tids.add(((BBS) items(list).getItem(i)).getId());
		}
		return tids;
	}

	private static Main openForumScreen() {
		// Opens Main, waits for its news list, then taps the forum tab and waits for the forum
		// list.
		Main main = openMain(3);
		main.findViewById(R.id.rb_bbs).performClick();
		waitForItems((ListView) main.findViewById(R.id.bbs_power_listView));
		return main;
	}

	/** Opens forum 2 from the forum list and waits for its first page of threads. */
	private static ListView openForum(Main main) {
		ListView forums = (ListView) main.findViewById(R.id.bbs_power_listView);
		// Scans every forum for id 2 and taps list position i + 1, one past the adapter index,
		// because of the pull list's header row.
		for (int i = 0; i < items(forums).getCount(); i++) {
			if (((Power) items(forums).getItem(i)).getId().equals("2")) {
				clickRow(forums, i + 1);
			}
		}
		ListView threads = (ListView) main.findViewById(R.id.bbs_listView);
		// Twenty rows is the size of forum 2's first page; waiting for exactly that also rules out
		// a list that is still loading.
		waitUntil(() -> threads.isShown() && threads.getAdapter() != null && items(threads).getCount() == 20);
		return threads;
	}


	@Test
	public void aForumsFiltersLoadWhatTheirLabelsSayAndBackReturnsToTheList() {
		Main main = openForumScreen();
		ListView threads = openForum(main);
		// Inside a forum the two buttons hold the forum's filters. The first filter must give the
		// three tids in this order; the second must give four tids in any order, so containsAll is
		// used.
		assertEquals("置顶", text(main, R.id.bbs_my_theme));
		assertEquals("精华", text(main, R.id.bbs_my_answer));
		main.findViewById(R.id.bbs_my_theme).performClick();
		waitUntil(() -> items(threads).getCount() == 3);
		assertEquals(List.of("40", "17", "3"), tids(threads));
		main.findViewById(R.id.bbs_my_answer).performClick();
		waitUntil(() -> items(threads).getCount() == 4);
		assertTrue(tids(threads).containsAll(List.of("8", "22", "31", "44")));

		// The half-second idle lets the screen switch back before the forum list and its title are
		// checked.
		main.findViewById(R.id.goBack).performClick();
		idle(500);
		assertTrue(main.findViewById(R.id.bbs_power_listView).isShown());
		assertEquals("版块列表", text(main, R.id.bbs_main));

		// The next forum opens on 全部, and a pull refreshes 全部.
		ListView again = openForum(main);
		// A refresh installs a new adapter object, so comparing references detects that the reload
		// finished.
		Object before = again.getAdapter();
		pullDown(again);
		waitUntil(() -> again.getAdapter() != before);
		assertEquals(20, items(again).getCount());
	}

	@Test
	public void threadsRefreshAndLoadUntilTheReportedCountIsShown() throws Exception {
		Main main = openForumScreen();
		ListView threads = openForum(main);
		Object before = threads.getAdapter();
		pullDown(threads);
		waitUntil(() -> threads.getAdapter() != before && items(threads).getCount() == 20);
		// Each pass drags the list up once to load the next page, until the end-of-list label
		// appears; the total is then checked against the count that getBbsList reports.
		waitUntil(() -> {
			dragUp(threads);
			return texts(threads).contains("已全部加载");
		});
		assertEquals(app().getBbsList("2", "all", 1, true).get("count"), String.valueOf(items(threads).getCount()));
	}

	@Test
	public void aTappedThreadTurnsGreyAndOpensItsPostsPageByPage() {
		Main main = openForumScreen();
		ListView threads = openForum(main);
		// Adding 1 turns the adapter index into a list position.
		int position = tids(threads).indexOf("45") + 1;
		clickRow(threads, position);
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		// The tap changes the title's text colour, compared here with a fixed value once the
		// thread has opened.
		assertEquals(0xff939393, ((TextView) row(threads, position).findViewById(R.id.bbs_title)).getCurrentTextColor());

		BBSContent1 content = (BBSContent1) startNext();
		ListView posts = (ListView) content.findViewById(R.id.listView);
		// Posts load ten to a page. Dragging loads the rest until the end toast, for 13 in all.
		waitUntil(() -> posts.getAdapter() != null && items(posts).getCount() == 10);
		assertEquals("晚高峰大家都怎么回家", ((BBS) items(posts).getItem(0)).getSubject());
		waitUntil(() -> {
			dragUp(posts);
			return "已全部加载".equals(lastToast());
		});
		assertEquals(13, items(posts).getCount());
	}

	@Test
	public void beforeAThreadLoadsShareWaitsAndAPullRefreshEndsEvenWhenItFails() {
		// An unknown tid shows the reload pane, child 1 of the help switcher.
		BBSContent1 gone = start(BBSContent1.class,
				new Intent(app(), BBSContent1.class).putExtra("tid", "99999").putExtra("fid", "2"));
		waitUntil(() -> ((ViewSwitcher) gone.findViewById(R.id.helpLayout)).getDisplayedChild() == 1);

		// With the server unreachable, the thread fails to load. Share is tapped while there is
		// nothing to share, and the test goes on only if that tap returns without an exception.
		serverReachable(false);
		BBSContent1 content = start(BBSContent1.class,
				new Intent(app(), BBSContent1.class).putExtra("tid", "45").putExtra("fid", "2"));
		waitUntil(() -> ((ViewSwitcher) content.findViewById(R.id.helpLayout)).getDisplayedChild() == 1);
		content.findViewById(R.id.common_share).performClick();
		serverReachable(true);
		// Reload with the server back must replace the reload pane with the ten posts.
		content.findViewById(R.id.reload).performClick();
		ListView posts = (ListView) content.findViewById(R.id.listView);
		waitUntil(() -> posts.isShown() && posts.getAdapter() != null && items(posts).getCount() == 10);

		serverReachable(false);
		// A failed pull shows the network toast, and the header label returning to its idle text
		// proves the refresh ended.
		pullDown(posts);
		waitUntil(() -> "网络异常，请稍后重试".equals(lastToast()));
		serverReachable(true);
		assertEquals("下拉刷新", ((TextView) ((ViewGroup) posts.getChildAt(0)).getChildAt(0)).getText().toString());

		Object before = posts.getAdapter();
		pullDown(posts);
		waitUntil(() -> posts.getAdapter() != before);
		// Row 2 is adapter item 1; tapping its floor control sets the reply box's hint to that
		// floor's number and author.
		row(posts, 2).findViewById(R.id.bbsContent_lou).performClick();
		BBS post = (BBS) items(posts).getItem(1);
		assertEquals("回复2楼 " + post.getUsername(), String.valueOf(((EditText) content.findViewById(R.id.common_content)).getHint()));
	}

	@Test
	public void aReplyWaitsForALoginAndTheThreadKeepsIt() throws Exception {
		BBSContent1 content = start(BBSContent1.class,
				new Intent(app(), BBSContent1.class).putExtra("tid", "3").putExtra("fid", "2"));
		waitUntil(() -> content.findViewById(R.id.listView).isShown());
		// An empty send is refused before the login check. The second send opens Login for a
		// result with request code 1.
		content.findViewById(R.id.common_send).performClick();
		assertEquals("请输入回复内容", lastToast());
		String text = "回帖" + System.nanoTime();
		((EditText) content.findViewById(R.id.common_content)).setText(text);
		content.findViewById(R.id.common_send).performClick();
		assertEquals("你需要登录才能回复", lastToast());
		ShadowActivity.IntentForResult request = shadowOf(content).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);

		AccountTest.logIn("tester1", "secret1");
		// The login result is delivered by hand, with the code and extra Login sets on success;
		// the reply then goes out and waits for approval.
		shadowOf(content).receiveResult(request.intent, 1, new Intent().putExtra("status", true));
		waitUntil(() -> "恭喜你，回复成功, 等待管理员审核中...".equals(lastToast()));
		// The new reply is the last post on the thread's first page, with the typed text and the
		// member as author.
		List<BBS> posts = app().getResponseBbsList("3", 1, true).getList();
		assertEquals(text, posts.get(posts.size() - 1).getMessage());
		assertEquals("tester1", posts.get(posts.size() - 1).getAuthor());
	}

	@Test
	public void aPostsReplyControlQuotesThatPost() throws Exception {
		AccountTest.logIn("reader2", "secret2");
		Result<BBS> thread = app().getResponseBbsList("44", 1, true);
		BBSContent content = start(BBSContent.class, new Intent(app(), BBSContent.class)
				.putExtra(BBS.getSerialversionuid() + "", thread));
		ListView posts = (ListView) content.findViewById(R.id.listView);
		Object before = posts.getAdapter();
		// Pulling first and waiting for a new adapter makes sure the rows are built before one is
		// tapped.
		pullDown(posts);
		waitUntil(() -> posts.getAdapter() != before);
		// Row 3 is adapter item 2, the post being quoted.
		row(posts, 3).findViewById(R.id.bbsContent_lou).performClick();
		BBS quoted = (BBS) items(posts).getItem(2);
		((EditText) content.findViewById(R.id.common_content)).setText("同意");
		content.findViewById(R.id.common_send).performClick();
		waitUntil(() -> "恭喜你，回复成功, 等待管理员审核中...".equals(lastToast()));
		List<BBS> last = app().getResponseBbsList("44", 1, true).getList();
		String message = last.get(last.size() - 1).getMessage();
		// The sent message must start with the quote block, which links the quoted pid inside
		// thread 44 at floor 3 and names its author, and end with the typed text.
		assertTrue(message, message.startsWith("[b]回复 [url=") && message.endsWith("同意"));
		assertTrue(message, message.contains("pid=" + quoted.getPid() + "&ptid=44]3#[/url] [i]" + quoted.getUsername()));
	}

	@Test
	public void myTopicsAndRepliesNeedALoginThenListTheMembersOwn() {
		Main main = openForumScreen();
		// Without a login the "my topics" button only shows a toast.
		main.findViewById(R.id.bbs_my_theme).performClick();
		assertEquals("你还没有登录哦~~", lastToast());

		AccountTest.logIn("tester1", "secret1");
		ListView list = (ListView) main.findViewById(R.id.bbs_power_listView);
		main.findViewById(R.id.bbs_my_theme).performClick();
		// The forum list's ListView is reused: an adapter of type BBSAdapter shows that it now
		// holds the member's topics.
		waitUntil(() -> items(list) instanceof com.dorsaren.adapter.BBSAdapter && items(list).getCount() > 0);
		for (int i = 0; i < items(list).getCount(); i++) {
			assertEquals("tester1", ((BBS) items(list).getItem(i)).getAuthor());
		}
		BBS first = (BBS) items(list).getItem(0);
		// Position 1 is the first topic; it must open BBSContent with the same subject.
		clickRow(list, 1);
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		BBSContent content = (BBSContent) startNext();
		assertEquals(first.getSubject(), ((BBS) items((ListView) content.findViewById(R.id.listView)).getItem(0)).getSubject());

		main.findViewById(R.id.bbs_my_answer).performClick();
		// "My replies" swaps in BBSMyAnswerAdapter, whose rows show each reply's message.
		waitUntil(() -> items(list) instanceof com.dorsaren.adapter.BBSMyAnswerAdapter && items(list).getCount() > 0);
		String answer = ((BBS) items(list).getItem(0)).getMessage();
		assertEquals(answer, ((TextView) row(list, 1).findViewById(R.id.bbs_my_answer)).getText().toString());
	}

	/** The device's media store, which gives a camera's output file a content address. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * The argument of the last call, which the new-thread test takes as the path where the
		 * camera would write.
		 */
		String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever is asked, it answers with the same content URI under EXTRA_STREAM.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * Creates the parent folders and writes a few bytes, enough for the file to exist and be
	 * picked or uploaded.
	 */
	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		out.close();
		return file;
	}

	/**
	 * Taps a control inside a composer picture row, scrolling that row into view first.
	 */
	private static void clickInRow(Invitation invitation, int position, int id) {
		row((ListView) invitation.findViewById(R.id.listView), position).findViewById(id).performClick();
	}

	@Test
	public void aNewThreadWithPicturesIsPostedAfterALoginAndOpens() throws Exception {
		Main main = openForumScreen();
		openForum(main);
		// The new-thread button without a login shows a toast and opens Login for a result with
		// request code 99.
		main.findViewById(R.id.common_btn).performClick();
		assertEquals("请登录之后在发帖", lastToast());
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(99, request.requestCode);
		AccountTest.logIn("tester1", "secret1");
		shadowOf(main).receiveResult(request.intent, 1, new Intent().putExtra("status", true));
		// After the login result, Main starts the composer, whose title names forum 2.
		Invitation invitation = (Invitation) startNext();
		assertEquals("发帖@时事讨论", text(invitation, R.id.title));

		// Posting checks the title before the body, each with an inline error.
		invitation.findViewById(R.id.common_btn).performClick();
		assertEquals("请输入标题", String.valueOf(((EditText) invitation.findViewById(R.id.bbs_title)).getError()));
		((EditText) invitation.findViewById(R.id.bbs_title)).setText("新帖" + System.nanoTime());
		invitation.findViewById(R.id.common_btn).performClick();
		assertEquals("请输入内容", String.valueOf(((EditText) invitation.findViewById(R.id.bbs_content)).getError()));

		// The gallery result's URI resolves through this cursor to the written file.
		// invitation.get starts the GET_CONTENT pick, and the result carries the URI back.
		Uri picked = Uri.parse("content://gallery.example/images/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(List.of("_id", "_data"));
		cursor.setResults(new Object[][] { { 7, picture(new File(app().getCacheDir(), "picked.png")).getPath() } });
		shadowOf(invitation.getContentResolver()).setCursor(picked, cursor);
		invitation.get(null);
		ShadowActivity.IntentForResult get = shadowOf(invitation).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, get.intent.getAction());
		shadowOf(invitation).receiveResult(get.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// Registers the provider under the "media" authority; take() then asks it for a path
		// before starting the camera.
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		invitation.take(null);
		ShadowActivity.IntentForResult take = shadowOf(invitation).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
		// The picture must exist at that path before the capture result comes back, which carries
		// no data.
		picture(new File(media.scanned));
		shadowOf(invitation).receiveResult(take.intent, Activity.RESULT_OK, null);
		idle(50);
		// One picked and one captured picture give two rows.
		assertEquals(2, ((ListView) invitation.findViewById(R.id.listView)).getAdapter().getCount());

		clickInRow(invitation, 0, R.id.invitation_pic_upload);
		waitUntil(() -> "图片上传成功".equals(lastToast()));
		clickInRow(invitation, 1, R.id.invitation_pic_upload);
		// The second upload waits for the progress bar to hide as well, so the deletion below does
		// not overlap the upload.
		waitUntil(() -> "图片上传成功".equals(lastToast()) && invitation.progressBar.getVisibility() != View.VISIBLE);
		// Deleting asks for confirmation; after it, one picture is left.
		clickInRow(invitation, 1, R.id.invitation_pic_del);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "图片已删除".equals(lastToast()));
		assertEquals(1, ((ListView) invitation.findViewById(R.id.listView)).getAdapter().getCount());

		String title = text(invitation, R.id.bbs_title);
		((EditText) invitation.findViewById(R.id.bbs_content)).setText("正文");
		// Clearing earlier starts leaves only the activity the post opens.
		shadowOf(app()).clearNextStartedActivities();
		invitation.findViewById(R.id.common_btn).performClick();
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		BBSContent content = (BBSContent) startNext();
		BBS first = (BBS) items((ListView) content.findViewById(R.id.listView)).getItem(0);
		assertEquals(title, first.getSubject());
		// The new thread's first post holds the body and a link to the uploaded attachment; the
		// composer closes.
		assertTrue(first.getMessage(), first.getMessage().startsWith("正文") && first.getMessage().contains("/attachment/"));
		assertTrue(invitation.isFinishing());
	}

	/**
	 * Feeds the composer a gallery pick of file under a URI ending in id.
	 */
	private static void pick(Invitation invitation, File file, long id) {
		Uri picked = Uri.parse("content://gallery.example/images/" + id);
		RoboCursor cursor = new RoboCursor();
		// The gallery's own column order: the path is not the second column.
		cursor.setColumnNames(List.of("_id", "_display_name", "_data"));
		cursor.setResults(new Object[][] { { id, file.getName(), file.getPath() } });
		shadowOf(invitation.getContentResolver()).setCursor(picked, cursor);
		invitation.get(null);
		shadowOf(invitation).receiveResult(shadowOf(invitation).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(picked));
	}

	@Test
	public void aPostWhoseLookupFailsLeavesTheComposerWithAnEmptyDraft() throws Exception {
		AccountTest.logIn("tester1", "secret1");
		ActivityController<Invitation> composer = Robolectric.buildActivity(Invitation.class,
				new Intent(app(), Invitation.class).putExtra("fid", "2")).setup();
		Invitation invitation = composer.get();
		ListView pictures = (ListView) invitation.findViewById(R.id.listView);
		File file = picture(new File(app().getCacheDir(), "gallery.png"));
		pick(invitation, file, 8);
		// The composer's adapter holds the picked File itself, added at the end.
		assertEquals(file, items(pictures).getItem(items(pictures).getCount() - 1));

		String title = "查不到" + System.nanoTime();
		((EditText) invitation.findViewById(R.id.bbs_title)).setText(title);
		((EditText) invitation.findViewById(R.id.bbs_content)).setText("正文");
		invitation.findViewById(R.id.common_btn).performClick();
		// The post lands; the server is gone before the new thread is looked up. The main looper
		// stays still meanwhile, so the lookup has not started.
		long end = System.currentTimeMillis() + 20000;
		// Polls the server directly while the main looper stays still, so the post has landed but
		// the lookup of the new thread has not started.
		while (!subjects(app().getBbsList("2", "all", 1, true)).contains(title)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// The half second lets the post's work settle before the server goes away; the lookup then
		// fails with the network toast.
		Thread.sleep(500);
		serverReachable(false);
		waitUntil(() -> "网络连接失败，请检查网络设置".equals(lastToast()));
		serverReachable(true);
		// After the failed lookup the composer stays open with its pictures cleared, and a new
		// pick still adds a row that tapping removes.
		assertFalse(invitation.isFinishing());
		assertEquals(0, items(pictures).getCount());
		pick(invitation, file, 9);
		assertEquals(1, items(pictures).getCount());
		clickInRow(invitation, 0, R.id.invitation_pic);
		assertEquals(0, items(pictures).getCount());
		// Tears the composer down so its draft is saved before the next test.
		composer.pause().stop().destroy();
	}

	@Test
	public void theDraftSurvivesLeavingTheComposerButNotAPost() throws Exception {
		AccountTest.logIn("tester1", "secret1");
		// The same intent, for forum 699, is used for all three composers, so they share one
		// draft.
		Intent intent = new Intent(app(), Invitation.class).putExtra("fid", "699");
		ActivityController<Invitation> first = Robolectric.buildActivity(Invitation.class, intent).setup();
		((EditText) first.get().findViewById(R.id.bbs_title)).setText("草稿标题");
		((EditText) first.get().findViewById(R.id.bbs_content)).setText("草稿内容");
		// Destroying the composer without posting keeps the draft, which the second composer
		// shows.
		first.pause().stop().destroy();
		ActivityController<Invitation> second = Robolectric.buildActivity(Invitation.class, intent).setup();
		assertEquals("草稿标题", text(second.get(), R.id.bbs_title));
		assertEquals("草稿内容", text(second.get(), R.id.bbs_content));
		second.get().findViewById(R.id.common_btn).performClick();
		// A successful post closes the composer and drops the draft, so a third composer starts
		// empty.
		waitUntil(() -> second.get().isFinishing());
		second.pause().stop().destroy();
		Invitation third = start(Invitation.class, intent);
		assertEquals("", text(third, R.id.bbs_title));
		assertEquals("", text(third, R.id.bbs_content));
	}
}
