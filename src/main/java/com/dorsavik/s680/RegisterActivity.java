/*
 * Creates an account. The user enters an email, password and verification code, must tick the
 * agreement toggle, requests a code and then submits. Both network calls run in AsyncTasks on the
 * shared BridgeService.mSelf, which returns an integer result where 200 means success and
 * otherwise leaves a message in its errorStr field. A TimeButton starts a two-minute countdown
 * only after a successful code request, and it receives this activity's onCreate and onDestroy
 * calls. The agreement sentence carries clickable spans that open PrivacyActivity with the service
 * or privacy type. The file also defines a JSON-reply task class and an MD5 hex helper.
 */
package com.dorsavik.s680;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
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

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.TimeButton;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText reg_email, reg_password;
    private Button register_btn;
    private ImageButton bt_reg_back;
    private EditText verify_code_et;
    /**
     * Countdown button for requesting a verification code. It is also a click target, so taps on
     * it arrive in onClick under its id.
     */
    private TimeButton forget_send;

    TextView tv_privacy;

    /**
     * Its selected state is the only record of agreement consent, and both network actions check
     * it before sending anything.
     */
    private ImageButton btn_check_privacy;

    private final String TAG = "RegisterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_register);

        forget_send = (TimeButton) this.findViewById(R.id.forget_send);
        // The timer gets the saved state, then its length in milliseconds: 2 × 60 × 1000 = 120000,
        // which is two minutes.
        forget_send.onCreate(savedInstanceState);
        forget_send.setLenght(2 * 60 * 1000);

        initView();
        initListener();

    }

    private void initListener() {
        register_btn.setOnClickListener(this);
        bt_reg_back.setOnClickListener(this);
        forget_send.setOnClickListener(this);
        btn_check_privacy.setOnClickListener(this);
    }

    private void initView() {
        reg_email = (EditText) findViewById(R.id.reg_email);
        reg_password = (EditText) findViewById(R.id.reg_password);
        register_btn = (Button) findViewById(R.id.register_btn);
        bt_reg_back = (ImageButton) findViewById(R.id.bt_reg_back);
        // Sets the email keyboard layout; the address format itself is not checked anywhere here.
        reg_email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        verify_code_et = (EditText) findViewById(R.id.verification_et);
        tv_privacy = (TextView) findViewById(R.id.tv_privacy);

        btn_check_privacy = (ImageButton) findViewById(R.id.btn_check_privacy);

        setupPrivacyHighlight();
    }

    void setupPrivacyHighlight() {
        // The sentence is four strings joined by single spaces. The two titles are then found with
        // lastIndexOf, so if a title also occurs earlier in the agreement text, the link is placed
        // on its final occurrence.
        String privacy_all = String.format("%s %s %s %s", getString(R.string.lianya_privacy_agree_part1), getString(R.string.lu_privacy_dialog_key_service), getString(R.string.lianya_privacy_agree_part2), getString(R.string.lu_privacy_dialog_key_privacy));
        String service = String.format("%s", getString(R.string.lu_privacy_dialog_key_service));
        String privacy = String.format("%s", getString(R.string.lu_privacy_dialog_key_privacy));

        SpannableString spannableString = new SpannableString(privacy_all);
        // Empty URLSpans are used only for their click callback. onClick is overridden, so no URL
        // is opened, and each span starts PrivacyActivity with its own type constant.
        URLSpan span1 = new URLSpan("") {
            @Override
            public void onClick(View widget) {
                //监听跳转
                Intent it = new Intent(m_context, PrivacyActivity.class);
                it.putExtra("type", PrivacyActivity.LuPrivacyActivityType_service);
                startActivity(it);
            }
        };

        URLSpan span2 = new URLSpan("") {
            @Override
            public void onClick(View widget) {
                //监听跳转
                Intent it = new Intent(m_context, PrivacyActivity.class);
                it.putExtra("type", PrivacyActivity.LuPrivacyActivityType_privacy);
                startActivity(it);
            }
        };

        int start1 = privacy_all.lastIndexOf(service);
        int start2 = privacy_all.lastIndexOf(privacy);
        // If a title is not found, lastIndexOf gives -1 and setSpan throws. The empty catch then
        // leaves the text shown without the spans from that point onward.
        try {
            spannableString.setSpan(span1, start1, start1 + service.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(span2, start2, start2 + privacy.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            //系统超链接默认颜色时直接设置上面代码即可，若需自定义颜色，则再加上下面两句即可
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(m_context, R.color.theamcolor)), start1, start1 + service.length(), 0x21);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(m_context, R.color.theamcolor)), start2, start2 + privacy.length(), 0x21);
        } catch (Exception e) {
        }

        tv_privacy.setText(spannableString);
        // Without LinkMovementMethod, taps on the spans would not reach their onClick.
        tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.bt_reg_back:
                finish();
                break;
            case R.id.btn_check_privacy:
                // Toggles the consent state that both network cases below read.
                btn_check_privacy.setSelected(!btn_check_privacy.isSelected());
                break;
            case R.id.forget_send:

                // Without consent a notice dialog is shown and no request is sent.
                if (!btn_check_privacy.isSelected()) {
                    MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, "请先阅读并同意用户协议和隐私政策");
                    return;
                }

                final String email = reg_email.getText().toString().trim();

                // The only email check is a minimum of two characters after trimming, for example
                // "ab" passes and "a" is refused.
                if (email.length() < 2) {
                    MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, R.string.str_email_too_short);
                    return;
                }

                // The loading dialog opens in onPreExecute and is closed in onPostExecute. Both
                // run on the main thread, so the dialog, countdown and toast are only touched
                // there, while the request itself runs in doInBackground.
                new AsyncTask<Void, Void, Integer>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        LuDialog.getInstance().showLoading(m_context, null);
                    }

                    @Override
                    protected Integer doInBackground(Void... params) {
                        // Runs off the main thread; the result code it returns is read in
                        // onPostExecute, and errorStr is read there on failure.
                        int r = BridgeService.mSelf.getVerifyCodeByAccount(email, true);
                        return r;
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        super.onPostExecute(integer);

                        LuDialog.getInstance().close();

                        // Only 200 starts the countdown, so after a failed request the button
                        // stays usable for another try. Any other code shows the fail text
                        // followed by the service's errorStr.
                        if (integer == 200) {
                            forget_send.startTime();
                            Toast.makeText(getApplicationContext(), R.string.verification_sent, Toast.LENGTH_SHORT).show();
                        } else {
                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.register_fail) + ":" + BridgeService.mSelf.errorStr, new LuUtil.LuConfirmDialogInterface() {
                                @Override
                                public void didClickedOK() {

                                }
                            });
                        }
                    }
                }.execute();

                break;

            case R.id.register_btn:

                // Registration is refused in the same way as the code request when the agreement
                // toggle is not selected.
                if (!btn_check_privacy.isSelected()) {
                    MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, "请先阅读并同意用户协议和隐私政策");
                    return;
                }

                // All three inputs are trimmed, so leading and trailing spaces in the password are
                // dropped before the length check and before sending.
                final String e = reg_email.getText().toString().trim();
                final String p = reg_password.getText().toString().trim();
                final String v1 = verify_code_et.getText().toString().trim();

                if (e.length() < 2) {
                    MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, R.string.str_email_too_short);
                    return;
                }

                // The password needs at least four characters. The verification code gets no check
                // and is sent as typed, even when empty.
                if (p.length() < 4) {
                    MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, R.string.str_pwd_too_short);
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
                        // Sends email, password and code to the shared service in the background;
                        // the returned code decides the dialog below.
                        int r = BridgeService.mSelf.registAccount(e, p, v1);
                        return r;
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        super.onPostExecute(integer);

                        LuDialog.getInstance().close();

                        if (integer == 200) {

                            // On success the screen closes only after the user confirms the
                            // dialog, not as soon as it appears.
                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.register_success), new LuUtil.LuConfirmDialogInterface() {
                                @Override
                                public void didClickedOK() {
                                    finish();
                                }
                            });

                        } else {
                            LuUtil.showOnlyOKDialog(m_context, getString(R.string.str_notice), getString(R.string.register_fail) + ":" + BridgeService.mSelf.errorStr, new LuUtil.LuConfirmDialogInterface() {
                                @Override
                                public void didClickedOK() {

                                }
                            });
                        }
                    }
                }.execute();

                break;
            default:
                break;
        }
    }

    /**
     * Posts the first execute argument to the URL given at construction and reads the integer
     * "code" field of the JSON reply. The value of op chooses between register handling and
     * verification-code handling.
     */
    private class NewsAsyncTask extends AsyncTask<String, Void, String> {
        public static final int ASYNC_TASK_SEND_VERIFICATION = 1;
        public static final int ASYNC_TASK_REGISTER          = 2;
        private String mUrl;
        private int op;

        public NewsAsyncTask(String url) {
            mUrl = url;
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "mUrl:" + mUrl);
            Log.d(TAG, "params[0]=" + params[0]);
            // 從網路上取得JSON字串
            String jsonStr = HttpUtils.submitPostData(mUrl, null, params[0], "utf-8");

            return jsonStr;
        }

        @Override
        protected void onPostExecute(final String jsonstr) {
            super.onPostExecute(jsonstr);

            // An empty or missing reply shows an unknown-error dialog and stops before any
            // parsing.
            if (jsonstr == null || jsonstr.equals("")) {
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this,
                                R.string.unknow_error);
                    }
                });

                return;
            }
            Log.e(TAG, "jsonstr:" + jsonstr);
            try {
                // A reply that is not JSON, or has no integer "code", goes to the catch, which
                // shows the receive-error text followed by the raw reply.
                int code = new JSONObject(jsonstr).getInt("code");
                switch (op) {
                    case ASYNC_TASK_REGISTER:
                        if (code == 200) {
                            MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this,
                                    R.string.register_success);

                            // The Handler is bound to the current thread's looper, so finish runs
                            // there 1000 ms after the success message.
                            Handler h = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    finish();
                                }
                            };
                            // The message content is ignored; only the delay matters, because
                            // handleMessage just calls finish.
                            h.sendEmptyMessageDelayed(0, 1000);
                        } else {
                            RegisterActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = RegisterActivity.this.getResources().getString(
                                            R.string.register_fail)
                                            + ":" + jsonstr;

                                    MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this,
                                            msg);
                                }
                            });
                        }

                        break;
                    case ASYNC_TASK_SEND_VERIFICATION:
                        // On success the countdown starts, as in the AsyncTask path of onClick.
                        if (code == 200) {
                            forget_send.startTime();
                            Toast.makeText(getApplicationContext(), R.string.verification_sent, Toast.LENGTH_SHORT).show();

                        } else if (code == 400) {
                            RegisterActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = RegisterActivity.this.getResources().getString(
                                            R.string.err_email_has_been_registered);

                                    MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this,
                                            msg);
                                }
                            });
                        } else {
                            RegisterActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String msg = RegisterActivity.this.getResources().getString(
                                            R.string.err_verification_sent_failed)
                                            + ":" + jsonstr;

                                    MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this,
                                            msg);
                                }
                            });
                        }

                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String msg = RegisterActivity.this.getResources().getString(
                                R.string.recv_error)
                                + ":" + jsonstr;

                        MessageDialog.showCustomMessageOKNoTitle(RegisterActivity.this, msg);
                    }
                });
            }
        }
    }

    /**
     * 获取字符串的md5值
     *
     */
    public static String md5(String string) {
        // Hashes the string's UTF-8 bytes and returns 32 lowercase hex digits. Both checked
        // exceptions are rethrown unchecked, so callers need no try block.
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking with 0xFF turns the signed byte into the range 0 to 255, so -1 becomes ff.
            // Values below 0x10 get a leading zero, for example 0x0a becomes 0a, which keeps every
            // byte at exactly two digits.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    @Override
    protected void onDestroy() {
        // The timer button is released before the activity itself is torn down.
        forget_send.onDestroy();
        super.onDestroy();
    }
}
