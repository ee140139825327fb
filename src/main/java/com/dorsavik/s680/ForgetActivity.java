/*
 * Runs the password reset screen, where an account (email or phone) gets a verification code and
 * then a new password. onCreate builds the views, fills in the account from the "username" extra
 * and routes every button to one onClick. Both the send and submit actions need the privacy toggle
 * to be selected and an account that passes the email or phone check. Each then runs an AsyncTask
 * that shows a loading dialog, calls BridgeService.mSelf off the main thread and reacts to status
 * 200 or shows BridgeService.mSelf.errorStr. NewsAsyncTask handles the same outcomes from a raw
 * HTTP POST with a JSON reply.
 */
package com.dorsavik.s680;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PhoneFormatCheckUtils;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.TimeButton;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ForgetActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget);
		Intent intent = getIntent();
		// The TimeButton is assigned here rather than in initView because it receives lifecycle
		// calls (onCreate here, onDestroy later) and must exist before initListener attaches this
		// activity as its click handler.
		forget_send = (TimeButton) findViewById(R.id.forget_send);
		forget_send.onCreate(savedInstanceState);
        forget_send.setLenght(120000L);// 设置倒计时时间
		// Must run before forget_email.setText below; until initView assigns them, the view fields
		// are null.
		initView();
		// A missing extra becomes an empty string, so the account field starts blank.
		String emailstr = intent.getStringExtra("username");
        if(emailstr == null){
            emailstr = "";
        }
        forget_email.setText(emailstr);

		initListener();

        String savedCountry = PrefUtils.getString(ForgetActivity.this, "country_code", getResources().getStringArray(R.array.country_code_items)[212]);
        Log.i(TAG, "savedCountry:" + savedCountry);

	}

	/**
	 * All four clickable views share this activity as listener, so onClick tells them apart by
	 * view id.
	 */
	private void initListener() {
		bt_forget_back.setOnClickListener(this);
		bt_forget_next.setOnClickListener(this);
		forget_send.setOnClickListener(this);
        btn_check_privacy.setOnClickListener(this);

	}

	private void initView() {
		bt_forget_next = (Button) findViewById(R.id.bt_forget_next);
		bt_forget_back = (ImageButton) findViewById(R.id.bt_forget_back);
		verification_et = (EditText) findViewById(R.id.verification_et);
		forget_email = (EditText) findViewById(R.id.forget_email);
		new_pwd_et = (EditText) findViewById(R.id.new_pwd_et);
        tv_privacy = findViewById(R.id.tv_privacy);
        btn_check_privacy = findViewById(R.id.btn_check_privacy);
        setupPrivacyHighlight();
	}

    void setupPrivacyHighlight() {
        String strUserService = String.format("%s",
                getString(R.string.lu_privacy_dialog_key_service));
        String strUserPrivacy = String.format("%s",
                getString(R.string.lu_privacy_dialog_key_privacy));

        String strHint = String.format("%s %s %s %s",
                getString(R.string.lianya_privacy_agree_part1),
                strUserService,
                getString(R.string.lianya_privacy_agree_part2),
                strUserPrivacy);

        SpannableString spanableInfo = new SpannableString(strHint);

        // 设置用户服务协议 URLSpan
        String urlService = "";
        // The URL is empty because onClick is overridden: a tap opens PrivacyActivity with type 1
        // instead of following a link.
        URLSpan spanService = new URLSpan(urlService) {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(m_context, PrivacyActivity.class);
                i.putExtra("type",1);
                startActivity(i);
            }
        };

        // 设置隐私政策 URLSpan
        String urlPrivacy = "";
        // Same as the service span, but sends type 2 to PrivacyActivity.
        URLSpan spanPrivacy = new URLSpan(urlPrivacy) {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(m_context, PrivacyActivity.class);
                i.putExtra("type",2);
                startActivity(i);
            }
        };
        // lastIndexOf returns -1 if a phrase is missing from the hint. setSpan then throws, and
        // the empty catch leaves the text unstyled from that span on.
        int indexService = strHint.lastIndexOf(strUserService);
        int indexPolicy = strHint.lastIndexOf(strUserPrivacy);
        try {
            spanableInfo.setSpan(spanService, indexService, indexService + strUserService.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(spanPrivacy, indexPolicy, indexPolicy + strUserPrivacy.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // 设置链接颜色
            spanableInfo.setSpan(new ForegroundColorSpan(ContextCompat.getColor(m_context,
                            R.color.theamcolor)), indexService, indexService + strUserService.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanableInfo.setSpan(new ForegroundColorSpan(ContextCompat.getColor(m_context,
                            R.color.theamcolor)), indexPolicy, indexPolicy + strUserPrivacy.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }

        tv_privacy.setText(spanableInfo);
        // Without LinkMovementMethod, taps on the TextView would not reach the URLSpan onClick
        // overrides.
        tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bt_forget_back:
			finish();
			break;
		case R.id.bt_forget_next:
            // The toggle's selected state is the agreement flag; the btn_check_privacy case flips
            // it.
            if (!btn_check_privacy.isSelected()) {
                MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, "请先阅读并同意用户协议和隐私政策");
                return;
            }
			final String emailstr = forget_email.getText().toString().trim();
			if(emailstr.equals("")) {
				MessageDialog.showCustomMessageOKNoTitle(this, R.string.str_email_too_short);
				return ;
			}
            // The account is rejected only if it fails both checks, so either a valid email or a
            // valid phone number passes.
            if(!PhoneFormatCheckUtils.checkEmail(emailstr) && !PhoneFormatCheckUtils.isPhoneLegal(emailstr)) {
				MessageDialog.showCustomMessageOKNoTitle(this, R.string.str_email_format_invalid);
				return ;
			}
			final String verificationCode = verification_et.getText().toString().trim();
			if(verificationCode.equals("")) {
				MessageDialog.showCustomMessageOKNoTitle(this, R.string.verification_too_short_tips);
				return ;
			}
			final String password = new_pwd_et.getText().toString().trim();
			// Length is measured after trimming, so "  abc " becomes "abc" (3 characters) and is
			// rejected.
			if(password.length() < 4) {
				MessageDialog.showCustomMessageOKNoTitle(this, R.string.str_pwd_too_short);
				return ;
			}

			// onPreExecute and onPostExecute run on the main thread and can touch dialogs;
			// doInBackground runs the blocking network call on a worker thread.
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					LuDialog.getInstance().showLoading(ForgetActivity.this.m_context, null);
				}
				
				@Override
				protected Integer doInBackground(Void... params) {
					int statusCode = BridgeService.mSelf.resetPassword(emailstr, password, verificationCode);
					return statusCode;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					
					LuDialog.getInstance().close();
					
					// Unboxing cannot fail here because doInBackground always returns a boxed int.
					int statusCode = result;
					// On success, finish() runs only after the user confirms the dialog.
					if (statusCode == 200) { // success
						LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.set_new_pwd_success), new LuUtil.LuConfirmDialogInterface() {
							@Override
							public void didClickedOK() {
								finish();
							}
						});
					} else {
						// The message is whatever errorStr BridgeService.mSelf holds once
						// resetPassword has returned.
						LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), BridgeService.mSelf.errorStr, new LuUtil.LuConfirmDialogInterface() {
							@Override
							public void didClickedOK() {
							}
						});
					}
				}
			}.execute();
			
			
			break;
		// Sending a code uses the same agreement and account checks as submitting, but does not
		// need the code or password fields.
		case R.id.forget_send:
            if (!btn_check_privacy.isSelected()) {
                MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, "请先阅读并同意用户协议和隐私政策");
                return;
            }
			final String emailstr1 = forget_email.getText().toString().trim();
			if(emailstr1.equals("")) {
				MessageDialog.showCustomMessageOKNoTitle(this, R.string.str_email_too_short);
				return ;
			}
            if(!PhoneFormatCheckUtils.checkEmail(emailstr1) && !PhoneFormatCheckUtils.isPhoneLegal(emailstr1)) {
				MessageDialog.showCustomMessageOKNoTitle(this, R.string.str_email_format_invalid);
				return ;
			}
			//发送验证码
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					LuDialog.getInstance().showLoading(ForgetActivity.this.m_context, null);
				}

				@Override
				protected Integer doInBackground(Void... params) {
					int statusCode = BridgeService.mSelf.getVerifyCodeByAccount(emailstr1, false);
					return statusCode;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					LuDialog.getInstance().close();
					int statusCode = result;
					if (statusCode == 200) { // success
						// The countdown starts only after a 200 reply, so a failed send leaves the
						// button ready to try again.
						forget_send.startTime();
						Toast.makeText(getApplicationContext(), R.string.verification_sent, Toast.LENGTH_SHORT).show();
					} else {
						LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), BridgeService.mSelf.errorStr, new LuUtil.LuConfirmDialogInterface() {
							@Override
							public void didClickedOK() {

							}
						});
					}
				}
			}.execute();

			break;
        case R.id.btn_check_privacy:
        {
            // Each tap flips the selected state, which both send and submit check before doing
            // anything.
            btn_check_privacy.setSelected(!btn_check_privacy.isSelected());
        }
            break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Passes the destroy event to the TimeButton before the activity is torn down.
		forget_send.onDestroy();
		super.onDestroy();

	}

	/**
	 * POSTs params[0] as the request body to mUrl. mOperation decides how a code-200 reply is
	 * handled.
	 */
	private class NewsAsyncTask extends AsyncTask<String, Void, String> {

		/**
		 * With the default empty operation, a 200 reply matches neither branch and nothing is
		 * shown.
		 */
		private String mOperation = "";
		private String mUrl;

		public NewsAsyncTask(String url) {
			super();
			mUrl = url;
		}

		public void setOperation(String operation) {
			mOperation = operation;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			Log.d(TAG, "mUrl:" + mUrl);
			// execute must be given at least one argument, or params[0] throws.
			Log.d(TAG, "params[0]=" + params[0]);
			String jsonstr = HttpUtils.submitPostData(mUrl, null, params[0],
					"utf-8");
			return jsonstr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or empty reply is reported as an unknown error before any JSON parsing.
			if (result == null || result.equals("") ) {
				MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.unknow_error);
				return;
			}
			Log.e(TAG,"jsonstr:" + result);
			try {
				JSONObject jsonobj = new JSONObject(result);
				// getInt and getString throw JSONException when a key is missing. The catch only
				// prints the stack trace, so no dialog appears.
				int icode = jsonobj.getInt("code");
				String strmessage = jsonobj.getString("message");
				if (icode == 200) {
					// Either code-sending path starts the countdown; the reset path shows success
					// and finishes the activity once OK is tapped.
					if(mOperation.contentEquals("/passport/emailResetCode") || mOperation.contentEquals("/passport/resetCode")) {
						forget_send.startTime();
						Toast.makeText(getApplicationContext(), R.string.verification_sent, Toast.LENGTH_SHORT).show();
					} else if(mOperation.contentEquals("/passport/resetPassword")) {
						LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.set_new_pwd_success), new LuUtil.LuConfirmDialogInterface() {
							@Override
							public void didClickedOK() {
								finish();
							}
						});
					}
				} else {
					if (strmessage != null) {
						// This one server key maps to a localized message; any other message is
						// shown as the server sent it.
						if(strmessage.contentEquals("account.has.not.been.registered")) {
							MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.login_account_not_register);
						} else {
							MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, strmessage);
						}
					} else {
						MessageDialog.showCustomMessageOKNoTitle(ForgetActivity.this, R.string.unknow_error);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	}
	/**
	 * Send-code button with a countdown; it is driven by this activity's lifecycle and started
	 * after a successful send.
	 */
	private TimeButton forget_send;
	private Button bt_forget_next;
	private ImageButton bt_forget_back;
	private EditText verification_et;
	private EditText forget_email;
	private EditText new_pwd_et;
    /**
     * Its selected state acts as the checkbox for agreeing to the service terms and privacy
     * policy.
     */
    private ImageButton btn_check_privacy;
    /**
     * Shows the agreement sentence with tappable spans set up by setupPrivacyHighlight.
     */
    TextView tv_privacy;
}
