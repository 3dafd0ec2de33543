/*
 * UI tests for the picture-set tab of Main and the GalleryContent viewer, run against the harness
 * backend started before each test. openPictures switches Main to the picture tab and waits for
 * the asynchronous first page. openFirstSet clicks a cell there and starts the gallery that click
 * launched. The tests cover paging and refresh of the set list, the gallery's page counter,
 * full-screen and description toggles, an intent without a set, and long-press saving and pinch
 * zoom built from synthetic touch events.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaren.adapter.VariableColumnImageAdapter;
import com.dorsaren.app.ui.GalleryContent;
import com.dorsaren.app.ui.Main;
import com.dorsaren.entity.Picture;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Job 7: picture sets and the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {

	@Before
	public void setUp() {
		backend();
	}

	/**
	 * Casts what the harness's items returns for the list, so rows can be counted and indexed as
	 * arrays of pictures.
	 */
	private static VariableColumnImageAdapter rows(ListView list) {
		return (VariableColumnImageAdapter) items(list);
	}

	/**
	 * Clicks the picture radio button. The rows load asynchronously, so the helper waits for both
	 * an adapter and at least one row.
	 */
	private static ListView openPictures(Main main) {
		main.findViewById(R.id.rb_pic).performClick();
		ListView list = (ListView) main.findViewById(R.id.pic_listView);
		waitUntil(() -> list.getAdapter() != null && rows(list).getCount() > 0);
		return list;
	}

	@Test
	public void setsShowTwoToARowLoadMoreAndRefresh() {
		Main main = openMain(3);
		ListView list = openPictures(main);
		// The first page shows 3 rows of two sets each. The first row's titles fix the order the
		// sets arrive in.
		assertEquals(3, rows(list).getCount());
		assertEquals("雪后故宫", rows(list).getItem(0)[0].getImageTitle());
		assertEquals("麦田丰收", rows(list).getItem(0)[1].getImageTitle());
		// dragUp is repeated inside the wait until the footer reports everything loaded. Loading
		// more then leaves 4 rows.
		waitUntil(() -> {
			dragUp(list);
			return texts(list).contains("已全部加载");
		});
		assertEquals(4, rows(list).getCount());
		// A refresh is detected by the adapter instance being replaced, not by the count, so the
		// old one is kept for comparison.
		Object before = list.getAdapter();
		// Scrolling to the top and idling first lets the pull-down gesture start from the list's
		// top.
		list.setSelection(0);
		idle(50);
		pullDown(list);
		waitUntil(() -> list.getAdapter() != before);
		// After refresh only the first page remains, so the count returns to 3.
		assertEquals(3, rows(list).getCount());
	}

	/**
	 * Clicks the first cell of the row at list position 1, then starts the GalleryContent activity
	 * that the click queued.
	 */
	private static GalleryContent openFirstSet() {
		Main main = openMain(3);
		ListView list = openPictures(main);
		ViewGroup row = (ViewGroup) row(list, 1);
		((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick();
		return (GalleryContent) startNext();
	}

	@Test
	public void theGalleryCountsPagesTogglesFullScreenAndShowsTheDescription() {
		GalleryContent gallery = openFirstSet();
		TextView page = (TextView) gallery.findViewById(R.id.pic_pos);
		// The counter reads the position, counted from one, over the number of pictures in the
		// set: "1/3", and "2/3" once the selection moves one step and the view has idled.
		assertEquals("1/3", page.getText().toString());
		Gallery pictures = (Gallery) gallery.findViewById(R.id.pic_main_gallery);
		pictures.setSelection(pictures.getSelectedItemPosition() + 1);
		idle(50);
		assertEquals("2/3", page.getText().toString());

		// A click on the current picture hides the top bar and the description panel; a second
		// click shows the top bar again.
		pictures.performItemClick(pictures.getSelectedView(), pictures.getSelectedItemPosition(), 0);
		assertEquals(View.GONE, gallery.findViewById(R.id.layout_top).getVisibility());
		assertEquals(View.GONE, gallery.findViewById(R.id.pic_des_layout).getVisibility());
		pictures.performItemClick(pictures.getSelectedView(), pictures.getSelectedItemPosition(), 0);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.layout_top).getVisibility());

		TextView description = (TextView) gallery.findViewById(R.id.pic_content);
		// pic_down shows the set's description text, and tapping the counter hides it again.
		gallery.findViewById(R.id.pic_down).performClick();
		assertEquals(View.VISIBLE, description.getVisibility());
		assertEquals("银装素裹的宫殿。", description.getText().toString());
		gallery.findViewById(R.id.pic_pos).performClick();
		assertEquals(View.GONE, description.getVisibility());
	}

	@Test
	public void withoutAPictureSetTheGalleryOnlySaysSo() {
		// The intent carries no picture set, so the gallery toasts "数据为空". The last toast is still
		// that text after fav and share are pressed.
		GalleryContent gallery = start(GalleryContent.class, new Intent(app(), GalleryContent.class));
		assertEquals("数据为空", lastToast());
		gallery.findViewById(R.id.common_fav).performClick();
		gallery.findViewById(R.id.common_share).performClick();
		assertEquals("数据为空", lastToast());
	}

	/**
	 * Builds a MotionEvent from flat x,y pairs: three pairs give three pointers with ids 0 to 2,
	 * and an odd trailing value is ignored. Both the down time and the event time are t. Meta and
	 * button state, device, edge flags, source and flags are 0, and both precisions are 1.
	 */
	private static MotionEvent touch(long t, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void aLongPressSavesThePictureAndAPinchZoomsIt() throws Exception {
		GalleryContent gallery = openFirstSet();
		Gallery pictures = (Gallery) gallery.findViewById(R.id.pic_main_gallery);
		ImageView image = (ImageView) pictures.getSelectedView();
		long t = SystemClock.uptimeMillis();
		// DOWN, then 1000 ms of idle time, then UP at the same point makes a long press, which
		// must open the save dialog.
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
		idle(1000);
		image.dispatchTouchEvent(touch(t + 1000, MotionEvent.ACTION_UP, 100, 100));
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(save);
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Saving is asynchronous. The toast names the folder, the file must appear there, and its
		// path must be handed to the media scanner.
		waitUntil(() -> "下载成功，图片保存在/sdcard/DCIM/dorsaren/".equals(lastToast()));
		File[] saved = new File("/sdcard/DCIM/dorsaren/").listFiles();
		assertTrue(saved.length > 0);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
		// The saved files are deleted so a later run starts with an empty folder.
		for (File file : saved) {
			file.delete();
		}

		t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 100));
		// The second pointer goes down 40 px to the right of the first and the pointers move to 80
		// and 160, so their distance grows from 40 to 80. The matrix must scale uniformly by about
		// 2; 1.9 leaves room for rounding.
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 140, 100));
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 80, 100, 160, 100));
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 80, 100, 160, 100));
		image.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 80, 100));
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		assertEquals(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y], 0.01f);
		assertTrue(values[Matrix.MSCALE_X] > 1.9f);
	}
}
