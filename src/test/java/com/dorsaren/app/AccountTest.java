/*
 * Drives the Login, SingIn, UserInfo and article screens as a user would, against the backend that
 * AppHarness starts as a proxy, and checks both the screens' toasts and errors and what the server
 * then holds. The helpers type into fields by id and press the screen's button. logIn is shared
 * with the forum tests. Random name suffixes keep each run's registrations apart, because the
 * backend keeps its accounts across tests.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaren.app.ui.Login;
import com.dorsaren.app.ui.Main;
import com.dorsaren.app.ui.MyFav;
import com.dorsaren.app.ui.NewsContent;
import com.dorsaren.app.ui.NewsContent1;
import com.dorsaren.app.ui.SingIn;
import com.dorsaren.app.ui.UserInfo;
import com.dorsaren.entity.News;
import com.dorsaren.entity.Result;
import com.dorsaren.entity.User;
import com.zendavex.common.UIHelper;
import com.zendavex.widget.SwitchButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 14, 15, 16 and 5: login and logout, register, my profile, commenting on an article. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		// Starts the backend once per JVM and routes HTTP through it, so every screen below talks
		// to it.
		backend();
	}

	/**
	 * Fills an EditText by id; the screen reads this text only when its button is pressed.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * The inline error that the screen set on a field, or null when it set none.
	 */
	private static CharSequence error(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getError();
	}

	/**
	 * Fills in name and password, sets the auto-login switch and taps login without waiting, so
	 * callers can check a failure or wait for the screen to finish.
	 */
	private static Login login(String name, String password, boolean autoLogin) {
		Login login = start(Login.class, new Intent(app(), Login.class));
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, password);
		((SwitchButton) login.findViewById(R.id.login_auto_login_btn)).setChecked(autoLogin);
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	/** Logs the seeded member in through the Login screen. */
	static void logIn(String name, String password) {
		// Auto-login stays off; the Login screen finishing is the sign that the member was
		// accepted and stored.
		Login login = login(name, password, false);
		waitUntil(login::isFinishing);
	}

	@Test
	public void loginRefusesEmptyFieldsAndAWrongPasswordClearsTheStoredLogin() {
		// The button is pressed twice: first with both fields empty, then with only the name
		// filled, so the two errors show the order of the checks (name first, then password).
		Login login = start(Login.class, new Intent(app(), Login.class));
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("你还没有填写用户名哦", error(login, R.id.login_username));
		type(login, R.id.login_username, "tester1");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("你还没有填写密码哦", error(login, R.id.login_password));

		// A login is stored with both flags on, so the failed attempt below has something to
		// clear.
		app().saveLoginInfo(new User("1", "tester1", "secret1", null, null, null, null, null,
				null, null, true, true));
		// The padded name with a wrong password must fail, and the failure must also wipe the
		// stored login and leave the app logged out.
		login(" tester1 ", "wrong", false);
		waitUntil(() -> app().getString(R.string.msg_login_fail).equals(lastToast()));
		assertNull(app().getLoginInfo().getUsername());
		assertFalse(app().isLogin());
	}

	@Test
	public void aLoginStoresTheMemberAndScreenFourShowsItUntilLogout() {
		// With auto-login on, a success stores the password and sets both remember-me and
		// auto-login, as checked below.
		Login login = login("tester1", "secret1", true);
		waitUntil(login::isFinishing);
		// Login reports success to its caller as result code 1 with a true "status" extra; the
		// reply tests deliver this same result by hand.
		assertEquals(1, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("status", false));
		assertEquals(app().getString(R.string.msg_login_success), lastToast());
		User user = app().getLoginInfo();
		assertTrue(app().isLogin());
		assertEquals("tester1@newsportal.example", user.getEmail());
		assertEquals("secret1", user.getPassword());
		assertTrue(user.isRememberMe() && user.isAutoLogin());

		// Waits for Main's news list before switching to the "more" tab, whose status row shows
		// the account name; tapping that row logs out and restores the default text.
		Main main = openMain(3);
		main.findViewById(R.id.rb_more).performClick();
		TextView status = (TextView) main.findViewById(R.id.more_login_status);
		assertEquals("当前登录帐号：tester1", status.getText().toString());
		main.findViewById(R.id.more_login_layout).performClick();
		assertFalse(app().isLogin());
		assertEquals("已退出登录", lastToast());
		assertEquals(app().getString(R.string.main_menu_login_status), status.getText().toString());
	}

	@Test
	public void registerChecksEachFieldInTurn() {
		SingIn singIn = start(SingIn.class, new Intent(app(), SingIn.class));
		// Each row holds username, password, confirmation and email, then the expected error. Each
		// row fixes one more mistake than the row before, so every row hits the next check in
		// order; for example, row four has a password of 5 characters and expects the too-short
		// error.
		String[][] cases = {
				{ "", "", "", "", "你还没有填写用户名哦" },
				{ "abc", "", "", "", "用户名的长度不够" },
				{ "abcdef", "", "", "", "你还没有填写密码哦" },
				{ "abcdef", "12345", "", "", "密码的长度不够" },
				{ "abcdef", "123456", "", "", "确认密码还没有写呢" },
				{ "abcdef", "123456", "654321", "", "两次输入的密码不一样哦" },
				{ "abcdef", "123456", "123456", "", "E-mail不能不填写啊" },
				{ "abcdef", "123456", "123456", "a@b", "E-mail填写格式不正确啊" } };
		int[] fields = { R.id.singin_username, R.id.singin_password, R.id.singin_confirm, R.id.singin_email };
		// The field that should carry each row's error, indexed like cases: two rows each for
		// name, password, confirmation and email.
		int[] wrong = { R.id.singin_username, R.id.singin_username, R.id.singin_password,
				R.id.singin_password, R.id.singin_confirm, R.id.singin_confirm, R.id.singin_email,
				R.id.singin_email };
		// All four fields are retyped for every row, so text left over from the previous row
		// cannot affect the result.
		for (int c = 0; c < cases.length; c++) {
			for (int f = 0; f < fields.length; f++) {
				type(singIn, fields[f], cases[c][f]);
			}
			singIn.findViewById(R.id.singin_btn).performClick();
			assertEquals(cases[c][4], String.valueOf(error(singIn, wrong[c])));
		}
		// No row passes validation, so no activity may have been started.
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}

	/**
	 * Registers name with fixed valid values and returns without waiting for the server.
	 */
	private static SingIn register(String name) {
		SingIn singIn = start(SingIn.class, new Intent(app(), SingIn.class));
		type(singIn, R.id.singin_username, name);
		type(singIn, R.id.singin_password, "pass123");
		type(singIn, R.id.singin_confirm, "pass123");
		type(singIn, R.id.singin_email, "new@newsportal.example");
		singIn.findViewById(R.id.singin_btn).performClick();
		return singIn;
	}

	@Test
	public void registeringOpensLoginAndATakenNameIsNotASuccess() throws Exception {
		Login login = start(Login.class, new Intent(app(), Login.class));
		// Both Login and MyFav use their common button to open registration.
		login.findViewById(R.id.common_btn).performClick();
		assertEquals(SingIn.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		MyFav fav = start(MyFav.class, new Intent(app(), MyFav.class));
		fav.findViewById(R.id.common_btn).performClick();
		assertEquals(SingIn.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// A suffix taken from nanoTime keeps the name new on a backend that persists across runs.
		String name = "member" + System.nanoTime() % 100000;
		register(name);
		// A successful registration is shown as the next started activity, which must be Login,
		// and the new account must then log in with its password.
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals("恭喜你注册成功，请登录", lastToast());
		assertEquals(Login.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(app().loginVerify(name, "pass123").getT());

		// A second registration under the same name must not succeed: it shows the network-failure
		// toast and starts nothing.
		register(name);
		waitUntil(() -> "网络连接失败，请检查网络设置".equals(lastToast()));
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}

	@Test
	public void myProfileNeedsALoginRefusesBadValuesAndSavesAChange() throws Exception {
		// Opening the profile with no one logged in gives a toast instead of the screen.
		UIHelper.showUserInfo(app());
		assertEquals("你还没有登录", lastToast());

		// The account is created straight through AppContext and then logged in through the Login
		// screen, so the stored login comes from a real login.
		String name = "profile" + System.nanoTime() % 100000;
		assertNotNull(app().singIn(name, "pass123", "pass123", "p@newsportal.example"));
		logIn(name, "pass123");
		// A signature kept as HTML shows as its text and stays as it is when unchanged.
		User member = app().getLoginInfo();
		member.setSightml("<b>你好</b>");
		assertEquals(1, app().modifyUser(member).getType());
		// A second login reloads the stored member from the server, so UserInfo sees the HTML
		// signature that was just saved.
		logIn(name, "pass123");
		UserInfo info = start(UserInfo.class, new Intent(app(), UserInfo.class));
		assertEquals("你好", text(info, R.id.userinfo_sing));
		assertEquals(name, ((TextView) info.findViewById(R.id.userinfo_no)).getText().toString());
		assertEquals("p@newsportal.example", ((TextView) info.findViewById(R.id.userinfo_email)).getText().toString());

		// Saving with nothing changed is refused before any request, and so are a malformed email
		// and a signature of 141 characters, one over the 140 limit.
		info.findViewById(R.id.userinfo_save_btn).performClick();
		assertEquals("你还没有修改", lastToast());
		type(info, R.id.userinfo_email, "not-a-mail");
		info.findViewById(R.id.userinfo_save_btn).performClick();
		assertEquals("您输入的Email不合法", lastToast());
		type(info, R.id.userinfo_email, "q@newsportal.example");
		type(info, R.id.userinfo_sing, new String(new char[141]).replace('\0', 'x'));
		info.findViewById(R.id.userinfo_save_btn).performClick();
		assertEquals("您输入的个人签名过长，不能大于140个字符.", lastToast());

		type(info, R.id.userinfo_sing, "hello");
		// Picking item 2 in the gender dialog and item 1 in the second dialog must reach the
		// server as "女" and "空军", as the checks after the save show.
		info.findViewById(R.id.userinfo_sex).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		info.findViewById(R.id.userinfo_kind).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		info.findViewById(R.id.userinfo_save_btn).performClick();
		waitUntil(() -> "恭喜你,修改个人信息成功".equals(lastToast()));
		// Logging in again reads the saved values back from the server; the last check shows that
		// the stored login was updated too.
		User server = app().loginVerify(name, "pass123").getT();
		assertEquals("女", server.getGender());
		assertEquals("空军", server.getField_3());
		assertEquals("q@newsportal.example", server.getEmail());
		assertEquals("hello", server.getSightml());
		assertEquals("q@newsportal.example", app().getLoginInfo().getEmail());

		// The common button on UserInfo logs out and closes the screen.
		info.findViewById(R.id.common_btn).performClick();
		assertFalse(app().isLogin());
		assertTrue(info.isFinishing());
	}

	@Test
	public void aCommentWaitsForALoginThenTheArticleKeepsIt() {
		// Opens article 10 through the news-list route; an empty send is refused before the login
		// check runs.
		NewsContent1 content = read("10");
		content.findViewById(R.id.common_send).performClick();
		assertEquals("请输入回复内容", lastToast());

		String text = "评论" + System.nanoTime();
		type(content, R.id.common_content, text);
		content.findViewById(R.id.common_send).performClick();
		assertEquals("你需要登录才能回复", lastToast());
		// Sending without a login opens Login for a result with request code 1; the article keeps
		// the typed text while it waits.
		ShadowActivity.IntentForResult started = shadowOf(content).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		Intent request = started.intent;
		assertEquals(Login.class.getName(), request.getComponent().getClassName());

		Login login = login("tester1", "secret1", false);
		waitUntil(login::isFinishing);
		// Login's own result is handed back to the article, which then sends the waiting comment.
		shadowOf(content).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		waitUntil(() -> "恭喜你，回复成功".equals(lastToast()));

		// Opening the article again reloads its comments from the server; the loop only records
		// whether any row's body equals the sent text.
		NewsContent1 again = read("10");
		ListView comments = (ListView) again.findViewById(R.id.newsContent_listView);
		boolean found = false;
		for (int i = 0; i < comments.getAdapter().getCount(); i++) {
			found |= text.equals(((News) comments.getAdapter().getItem(i)).getBody());
		}
		assertTrue(found);
	}

	@Test
	public void anArticleOpenedFromTheCarouselTakesACommentToo() throws Exception {
		// The carousel route builds NewsContent from a Result passed under the serialVersionUID
		// key instead of from an aid.
		logIn("reader2", "secret2");
		Intent intent = new Intent(app(), NewsContent.class).putExtra(
				News.getSerialversionuid() + "", app().getNewsDetail("9"));
		NewsContent content = start(NewsContent.class, intent);
		String text = "看完了" + System.nanoTime();
		type(content, R.id.common_content, text);
		content.findViewById(R.id.common_send).performClick();
		waitUntil(() -> "恭喜你，回复成功".equals(lastToast()));
		// Index 0 of the reloaded comment list is expected to be the newest one, carrying the text
		// and the author.
		assertEquals(text, app().getNewsDetail("9").getList().get(0).getBody());
		assertEquals("reader2", app().getNewsDetail("9").getList().get(0).getAuthor());

		// An article without its thread takes no comment, and says so.
		Result<News> detached = app().getNewsDetail("8");
		// Clearing tid leaves the article without a thread to post to, so sending is refused.
		detached.getT().tid = null;
		NewsContent other = start(NewsContent.class, new Intent(app(), NewsContent.class).putExtra(
				News.getSerialversionuid() + "", detached));
		type(other, R.id.common_content, "发不出去");
		other.findViewById(R.id.common_send).performClick();
		waitUntil(() -> "该资讯不能评论，回复没有发出".equals(lastToast()));
		// A refused comment stays in the input box.
		assertEquals("发不出去", ((EditText) other.findViewById(R.id.common_content)).getText().toString());
	}
}
