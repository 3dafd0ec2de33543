/*
 * Robolectric tests of the rules that picture sets and favourites depend on: Picture.parse, the
 * row grouping of VariableColumnImageAdapter, ImageLoader when the picture folder cannot be
 * created, and the keys DBHelper stores favourites under. The tests share no state; only the
 * loader test starts the harness backend, and each adapter test builds its own Activity for a
 * Context.
 */
package com.dorsaren.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorsaren.adapter.VariableColumnImageAdapter;
import com.dorsaren.adapter.VariableColumnImageAdapter.IPicture;
import com.dorsaren.app.db.DBHelper;
import com.dorsaren.entity.BBS;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Picture;
import com.zendavex.common.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What pictures and favourites rest on: Picture.parse, the picture rows, DBHelper's keys. */
@RunWith(RobolectricTestRunner.class)
public class PictureRulesTest {

	@Test
	public void pictureParseReadsEachSetWithItsPictures() throws Exception {
		// The JSON uses single quotes. In the first set the number 2 in imgurls must come back as
		// the string "2". The second set has no url, so url is null, and its empty imgurls gives
		// an empty list rather than null.
		List<Picture> sets = Picture.parse("{'data':[{'aid':'1','title':'t','img':'i','body':'b',"
				+ "'imgurls':['u1',2],'url':'l'},{'aid':'2','title':'s','img':'j','body':'c','imgurls':[]}]}").getList();
		assertEquals(Arrays.asList("u1", "2"), sets.get(0).getImgurls());
		assertEquals("l", sets.get(0).url);
		assertNull(sets.get(1).url);
		assertTrue(sets.get(1).getImgurls().isEmpty());
		// A set without an imgurls key must make parse throw AppException; reaching fail means the
		// set was accepted.
		try {
			Picture.parse("{'data':[{'aid':'1','title':'t','img':'i','body':'b'}]}");
			fail("a set without its pictures");
		} catch (AppException e) {
		}
	}

	/**
	 * Builds n stub pictures titled p0, p1, and so on. Each title is taken from list.size() before
	 * the add, so it equals i. Clicking and loading do nothing.
	 */
	private static List<IPicture> pictures(int n) {
		List<IPicture> list = new ArrayList<IPicture>();
		for (int i = 0; i < n; i++) {
			final String title = "p" + list.size();
			list.add(new IPicture() {
				public void onClick(View v) {
				}

				public void loadImageAsyn(ImageView iv) {
				}

				public String getImageTitle() {
					return title;
				}
			});
		}
		return list;
	}

	@Test
	public void addedPagesFillTheLastRowBeforeStartingNewOnes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With five pictures and two columns the rows are [p0,p1] [p2,p3] [p4,null], so there are
		// 3 rows and the last one has a null slot.
		VariableColumnImageAdapter adapter = new VariableColumnImageAdapter(activity, pictures(5));
		adapter.setColumn(2);
		assertEquals(3, adapter.getCount());
		assertNull(adapter.getItem(2)[1]);
		// The new p0 fills the empty slot in row 2, and p1 and p2 form row 3. That gives 8
		// pictures in 4 rows, with p2 at row 3, slot 1.
		adapter.addItems(pictures(3));
		assertEquals(4, adapter.getCount());
		assertEquals("p0", adapter.getItem(2)[1].getImageTitle());
		assertEquals("p2", adapter.getItem(3)[1].getImageTitle());
		// Adding an empty page must not add a row.
		adapter.addItems(new ArrayList<IPicture>());
		assertEquals(4, adapter.getCount());
	}

	@Test
	public void rowsFollowANewColumnCountAndAClearedListStaysEmpty() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VariableColumnImageAdapter adapter = new VariableColumnImageAdapter(activity, pictures(5));
		adapter.setColumn(2);
		// The two-cell row is passed back as convertView after the switch to three columns. The
		// returned view must have three children, so a row built for the old width is not reused
		// unchanged.
		View row = adapter.getView(0, null, null);
		adapter.setColumn(3);
		assertEquals(3, ((ViewGroup) adapter.getView(0, row, null)).getChildCount());
		// After clear, regrouping with a new column count must still give no rows.
		adapter.clear();
		adapter.setColumn(2);
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void theLoaderShowsANetworkPictureThatTheSdcardCannotKeepAndAnAsset() throws Exception {
		AppHarness.backend();
		// A file where the picture folder belongs: nothing can be saved there.
		File folder = new File(Environment.getExternalStorageDirectory(), "NewsPortal");
		// The parent is created first so the FileOutputStream can create the blocking file.
		folder.getParentFile().mkdirs();
		new FileOutputStream(folder).close();
		// A final array lets both lambdas store their callback results.
		Bitmap[] shown = new Bitmap[2];
		ImageLoader.getInstance().loadImageFromInternetAsyn("http://api.newsportal.example/img/unkept.png",
				bitmap -> shown[0] = bitmap);
		ImageLoader.getInstance().loadImageFromAssetAsyn("images/android-logo-mask.png",
				bitmap -> shown[1] = bitmap, AppHarness.app().getAssets());
		// Both loads are asynchronous, so the test waits for both callbacks. The network bitmap
		// must still arrive with width 160 even though it cannot be kept on the sdcard.
		AppHarness.waitUntil(() -> shown[0] != null && shown[1] != null);
		assertEquals(160, shown[0].getWidth());
	}

	@Test
	public void favouritesAreKeptPerKindAndRemovedByTheirKeys() {
		// The activity is only built, not set up; DBHelper only needs it as a Context.
		DBHelper db = new DBHelper(Robolectric.buildActivity(Activity.class).get());
		db.insert(new News("12", "news", "img", "", "desc", "", "", "w"));
		db.insert(new Picture("601", "set", "img", "body", Arrays.asList("a", "b")));
		BBS thread = new BBS();
		thread.setId("45");
		thread.setFid("2");
		thread.setSubject("thread");
		db.insert(thread);

		// A favourite's key is its id plus a kind. News and picture sets are both stored under
		// kind "0" and a thread under its fid "2". has("45","0") is false, so the same id under
		// another kind is not found.
		assertTrue(db.has("12", "0") && db.has("601", "0") && db.has("45", "2"));
		assertFalse(db.has("45", "0"));
		// queryNews returns news and picture-set rows together, here 2. The last row is the
		// picture set: column 4 holds its imgurls joined by commas and column 5 reads "1".
		Cursor news = db.queryNews();
		assertEquals(2, news.getCount());
		news.moveToLast();
		assertEquals("a,b", news.getString(4));
		assertEquals("1", news.getString(5));
		news.close();
		Cursor threads = db.queryBBS();
		threads.moveToFirst();
		assertEquals("thread", threads.getString(3));
		assertEquals("0", threads.getString(5));
		threads.close();

		// del returns the number of rows removed. A second delete of the same key returns 0 and
		// does not throw.
		assertEquals(1, db.del("45", "2"));
		assertEquals(0, db.del("45", "2"));
		assertFalse(db.has("45", "2"));
		db.close();
	}
}
