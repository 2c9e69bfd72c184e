/*
 * Login screen: the button click checks both fields, then calls the Bmob login asynchronously with
 * a wait dialog shown; success saves the user through AppContext and closes with RESULT_OK,
 * failure shows a toast and stays.
 */
package com.telnevex.libai.ui;

import android.view.View;
import android.widget.EditText;
import android.os.Bundle;

import cn.bmob.v3.listener.SaveListener;

import com.telnevex.libai.AppContext;
import com.telnevex.libai.R;
import com.telnevex.libai.base.BaseActivity;
import com.telnevex.libai.bean.User;
import com.telnevex.libai.util.StringUtils;

/**
 * 登录：用户名和密码都填写后向服务器验证，成功则保存登录状态并返回RESULT_OK
 */
public class LoginActivity extends BaseActivity {

	private EditText etUsername;
	private EditText etPassword;

	@Override
	protected void init(Bundle savedInstanceState) {
		super.init(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	@Override
	public void initView() {
		etUsername = (EditText) findViewById(R.id.et_username);
		etPassword = (EditText) findViewById(R.id.et_password);
		findViewById(R.id.btn_login).setOnClickListener(this);
		setActionBarTitle(getString(R.string.login));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Nothing to load; the screen is driven by the button click.
	 */
	@Override
	public void initData() {
	}

	@Override
	public void onClick(View v) {
		// The username is trimmed but the password is not, so spaces count in the password.
		String username = etUsername.getText().toString().trim();
		String password = etPassword.getText().toString();
		if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
			AppContext.showToastShort(R.string.tip_login_empty);
			return;
		}
		final User user = new User();
		user.setUsername(username);
		user.setPassword(password);
		// Both callbacks hide the wait dialog shown just after this call starts.
		user.login(this, new SaveListener() {
			@Override
			public void onSuccess() {
				hideWaitDialog();
				// Saves the same User object that was just logged in.
				AppContext.getInstance().saveLoginInfo(user);
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(int code, String msg) {
				hideWaitDialog();
				AppContext.showToastShort(R.string.tip_login_failed);
			}
		});
		showWaitDialog(R.string.progress_submit);
	}
}
