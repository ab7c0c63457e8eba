/*
 * Robolectric tests for the login screen, run against the local test server. The helper fills the
 * two fields and presses login. Accounts are first created through a direct DataLoader call, then
 * used through the screen. The tests check what lands in the "userInfo" preferences, which toast
 * or dialog appears, and whether the screen closes.
 */
package com.obdera.chinaacc.exam.chuji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.EditText;


import com.obdera.chinaacc.exam.chuji.loader.DataLoader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private LoginActivity login(String username, String password) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		((EditText) activity.findViewById(R.id.ed_login_username)).setText(username);
		((EditText) activity.findViewById(R.id.ed_login_password)).setText(password);
		// Login runs asynchronously once the fields pass, so callers wait on isFinishing or a
		// toast instead of checking right away.
		activity.findViewById(R.id.button_login).performClick();
		return activity;
	}

	private SharedPreferences userInfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
	}

	@Test
	public void registeredUserIsSignedInAndScreenCloses() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The account is created straight on the server so the id it returns can be compared with
		// the one the screen stores.
		String id = new DataLoader(app).post("register",
				DataLoader.params("username", "login_ok", "password", "secret1")).getString("userid");

		LoginActivity activity = login("login_ok", "secret1");
		TestServer.waitFor(activity::isFinishing);

		// After a successful login, both the server's user id and the typed name are kept in
		// "userInfo".
		assertEquals(id, userInfo().getString("userid", ""));
		assertEquals("login_ok", userInfo().getString("username", ""));
	}

	@Test
	public void wrongPasswordStoresNothing() throws Exception {
		new DataLoader(RuntimeEnvironment.getApplication()).post("register",
				DataLoader.params("username", "login_bad", "password", "secret1"));

		login("login_bad", "wrong1");
		TestServer.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A rejected password leaves userid at the empty default.
		assertEquals("", userInfo().getString("userid", ""));
	}

	@Test
	public void emptyFieldsAndOfflineSendNothing() {
		// A name of only a space still counts as empty.
		login(" ", "x");
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		login("someone", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());

		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		LoginActivity offline = login("someone", "secret1");
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前网络不可用，请检查网络设置后重试", shadowOf(tip).getMessage().toString());
		assertEquals(false, offline.isFinishing());
	}

	@Test
	public void registerLinkOpensRegistration() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.findViewById(R.id.regist_text).performClick();
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
