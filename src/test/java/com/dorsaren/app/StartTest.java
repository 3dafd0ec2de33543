/*
 * Tests the start from the launcher. launch resolves the package's launch intent, starts its
 * activity, checks that it is AppStart and waits for it to start the next activity. The tests then
 * check that BaseService is started and Main opened, and that a saved login is used before Main.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorsaren.app.ui.Main;
import com.dorsaren.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		backend();
	}

	private Activity launch() throws Exception {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// The class is loaded from the launch intent's component, so the test follows whatever the
		// manifest marks as the launcher.
		Activity start = start(Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class), launcher);
		assertTrue(start instanceof AppStart);
		// AppStart starts its next activity asynchronously, so launch waits until one is queued.
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return start;
	}

	@Test
	public void launcherStartsTheServiceAndOpensMain() throws Exception {
		launch();
		assertTrue(startNextService() instanceof BaseService);
		Intent main = shadowOf(app()).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertFalse(app().isLogin());
	}

	@Test
	public void savedAutoLoginMemberIsLoggedInBeforeMain() throws Exception {
		// A saved login for tester1 with both trailing flags true must be logged in during the
		// start, with the success toast.
		app().saveLoginInfo(new User(null, "tester1", "secret1", null, null, null, null, null,
				null, null, true, true));
		launch();
		assertTrue(app().isLogin());
		assertEquals(app().getString(R.string.msg_login_success), lastToast());
		assertEquals("tester1", app().getLoginInfo().getUsername());
	}
}
