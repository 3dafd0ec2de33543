package com.dorsaren.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dorsaren.app.ui.Main;
import com.dorsaren.app.ui.NewsContent1;

import backend.Backend;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as Android would under Robolectric: the backend replacement answers its calls,
 * started intents open the activities and services they name, and the main looper runs while
 * the app's worker threads finish.
 */
public class AppHarness {

	private static Backend backend;

	/** The backend replacement, started once and set as the JDK's HTTP proxy. */
	public static synchronized Backend backend() {
		if (backend == null) {
			backend = Backend.startAsProxy();
		}
		return backend;
	}

	/** Makes the servers unreachable (the proxy points at a closed port) or reachable again. */
	public static void serverReachable(boolean reachable) {
		System.setProperty("http.proxyPort", String.valueOf(reachable ? backend().port() : 1));
		System.setProperty("https.proxyPort", String.valueOf(reachable ? backend().tlsPort() : 1));
	}

	/** Takes the device off the network (getNetworkType() is then 0). */
	public static void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Opens Main as AppStart does and waits until its news list shows more than n rows. */
	public static Main openMain(int n) {
		Main main = start(Main.class, new Intent(app(), Main.class));
		ListView list = (ListView) main.findViewById(R.id.news_listView);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > n + 2);
		return main;
	}

	public static AppContext app() {
		return (AppContext) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until cond holds; fails after 20 seconds. */
	public static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(20);
		}
		idle(50);
	}

	/**
	 * Lets ms pass: worker threads run for ms of real time, then the main looper's clock moves on
	 * by as much and it handles what was posted and what fell due.
	 */
	public static void idle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Opens article aid as a news list tap does and waits until it shows or its reload pane does. */
	public static NewsContent1 read(String aid) {
		NewsContent1 content = start(NewsContent1.class, new Intent(app(), NewsContent1.class).putExtra("aid", aid));
		waitUntil(() -> content.findViewById(R.id.news_view_scrollLayout).isShown()
				|| ((ViewSwitcher) content.findViewById(R.id.helpLayout)).getDisplayedChild() == 1);
		return content;
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the activity that the app last asked to start, as Android would. */
	public static Activity startNext() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("no activity started", intent != null && intent.getComponent() != null);
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Creates the service that the app last asked to start, found by the manifest's filters. */
	public static Service startNextService() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		List<ResolveInfo> found = app().getPackageManager().queryIntentServices(intent, 0);
		assertTrue("no service for " + intent, !found.isEmpty());
		Class<? extends Service> cls = Class.forName(found.get(0).serviceInfo.name)
				.asSubclass(Service.class);
		return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
	}

	/** The list's own adapter, without the rows a pull list puts around it. */
	public static ListAdapter items(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	/** The row view at a list position, scrolled into view. */
	public static View row(ListView list, int position) {
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			idle(50);
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the row at a list position. */
	public static void clickRow(ListView list, int position) {
		View row = row(list, position);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** A finger pulls view down from its top by 400 pixels and lets go. */
	public static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		for (int y = 25; y <= 405; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 405, 0));
	}

	/** A finger drags view up by most of its height, slowly, and lets go: the list scrolls on. */
	public static void dragUp(View view) {
		long t = SystemClock.uptimeMillis();
		int bottom = view.getHeight() - 10;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, bottom, 0));
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 50,
					bottom - i * (bottom - 10) / 20, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 50, 10, 0));
		idle(50);
	}

	/** Waits for a list dialog offering item and taps that item. */
	public static void choose(String item) {
		waitUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ListAdapter items = dialog == null || !dialog.isShowing() ? null : dialog.getListView().getAdapter();
			for (int i = 0; items != null && i < items.getCount(); i++) {
				if (item.equals(items.getItem(i).toString())) {
					shadowOf(dialog).clickOnItem(i);
					return true;
				}
			}
			return false;
		});
	}

	/** Taps a button of the latest dialog, once it shows with that button text. */
	public static void press(String button) {
		waitUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				if (dialog != null && dialog.isShowing() && dialog.getButton(which) != null
						&& button.equals(dialog.getButton(which).getText().toString())) {
					dialog.getButton(which).performClick();
					return true;
				}
			}
			return false;
		});
	}

	/** The message of the latest dialog. */
	public static String dialogMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the visible text views under view, one per line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb, false);
		return sb.toString();
	}

	/** The texts of the text views under view that lie on the screen, one per line. */
	public static String screenTexts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb, true);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb, boolean onScreen) {
		if (view.getVisibility() != View.VISIBLE || onScreen && !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb, onScreen);
			}
		}
	}
}
