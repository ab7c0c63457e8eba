/*
 * Collects a username, a password with its confirmation, a name and an email, checks them on the
 * device, and posts them to the server's "register" call. A click on the register button runs
 * validateInput, which copies the trimmed text into the fields. The network is then checked before
 * RegisterLoadListener reads those same fields. The listener shows a progress panel; on success it
 * stores the returned user id and the username in the "userInfo" preferences and closes the
 * screen. Both back controls only close the screen with a slide-right animation.
 */
package com.obdera.chinaacc.exam.chuji;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.exam.chuji.loader.DataLoader;
import com.obdera.chinaacc.exam.chuji.util.DataCallback;
import com.obdera.chinaacc.exam.chuji.util.LoginHelper;
import com.obdera.chinaacc.exam.chuji.ui.CardPanel;
import com.obdera.lib.text.StringUtil;
import com.obdera.lib.util.NetUtil;

import org.json.JSONObject;

/**
 * 注册
 * 
 * 
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton backButton;
	private TextView backLink;
	private EditText nameInput;
	private EditText emailInput; // 邮箱
	private EditText passwordInput; // 密码
	private EditText confirmInput;
	private EditText usernameInput;

	private EditText repeatInput;
	private Button registerButton;

	// 注册需要的参数
	String name; // 真实姓名
	private String email; // 邮箱
	String password; // 密码
	private String repeatPassword; // 重复密码
	String username; // 用户名

	CardPanel progressDialog;
	/**
	 * Opened in onCreate through initPreferences. RegisterLoadListener writes "userid" and
	 * "username" into it, so it must be set before any register click.
	 */
	SharedPreferences userPrefs;
	Context context = this;
	// 注册数据加载接口
	private DataCallback registerLoader = new RegisterLoadListener(this);

	/**
	 * 初始化控件
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.sBackButton);
		backLink = (TextView) findViewById(R.id.sBackLink);
		nameInput = (EditText) findViewById(R.id.s_real_name_ex);
		emailInput = (EditText) findViewById(R.id.s_user_email);
		passwordInput = (EditText) findViewById(R.id.s_password);
		confirmInput = (EditText) findViewById(R.id.s_confirm);
		usernameInput = (EditText) findViewById(R.id.s_user_name);
		repeatInput = (EditText) findViewById(R.id.s_confirm);
		registerButton = (Button) findViewById(R.id.sRegisterBtn);
	}

	/**
	 * 绑定控件事件
	 */
	private void bindListeners() {
		backButton.setOnClickListener(this);
		backLink.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}

	/**
	 * 初始化SharedPreferences
	 */
	private void initPreferences() {
		userPrefs = getSharedPreferences("userInfo", MODE_PRIVATE);
	}

	/**
	 * 填写注册所需要的信息是否正确
	 */
	private boolean validateInput() {
		// The checks run in a fixed order and stop at the first failure, showing one toast; for
		// example, an empty username is the only error reported even when the password is empty
		// too.
		boolean valid = false;
		// All five fields are refreshed before any check, so they hold the latest text even when
		// validation fails.
		name = nameInput.getText().toString().trim();
		email = emailInput.getText().toString().trim();
		password = passwordInput.getText().toString().trim();
		repeatPassword = repeatInput.getText().toString().trim();
		username = usernameInput.getText().toString().trim();

		String sConfirm = confirmInput.getText().toString().trim();

		if (TextUtils.isEmpty(username)) {
			Toast.makeText(context, "请输入用户名", Toast.LENGTH_SHORT).show();
		} else if (!StringUtil.isValidUsername(username)) {
			Toast.makeText(
					context,
					"学员代码只能包含（字符、数字和下划线），4~20个字符，请重新输入",
					Toast.LENGTH_SHORT).show();

		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
		} else if (!StringUtil.isValidPassword(password)) {
			Toast.makeText(
					context,
					"密码只能包含（字符、数字和下划线），4~20个个字符，请重新输入",
					Toast.LENGTH_SHORT).show();
			// A badly formed password clears both password boxes, so the user types the pair
			// again.
			passwordInput.setText("");
			confirmInput.setText("");
		} else if (TextUtils.isEmpty(sConfirm)) {
			Toast.makeText(context, "请再次输入密码", Toast.LENGTH_SHORT).show();
		} else if (!StringUtil.isValidPassword(sConfirm)) {
			Toast.makeText(
					context,
					"密码只能包含（字符、数字和下划线），4~15个字符，请重新输入",
					Toast.LENGTH_SHORT).show();
			passwordInput.setText("");
			confirmInput.setText("");
		} else if (!password.equals(sConfirm)) {
			Toast.makeText(context, "您两次输入的密码不一致，请重新输入",
					Toast.LENGTH_SHORT).show();
			passwordInput.setText("");
			confirmInput.setText("");
		} else {
			valid = true;
		}

		return valid;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sBackButton:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.sBackLink:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.sRegisterBtn:// 注册按钮
			// The request is sent only when every check passes and a network is available; without
			// a network, LoginHelper shows its no-network message instead.
			if (validateInput()) {
				if (NetUtil.isNetworkAvailable(context))
					registerLoader.execute();
				else
					LoginHelper.showNoNetwork(context);

			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initViews();
		bindListeners();
		initPreferences();
	}

	/**
	 * Registers the user on the server; a new account is signed in as LoginActivity does, and the
	 * screen closes.
	 */
	static final class RegisterLoadListener implements DataCallback {
		private final RegisterActivity activity;

		RegisterLoadListener(RegisterActivity activity) {
			this.activity = activity;
		}

		@Override
		public void execute() {
			// A new panel is created for each request and cannot be closed by touching outside it,
			// so it stays up until onResult dismisses it.
			activity.progressDialog = CardPanel.create(activity);
			activity.progressDialog.setMessage("正在注册...");
			activity.progressDialog.setCanceledOnTouchOutside(false);
			activity.progressDialog.show();
			new DataLoader(activity).postAsync("register", DataLoader.params("username", activity.username,
					"password", activity.password, "name", activity.name, "email", activity.email),
					new DataLoader.Listener() {
						@Override
						public void onResult(JSONObject result) {
							activity.progressDialog.dismiss();
							// A null result is treated as a failed request. A nonzero "code" means
							// the server refused, and its "msg" text is shown unchanged.
							if (result == null) {
								Toast.makeText(activity, "注册失败，请稍后重试", Toast.LENGTH_SHORT).show();
							} else if (result.optInt("code") != 0) {
								Toast.makeText(activity, result.optString("msg"), Toast.LENGTH_SHORT).show();
							} else {
								// commit writes the preferences synchronously, so the user id and
								// name are stored before the screen closes.
								activity.userPrefs.edit().putString("userid", result.optString("userid"))
										.putString("username", activity.username).commit();
								activity.finish();
							}
						}
					});
		}
	}
}
