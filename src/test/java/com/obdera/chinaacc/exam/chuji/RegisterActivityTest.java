/*
 * Robolectric tests for the registration screen against the local test server. The helper fills
 * the name, password and confirmation fields and presses register. One test walks a table of bad
 * inputs, each with the toast it must show; the others check that a valid sign-up stores the user
 * and closes the screen, and that a name already taken gets the server's message.
 */
package com.obdera.chinaacc.exam.chuji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private RegisterActivity register(String name, String password, String confirm) {
		RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
		((EditText) activity.findViewById(R.id.s_user_name)).setText(name);
		((EditText) activity.findViewById(R.id.s_password)).setText(password);
		((EditText) activity.findViewById(R.id.s_confirm)).setText(confirm);
		activity.findViewById(R.id.sRegisterBtn).performClick();
		return activity;
	}

	@Test
	public void eachInvalidInputGetsItsToast() {
		// Each row holds name, password, confirmation and the expected toast. Rows break one rule
		// at a time, in the order the screen checks them, so the earlier fields in each row are
		// valid.
		String[][] cases = {
				{ "", "pass1", "pass1", "请输入用户名" },
				{ "ab", "pass1", "pass1", "学员代码只能包含（字符、数字和下划线），4~20个字符，请重新输入" },
				{ "user-1", "pass1", "pass1", "学员代码只能包含（字符、数字和下划线），4~20个字符，请重新输入" },
				{ "user1", "", "pass1", "请输入密码" },
				{ "user1", "p w d", "pass1", "密码只能包含（字符、数字和下划线），4~20个个字符，请重新输入" },
				{ "user1", "pass1", "", "请再次输入密码" },
				{ "user1", "pass1", "pa!", "密码只能包含（字符、数字和下划线），4~15个字符，请重新输入" },
				{ "user1", "pass1", "pass2", "您两次输入的密码不一致，请重新输入" },
		};
		for (String[] c : cases) {
			RegisterActivity activity = register(c[0], c[1], c[2]);
			// The three inputs form the assertion message, so a failing row can be identified.
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());
		}
	}

	@Test
	public void validInputRegistersSignsInAndCloses() {
		RegisterActivity activity = register("reg_new", "pass_1", "pass_1");
		TestServer.waitFor(activity::isFinishing);
		SharedPreferences userInfo = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
		// A successful sign-up also signs the user in, storing a non-empty user id and the name.
		assertFalse(userInfo.getString("userid", "").isEmpty());
		assertEquals("reg_new", userInfo.getString("username", ""));
	}

	@Test
	public void takenNameGivesServersMessage() {
		RegisterActivity first = register("reg_taken", "pass_1", "pass_1");
		// The first registration must finish before the second, or the name might not yet be taken
		// on the server.
		TestServer.waitFor(first::isFinishing);
		RegisterActivity second = register("reg_taken", "pass_2", "pass_2");
		TestServer.waitFor(() -> "该用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(second.isFinishing());
	}
}
