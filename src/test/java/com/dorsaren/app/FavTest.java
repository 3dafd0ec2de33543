/*
 * Favourites an article, a picture set and a thread from their screens, then opens My favourites
 * through UIHelper and startNext to check that each entry is listed, reopens its item and can be
 * removed. The flag passed to myFav picks the list: 1 for news and pictures, 0 for threads, as the
 * titles checked below show. Removal works through the row's long press and the dialog's positive
 * button, or by toggling fav on the content screen again.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaren.app.ui.BBSContent;
import com.dorsaren.app.ui.BBSContent1;
import com.dorsaren.app.ui.GalleryContent;
import com.dorsaren.app.ui.MyFav;
import com.dorsaren.app.ui.NewsContent;
import com.dorsaren.app.ui.NewsContent1;
import com.dorsaren.entity.BBS;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Picture;
import com.zendavex.common.UIHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: favourite an article, a picture set or a thread, and My favourites. */
@RunWith(RobolectricTestRunner.class)
public class FavTest {

	@Before
	public void setUp() {
		backend();
	}

	/**
	 * showMyFav only asks for the activity; startNext creates it from that intent.
	 */
	private static MyFav myFav(int flag) {
		UIHelper.showMyFav(app(), flag);
		return (MyFav) startNext();
	}

	private static ListView list(MyFav fav) {
		return (ListView) fav.findViewById(R.id.listView);
	}

	/**
	 * Calls the long-click listener directly for row 0 and confirms the dialog; the short idle
	 * lets the deletion's toast show.
	 */
	private static void deleteFirst(MyFav fav) {
		ListView list = list(fav);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		assertEquals("删除收藏成功", lastToast());
	}

	@Test
	public void aFavouriteArticleIsListedOpensAndIsDeletedByALongPress() {
		NewsContent1 content = read("12");
		// fav takes a View only as a click target, so passing null is enough here.
		content.fav(null);
		assertEquals("收藏成功", lastToast());

		MyFav fav = myFav(1);
		assertEquals("新闻收藏", ((TextView) fav.findViewById(R.id.title)).getText().toString());
		// The favourites list has no extra header row: a single entry gives a count of 1.
		assertEquals(1, list(fav).getCount());
		clickRow(list(fav), 0);
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		NewsContent article = (NewsContent) startNext();
		assertEquals("国家博物馆推出春季特展",
				((TextView) article.findViewById(R.id.newsContent_title)).getText().toString());
		deleteFirst(fav);
		assertEquals(0, list(fav).getCount());
	}

	@Test
	public void aFavouritePictureSetOpensFromItsStoredPictures() throws Exception {
		// The second set on picture page 1 is opened directly, passed as a serialized extra under
		// the serialVersionUID key.
		Picture set = app().getPicList(1).getList().get(1);
		GalleryContent gallery = start(GalleryContent.class, new Intent(app(), GalleryContent.class)
				.putExtra(Picture.getSerialversionuid() + "", set));
		gallery.fav(null);
		assertEquals("收藏成功", lastToast());
		MyFav fav = myFav(1);
		clickRow(list(fav), 0);
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		GalleryContent again = (GalleryContent) startNext();
		// Reopened from favourites, the gallery starts at picture 1 of the set's stored image
		// count, shown as "1/" and the count.
		assertEquals("1/" + set.getImgurls().size(), ((TextView) again.findViewById(R.id.pic_pos)).getText().toString());
		assertEquals(set.getTitle(), ((TextView) again.findViewById(R.id.pic_title)).getText().toString());
		// Calling fav on a set that is already a favourite removes it.
		again.fav(null);
		assertEquals("删除收藏成功", lastToast());
	}

	@Test
	public void aFavouriteThreadIsListedUnderThreadsAndOpens() {
		BBSContent1 content = start(BBSContent1.class,
				new Intent(app(), BBSContent1.class).putExtra("tid", "8").putExtra("fid", "2"));
		waitUntil(() -> content.findViewById(R.id.listView).isShown());
		content.findViewById(R.id.common_fav).performClick();
		assertEquals("收藏成功", lastToast());

		MyFav fav = myFav(0);
		assertEquals("帖子收藏", ((TextView) fav.findViewById(R.id.title)).getText().toString());
		clickRow(list(fav), 0);
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		BBSContent thread = (BBSContent) startNext();
		// Position 1 skips the header row that the pull list puts above the first post.
		BBS first = (BBS) ((ListView) thread.findViewById(R.id.listView)).getItemAtPosition(1);
		assertEquals("8", first.getId());
		deleteFirst(fav);
		assertEquals(0, list(fav).getCount());
	}

	@Test
	public void theOtherArticleAndThreadScreensToggleTheirFavouriteToo() throws Exception {
		NewsContent article = start(NewsContent.class, new Intent(app(), NewsContent.class)
				.putExtra(News.getSerialversionuid() + "", app().getNewsDetail("5")));
		// fav toggles: the first call adds the entry and the second removes it.
		article.fav(null);
		assertEquals("收藏成功", lastToast());
		article.fav(null);
		assertEquals("删除收藏成功", lastToast());

		BBSContent thread = start(BBSContent.class, new Intent(app(), BBSContent.class)
				.putExtra(BBS.getSerialversionuid() + "", app().getResponseBbsList("3", 1, true)));
		thread.findViewById(R.id.common_fav).performClick();
		assertEquals("收藏成功", lastToast());
		// While the thread is a favourite, the thread favourites list holds exactly that one
		// entry.
		assertEquals(1, list(myFav(0)).getCount());
		thread.findViewById(R.id.common_fav).performClick();
		assertEquals("删除收藏成功", lastToast());
	}
}
