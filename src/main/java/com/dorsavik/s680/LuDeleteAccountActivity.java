/*
 * Lets the user delete their account by entering a password. On the button action the password is
 * read from the screen and sent to BridgeService.mSelf.deleteAccount on a background thread, while
 * a loading dialog is shown. The returned status code decides the feedback. A code of 200 shows a
 * confirmation dialog whose OK closes the screen with result 1; 400 and any other code only show a
 * toast and keep the screen open.
 */
package com.dorsavik.s680;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.LuUtil;

public class LuDeleteAccountActivity extends BaseActivity {

	private final String TAG = LuDeleteAccountActivity.class.getSimpleName();

	private Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// Requested after super.onCreate but before setContentView, since Android rejects window
		// features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();

		View statusBarView = new View(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, LuUtil.getStatusBarHeight(this));
		statusBarView.setLayoutParams(lp);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView);

		setContentView(R.layout.activity_delete_account);
		initView();
	}

	private void initView() {
		TextView titleView = (TextView)findViewById(R.id.tv_camera_setting);
		titleView.setText("注销账号");
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	public void deleteAccountAction(View view) {
		TextView pwdView = (TextView)findViewById(R.id.pwd_textview);
		// Taken untrimmed, so any surrounding spaces are sent as part of the password.
		final String password = pwdView.getText().toString();

		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				LuDialog.getInstance().showLoading(mContext, "正在注销...");
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return BridgeService.mSelf.deleteAccount(password);
			}

			@Override
			protected void onPostExecute(Integer code) {
				super.onPostExecute(code);
				LuDialog.getInstance().close();
				if (code == 200) {
					LuUtil.showOnlyOKDialog(mContext, getString(R.string.str_notice), "账号注销成功", new LuUtil.LuConfirmDialogInterface() {
						@Override
						public void didClickedOK() {
							// Result code 1 lets the launching screen tell a completed deletion
							// apart from a plain back press, which leaves the default
							// RESULT_CANCELED.
							setResult(1);
							finish();
						}
					});
				} else if (code == 400) {
					Toast.makeText(m_context, "账号注销失败，密码错误", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(m_context, "账号注销失败", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
