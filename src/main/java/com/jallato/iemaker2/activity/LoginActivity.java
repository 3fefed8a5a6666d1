/*
 * Login screen that checks that the username and password fields are filled in, then sends them
 * through the shared web-service client. On success it opens MainActivity and closes itself; on
 * failure it shows a toast with the network error. The register dialog is built on first use and
 * kept for later clicks. Its submit button validates the passwords and the user field before
 * calling register. Login and registration share one progress dialog built in onCreate, so
 * onCreate must run before either flow starts.
 */
package com.jallato.iemaker2.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.jallato.iemaker2.R;
import com.jallato.iemaker2.base.BaseActivity;
import com.jallato.iemaker2.dialogs.RegisterDialog;
import com.jallato.iemaker2.utils.DeviceUtil;
import com.jallato.iemaker2.utils.NetworkErrorUtil;
import com.jallato.iemaker2.webservice.WebServiceClient;
import com.jallato.iemaker2.webservice.response.LoginResponse;
import com.jallato.iemaker2.webservice.response.RegisterResponse;

import retrofit.RetrofitError;

public class LoginActivity extends BaseActivity {

	/**
	 * Starts this screen from any context.
	 */
	public static void open(Context mContext) {
		Intent intent = new Intent(mContext, LoginActivity.class);
		mContext.startActivity(intent);
	}

	@InjectView(R.id.etUserName)
	EditText mEtUserName;
	@InjectView(R.id.etPassword)
	EditText mEtPassword;
	@InjectView(R.id.tvLogin)
	TextView mTvLogin;
	@InjectView(R.id.tvRegister)
	TextView mTvRegister;
	private ProgressDialog dialog;
	private RegisterDialog registerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ButterKnife.inject(this);
		// The single progress dialog used by both login and register; each flow sets its own
		// message before showing it.
		dialog = new ProgressDialog(this);
		dialog.setCanceledOnTouchOutside(false);
	}

	public void onLoginClick(View v) {
		// Nothing is sent unless check passes. Both callbacks dismiss the dialog, so it never
		// stays up after a reply.
		if (check()) {
			dialog.setMessage("正在登录...");
			dialog.show();

			WebServiceClient client = WebServiceClient.getSharedClient();
			client.login(mEtUserName.getText().toString(), mEtPassword.getText().toString(), new WebServiceClient.WebServiceCallback<LoginResponse>() {
				@Override
				public void success(LoginResponse response) {
					dialog.dismiss();
					MainActivity.open(LoginActivity.this);
					// Finishing removes the login screen, so going back from MainActivity does not
					// return to it.
					finish();
				}

				@Override
				public void failure(RetrofitError error, String msg) {
					dialog.dismiss();
					NetworkErrorUtil.toastNetworkError(error, msg);
				}
			});
		}
	}

	/**
	 * Reports only the first empty field: with both fields empty, only the username toast shows.
	 * Returns true only when both fields hold text.
	 */
	private boolean check() {
		if (TextUtils.isEmpty(mEtUserName.getText().toString())) {
			Toast.makeText(LoginActivity.this, "用户名不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(mEtPassword.getText().toString())) {
			Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	public void onRegisterClick(View v) {
		// Built once and reused for every later register click.
		if (registerDialog == null) {
			registerDialog = new RegisterDialog(LoginActivity.this);
		}

		// Sets the submit listener again on each click, replacing the previous one.
		registerDialog.setOnSubmitClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String pwd = registerDialog.getPwd();
				String pwd_again = registerDialog.getPwdAgain();

				// The checks run in order: password, confirmation, match, then user field. Only
				// the first failing check shows its toast.
				if (TextUtils.isEmpty(pwd)) {
					Toast.makeText(LoginActivity.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(pwd_again)) {
					Toast.makeText(LoginActivity.this, "确认密码不能为空！", Toast.LENGTH_SHORT).show();
				} else if (!pwd.equals(pwd_again)) {
					Toast.makeText(LoginActivity.this, "两次输入的密码不相等！", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(registerDialog.getEmail())) {
					Toast.makeText(LoginActivity.this, "请输入您的用户名或手机号", Toast.LENGTH_SHORT).show();
				} else {
					// The register dialog is dismissed before the request starts, so the progress
					// dialog appears alone.
					registerDialog.dismiss();
					register(registerDialog.getEmail(), registerDialog.getPwd());
				}
			}
		});
		registerDialog.show();
	}

	private void register(String email, String pwd) {
		dialog.setMessage("正在注册...");
		dialog.show();

		WebServiceClient client = WebServiceClient.getSharedClient();
		client.register(email, pwd, new WebServiceClient.WebServiceCallback<RegisterResponse>() {
			@Override
			public void success(RegisterResponse response) {
				dialog.dismiss();
				// After a successful registration the user stays on this screen and must still log
				// in.
				DeviceUtil.hideSoftInput(LoginActivity.this);
				Toast.makeText(LoginActivity.this, "注册成功!", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void failure(RetrofitError error, String msg) {
				dialog.dismiss();
				NetworkErrorUtil.toastNetworkError(error, msg);
			}
		});
	}
}
