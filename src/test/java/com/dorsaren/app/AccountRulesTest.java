/*
 * Checks the account rules the screens depend on: how User.parse turns a server reply into a
 * Result, how stored login info keeps or drops the password, and what the backend answers to bad
 * credentials, a taken name or an edit without a login. The first two tests need no network; the
 * last one starts the backend through AppHarness first.
 */
package com.dorsaren.app;

import static com.dorsaren.app.AppHarness.*;
import static org.junit.Assert.*;

import com.dorsaren.entity.Result;
import com.dorsaren.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the account jobs rest on: User.parse, the stored login info, the server's refusals. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	/**
	 * The member object is escaped so that it can sit as a JSON string inside the outer reply's
	 * data field, so User.parse must read the nested string as an object.
	 */
	private static final String MEMBER = "{\\\"uid\\\":\\\"4\\\",\\\"username\\\":\\\"u\\\",\\\"gender\\\":\\\"男\\\","
			+ "\\\"groupid\\\":\\\"10\\\",\\\"email\\\":\\\"e@x.cn\\\",\\\"field_3\\\":\\\"\\\","
			+ "\\\"grouptitle\\\":\\\"g\\\",\\\"sightml\\\":\\\"s\\\",\\\"avatar\\\":\\\"a\\\"}";

	@Test
	public void userParseReadsAMemberAnEditAndARefusal() throws Exception {
		Result<User> member = User.parse("{\"erro\":\"0\",\"name\":\"login\",\"data\":\"" + MEMBER + "\"}");
		assertEquals(1, member.getType());
		assertEquals("4", member.getT().getId());
		// A freshly parsed member has an empty password and auto-login off; only a saved login can
		// supply those.
		assertEquals("", member.getT().getPassword());
		assertFalse(member.getT().isAutoLogin());

		// A successful reply with no data, as an edit returns, still counts as success (type 1)
		// but carries no user.
		Result<User> edit = User.parse("{\"erro\":\"0\",\"name\":\"editinfo\"}");
		assertEquals(1, edit.getType());
		assertNull(edit.getT());

		// An erro value of 1 gives type 0, and the data text becomes the message.
		Result<User> refused = User.parse("{\"erro\":\"1\",\"name\":\"login\",\"data\":\"no\"}");
		assertEquals(0, refused.getType());
		assertEquals("no", refused.getMsg());
		assertNull(refused.getT());
	}

	@Test(expected = AppException.class)
	public void aMemberMissingAFieldIsAnError() throws Exception {
		// Replacing the avatar field with an unknown one leaves the member incomplete, and parsing
		// must throw AppException instead of returning a partial user.
		User.parse("{\"erro\":\"0\",\"name\":\"login\",\"data\":\"" + MEMBER.replace("\\\"avatar\\\":\\\"a\\\"", "\\\"x\\\":1") + "\"}");
	}

	@Test
	public void storedLoginInfoKeepsThePasswordOnlyWhenRememberedAndIsCleaned() {
		app().saveLoginInfo(new User("4", "u", "pw", "男", "10", "e@x.cn", "", "g", "s", "a", false, false));
		User stored = app().getLoginInfo();
		assertEquals("u", stored.getUsername());
		assertEquals("e@x.cn", stored.getEmail());
		// When the user is saved with both trailing flags false, the password is not kept, so it
		// reads back as null.
		assertNull(stored.getPassword());
		assertFalse(stored.isAutoLogin());

		// Turning remember-me on and saving again is what makes the password "pw" come back.
		stored.setRememberMe(true);
		app().saveLoginInfo(stored);
		assertEquals("pw", app().getLoginInfo().getPassword());
		assertEquals("u", app().getUserName());

		// After cleaning, the stored fields read back as null rather than as empty strings.
		app().cleanLoginInfo();
		assertNull(app().getLoginInfo().getUsername());
		assertNull(app().getLoginInfo().getPassword());
	}

	@Test
	public void theServerRefusesAWrongPasswordATakenNameAndAnEditWithoutLogin() throws Exception {
		backend();
		Result<User> wrong = app().loginVerify("tester1", "nope");
		assertNull(wrong.getT());
		assertEquals("用户名或密码错误", wrong.getMsg());
		// Registering an existing name yields null instead of a Result.
		assertNull(app().singIn("tester1", "secret9", "secret9", "t@newsportal.example"));
		assertEquals(0, app().modifyUser(new User(null, null, null, "女", null, "e@x.cn", "", null, "", null, false, false)).getType());
	}
}
