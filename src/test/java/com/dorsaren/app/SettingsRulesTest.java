/*
 * Tests of what the weather and settings features depend on: Weather.parse, the weather icon
 * chosen for each city's weather, the start-up version check, and FileUtils sizes. Only the
 * weather-icon and version tests start the backend.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.dorsaren.app.ui.Main;
import com.dorsaren.entity.Weather;
import com.zendavex.common.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** What weather and settings rest on: Weather.parse, the weather icon, the version check, sizes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

	/**
	 * Wraps string elements in an ArrayOfString document encoded as UTF-8 and returns what
	 * Weather.parse reads.
	 */
	private static String[] weather(String xml) throws Exception {
		return Weather.parse(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<ArrayOfString>" + xml + "</ArrayOfString>").getBytes("UTF-8")));
	}

	@Test
	public void weatherParseReadsTheStringsInOrder() throws Exception {
		String[] strings = weather("<string>浙江</string><string>杭州 (58457)</string><string/>");
		assertEquals("浙江", strings[0]);
		assertEquals("杭州 (58457)", strings[1]);
		// An empty element reads as an empty string. strings[3] is null, so the array is longer
		// than the number of strings found.
		assertEquals("", strings[2]);
		assertNull(strings[3]);
		try {
			weather("<string>a</string");
			fail("broken xml");
		} catch (AppException e) {
		}
		try {
			// 101 null chars are each replaced, giving 101 string elements, one more than a
			// hundred.
			weather(new String(new char[101]).replace("\0", "<string>x</string>"));
			fail("more than a hundred strings");
		} catch (AppException e) {
		}
	}

	@Test
	public void theWeatherIconFollowsTheCodeOfTheCitysWeather() {
		backend();
		Main main = openMain(3);
		String[] cities = { "杭州 (58457)", "广州 (59287)", "宁波 (58562)", "哈尔滨 (50953)", "北京 (54511)" };
		int[] icons = { R.drawable.icon_cloudy_sun, R.drawable.icon_cloudy, R.drawable.icon_rain,
				R.drawable.icon_snow, R.drawable.icon_sunny };
		for (int i = 0; i < cities.length; i++) {
			app().setProperty("city", cities[i]);
			main.sendBroadcast(new Intent("cn.luki.com.weather"));
			// The city name shown is the part before the space, so "杭州 (58457)" shows as "杭州".
			String name = cities[i].split(" ")[0];
			waitUntil(() -> name.equals(text(main, R.id.weather_city)));
			assertEquals(icons[i], SettingsTest.icon(main));
		}
		// A city the backend does not know shows the maintenance line.
		app().setProperty("city", "火星 (1)");
		main.sendBroadcast(new Intent("cn.luki.com.weather"));
		waitUntil(() -> "正在维护中...".equals(text(main, R.id.weather_line)));
	}

	@Test
	public void theStartOffersOnlyANewerVersion() {
		backend();
		openMain(3);
		// With the published version equal to the app's, no dialog appears within 500 ms.
		idle(500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With version 2 published, start-up offers the update and it is dismissed. finally
		// restores version 1 for other tests.
		backend().publishVersion(2, "1.1", "");
		try {
			openMain(3);
			press("以后再说");
		} finally {
			backend().publishVersion(1, "1.0", "");
		}
	}

	@Test
	public void sizesCountNestedFilesAndReadInTheirUnit() throws Exception {
		File dir = new File(app().getCacheDir(), "a/b");
		dir.mkdirs();
		// Writes 1024 bytes into a/b/x and 1024 into a/y.
		for (File file : new File[] { new File(dir, "x"), new File(dir.getParentFile(), "y") }) {
			FileOutputStream out = new FileOutputStream(file);
			out.write(new byte[1024]);
			out.close();
		}
		// getDirSize adds files in nested folders, 2048 here, and gives 0 for a plain file.
		assertEquals(2048, FileUtils.getDirSize(new File(app().getCacheDir(), "a")));
		assertEquals(0, FileUtils.getDirSize(new File(dir, "x")));
		// Each unit divides by 1024, and two decimals are kept: 1536 gives 1.50KB. The gigabyte
		// unit has no B.
		assertEquals("512.00B", FileUtils.formatFileSize(512));
		assertEquals("1.50KB", FileUtils.formatFileSize(1536));
		assertEquals("2.00MB", FileUtils.formatFileSize(2 * 1048576));
		assertEquals("1.00G", FileUtils.formatFileSize(1073741824));
	}
}
