/*
 * Signs the user in: it validates the typed username and password, posts them to "login", and on a
 * success code stores the returned user id and the username in the "userInfo" preferences before
 * closing. MainActivity reads those keys on each start to decide whether the user is logged in.
 */
package com.obdera.chinaacc.exam.chuji;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.lib.util.NetUtil;
import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.util.LoginHelper;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;

import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginActivity extends BaseActivity implements OnClickListener {

	private ImageButton closeButton;
	private TextView registerText;
	private Button loginButton;
	Context context = this;
	EditText usernameInput, passwordInput;
	SharedPreferences userPrefs;
	CardPanel progressDialog;
	/**
	 * Set by validateInput and read later by loginListener, so validation must run before each
	 * login request.
	 */
	String username, password;

	private void initViews() {
		closeButton = (ImageButton) findViewById(R.id.close_button);
		registerText = (TextView) findViewById(R.id.regist_text);
		usernameInput = (EditText) findViewById(R.id.ed_login_username);
		passwordInput = (EditText) findViewById(R.id.ed_login_password);
		loginButton = (Button) findViewById(R.id.button_login);
	}

	private void bindListeners() {
		closeButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registerText.setOnClickListener(this);
	}

	private void initPrefs() {
		// This is the same "userInfo" preference file that MainActivity reads "userid" from.
		userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		initViews();
		bindListeners();
		initPrefs();
	}

	/**
	 * Trims both fields, so input of only spaces counts as empty; "  bob " becomes "bob". Shows
	 * one toast for the first empty field and returns true only when both fields are non-empty.
	 */
	private boolean validateInput() {
		username = usernameInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(context, "用户名不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	private DataCallback loginListener = new DataCallback() {

		@Override
		public void execute() {
			progressDialog = CardPanel.create(context);
			progressDialog.setMessage("正在登录...");
			// A touch outside the dialog cannot cancel it while the request runs.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			new DataLoader(context).postAsync("login",
					DataLoader.params("username", username, "password", password),
					new DataLoader.Listener() {
						@Override
						public void onResult(JSONObject result) {
							// Dismissed before any branch so the dialog closes on every outcome.
							progressDialog.dismiss();
							if (result == null) {
								Toast.makeText(context, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show();
							} else if (result.optInt("code") != 0) {
								// A non-zero code shows the server's "msg" text instead of the
								// generic toast used for a null result.
								Toast.makeText(context, result.optString("msg"), Toast.LENGTH_SHORT).show();
							} else {
								// commit writes synchronously before finish, so the previous
								// screen's onStart already sees the new user id.
								userPrefs.edit().putString("userid", result.optString("userid"))
										.putString("username", username).commit();
								finish();
							}
						}
					});
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close_button:
			finish();
			overridePendingTransition(R.anim.push_bottom_in,
					R.anim.push_bottom_out);
			break;
		case R.id.button_login:
			// Validation runs first, then the network check; the request starts only when both
			// pass.
			if (validateInput()) {
				if (NetUtil.isNetworkAvailable(context)) {
					loginListener.execute();
				} else {

					LoginHelper.showNoNetwork(context);
				}
			}
			break;
		case R.id.regist_text:
			Intent intent = new Intent(context, RegisterActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			break;
		}
	}

}
