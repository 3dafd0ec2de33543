/*
 * Tests the polling of BaseService for top-five news, the notification it posts, and NewsDialog,
 * which that notification opens. setUp starts the harness backend and fetches the
 * NotificationManager, whose Robolectric shadow records what was posted. Creating the service
 * starts polling. Result.msg works as the ident of a push: it is stored as the pull-news id, and
 * an ident already stored is not pushed again.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaren.app.ui.NewsContent;
import com.dorsaren.app.ui.NewsDialog;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Result;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 19: pushed news. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private NotificationManager notifications;

	@Before
	public void setUp() {
		backend();
		notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void aNewTopFiveIsPushedAndItsNotificationOpensTheList() throws Exception {
		// Fetches the same top five the service will find, so the notification can be checked
		// against it.
		Result<News> top = app().getNewsOfTop5();
		Robolectric.buildService(BaseService.class).create();
		waitUntil(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(top.getList().get(0).getTitle(), shadowOf(notification).getContentTitle().toString());
		assertEquals(top.getList().get(0).getDescription(), shadowOf(notification).getContentText().toString());
		// After the push the stored pull-news id equals the msg of the pushed result.
		assertEquals(top.msg, app().getPullNewsId());

		// The notification's PendingIntent holds the intent it would fire. Starting NewsDialog
		// with it lists 5 items, and tapping position 1 opens the second article.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		NewsDialog dialog = start(NewsDialog.class, open);
		ListView list = (ListView) dialog.findViewById(R.id.listView);
		assertEquals(5, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(1), 1, 0);
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		NewsContent article = (NewsContent) startNext();
		assertEquals(top.getList().get(1).getTitle(),
				((TextView) article.findViewById(R.id.newsContent_title)).getText().toString());

		// A later push brings its own news to its notification.
		Result<News> next = app().getNewsOfTop5();
		next.msg = "next";
		// The list is reversed so the new first title differs from the one already shown. The wait
		// then proves the notification was replaced by the broadcast result.
		Collections.reverse(next.getList());
		app().sendBroadcast(new Intent(BaseService.ACTION).putExtra(BaseService.SER_KEY, next));
		waitUntil(() -> next.getList().get(0).getTitle().equals(shadowOf(shadowOf(notifications)
				.getAllNotifications().get(0)).getContentTitle().toString()));
		Intent reopen = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// The reopened intent carries the broadcast Result under SER_KEY, as shown by its msg.
		assertEquals("next", ((Result<?>) reopen.getSerializableExtra(BaseService.SER_KEY)).msg);
	}

	@Test
	public void anIdentAlreadyPushedIsNotPushedAgain() throws Exception {
		// The current ident is stored in advance, so even 11000 ms of idle time must post nothing.
		app().setPullNewsId(app().getNewsOfTop5().msg);
		Robolectric.buildService(BaseService.class).create();
		idle(11000);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void aStoppedServicePollsNoMore() {
		// The service is destroyed right after creation; a null pull-news id afterwards shows no
		// poll ran.
		Robolectric.buildService(BaseService.class).create().destroy();
		idle(11000);
		assertNull(app().getPullNewsId());
	}

	@Test
	public void withoutTheNewsTheDialogShowsWhyAndCloses() {
		// The server is unreachable only while the dialog starts and is restored at once, so later
		// tests are not affected. The dialog must toast the network failure and finish.
		serverReachable(false);
		NewsDialog dialog = start(NewsDialog.class, new Intent(app(), NewsDialog.class));
		serverReachable(true);
		assertEquals("网络连接失败，请检查网络设置", lastToast());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void withPushOffNothingIsPolled() {
		// With the pull-news setting off, creating the service neither posts a notification nor
		// stores an ident.
		app().setConfigPullNews(false);
		Robolectric.buildService(BaseService.class).create();
		idle(11000);
		assertEquals(0, shadowOf(notifications).size());
		assertNull(app().getPullNewsId());
	}
}
