/*
 * Smoke run of the app start under Robolectric. It brings up the backend and starts whichever
 * activity the launcher intent names. It then moves on through a service to Main and waits for the
 * news list to fill. Finally it prints the visible texts and writes the drawn Main window to a
 * PNG. Nothing is asserted, so a failure shows only as an exception, such as the cast to Main when
 * another activity comes next.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.dorsaren.app.ui.Main;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README: mvn -q test -Dtest=Launch): the backend replacement comes up, the app starts
 * from its launcher intent, goes on to Main, and the texts Main shows are printed and drawn into
 * target/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		System.out.println("backend replacement on port " + backend().port());
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// The class is read from the launcher intent's component, so the test follows whatever
		// activity the manifest marks as launcher.
		Activity start = start(Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class), launcher);
		System.out.println("== " + start.getClass().getSimpleName() + "\n" + screenTexts(start.getWindow().getDecorView()));

		idle(2500);
		startNextService();
		Main main = (Main) startNext();
		final ListView news = (ListView) main.findViewById(R.id.news_listView);
		// More than 3 rows means real articles have arrived after the first rows, so the
		// screenshot shows a filled list.
		waitUntil(() -> news.getAdapter() != null && news.getAdapter().getCount() > 3);
		idle(1500);
		if (lastToast() != null) {
			System.out.println("toast: " + lastToast());
		}

		View screen = main.getWindow().getDecorView();
		System.out.println("== Main\n" + screenTexts(screen));
		// The bitmap is sized from the laid-out decor view, and NATIVE graphics mode makes draw
		// produce real pixels for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/launch.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
