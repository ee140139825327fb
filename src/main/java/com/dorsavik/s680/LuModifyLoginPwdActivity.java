/*
 * Changes the logged-in user's password. Each of the three secret entry fields gets an icon that
 * calls its own showPwdAction. The confirm button runs confirmBtnAction, which checks the new
 * password locally and only then sends the old and new password to
 * BridgeService.mSelf.modifyUserPwd on a background thread. On code 200 the stored login details
 * are updated with the new password and the screen closes; 400 and other codes show an error toast
 * and leave the fields for another try.
 */
package com.dorsavik.s680;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuUtil;

public class LuModifyLoginPwdActivity extends BaseActivity {

	private static final String TAG = "LuModifyLoginPwdActivity";

	private LuCustomTextEditView mOldPwdView = null;
	private LuCustomTextEditView mPasswordView = null;
	private LuCustomTextEditView mConfirmPwdView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = this.getWindow();
		// The translucent status flag lets the layout extend under the status bar; the view added
		// below, sized to the status bar height, paints that strip in color_top_bg.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup)window.getDecorView();

		View statusBarView = new View(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, LuUtil.getStatusBarHeight(this));
		statusBarView.setLayoutParams(lp);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView);

		setContentView(R.layout.activity_modify_login_pwd);
		setupSubviews();
	}

	public void setupSubviews() {

		TextView titleView = (TextView)LuModifyLoginPwdActivity.this.findViewById(R.id.tv_camera_setting);
		titleView.setText(R.string.wifi_change_password);

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// The three fields are set up the same way: hint, right icon, secret mode, and a click on
		// the icon routes to that field's showPwdAction.
		mOldPwdView = (LuCustomTextEditView)findViewById(R.id.oldpwd_editview);
		mOldPwdView.setHint(getString(R.string.old_pwd_hint));
		mOldPwdView.showRightIcon(true);
		mOldPwdView.setSecret(true);
		mOldPwdView.setRightViewClickedListen(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mOldPwdView.showPwdAction();
			}
		});

		mPasswordView = (LuCustomTextEditView)findViewById(R.id.newpwd_editview);
		mPasswordView.setHint(getString(R.string.new_pwd_hint));
		mPasswordView.showRightIcon(true);
		mPasswordView.setSecret(true);
		mPasswordView.setRightViewClickedListen(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPasswordView.showPwdAction();
			}
		});

		mConfirmPwdView = (LuCustomTextEditView)findViewById(R.id.confirmpwd_editview);
		mConfirmPwdView.setHint(getString(R.string.new_pwd_confirm_hint));
		mConfirmPwdView.showRightIcon(true);
		mConfirmPwdView.setSecret(true);
		mConfirmPwdView.setRightViewClickedListen(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mConfirmPwdView.showPwdAction();
			}
		});

		findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmBtnAction();
			}
		});
	}

	public void confirmBtnAction(){
		// All three inputs are trimmed, so " abc123 " and "abc123" compare equal and a password
		// made only of spaces has length 0.
		final String oldpwd = mOldPwdView.getText().trim();
		final String pwd = mPasswordView.getText().trim();
		String confirmPwd = mConfirmPwdView.getText().trim();

		Log.d(TAG, "..........confirm modify pwd");

		// Only a minimum of 6 characters after trimming is checked here; for example "12345" is
		// rejected before any request is made.
		if (pwd.length() < 6) {
			Toast.makeText(m_context, getString(R.string.new_pwd_notice), Toast.LENGTH_SHORT).show();
			Log.d(TAG, "新密码必须由6-20位字符或数字组成");
			return;
		}
		if (!pwd.equals(confirmPwd)) {
			Toast.makeText(m_context, getString(R.string.two_pwd_is_no_the_same), Toast.LENGTH_SHORT).show();
			Log.d(TAG, "两次输入的密码不一致");
			return;
		}

		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				LuDialog.getInstance().showLoading(m_context, null);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return BridgeService.mSelf.modifyUserPwd(oldpwd, pwd);
			}

			@Override
			protected void onPostExecute(Integer code) {
				super.onPostExecute(code);
				LuDialog.getInstance().close();
				if (code == 200) {
					// Stores the new password for the current username through LoginActivity, so
					// the saved details match the password the server just accepted.
					LoginActivity.updateAccountPwdInfo(getApplicationContext(),
							BridgeService.mSelf.getUsername(), pwd);
					Toast.makeText(m_context, getResources().getString(R.string.user_set_success),
							Toast.LENGTH_LONG).show();
					finish();
				} else if (code == 400) {
					Toast.makeText(m_context, "旧密码错误", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(m_context, getResources().getString(R.string.user_set_failed),
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
