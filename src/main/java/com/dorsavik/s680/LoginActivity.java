/*
 * Shows the sign-in screen and restores the last user name plus a JSON list of saved user/password
 * pairs from preferences. From there it signs in to the server, enters local mode, or opens the
 * register, forgot-password and country-picker screens. onCreate fills the dropdown and the
 * in-memory list, then either shows the privacy dialog or, depending on the stored login state,
 * starts a sign-in by itself. LoginToServer checks the privacy box and the fields, moves the
 * account used to the end of the list, rewrites the stored list and runs LoginAsyncTask, whose
 * status code decides whether MainActivity opens. A "devid" extra from the launching intent goes
 * into the bundle for MainActivity on either path and is cleared in onPause.
 */
package com.dorsavik.s680;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.adapter.AdapterItemClick;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PrefUtils;
import object.p2pipcam.utils.SpinnerPopupWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, AdapterItemClick {
    private static final String TAG = "LoginActivity";
    /**
     * Set to the current instance in onCreate once the views and listeners are wired; nothing in
     * this class clears it.
     */
    public static LoginActivity mSelf;
    private EditText login_user, login_password;
    private ImageButton show_pwd_btn, btn_check_privacy;
    private Button set_country_code_btn;
    private TextView bt_forget, bt_register, country_name_tv;
    private Button bt_login;
    private LinearLayout local_login_btn;
    private View set_country_code_lay;
    private TextView change_tv;

    private SpinnerPopupWindow mSpinerPopWindow;
    /**
     * In-memory copy of the saved accounts, in the order of the stored JSON list; LoginToServer
     * moves the account used to the end and writes the whole list back.
     */
    private List<UsrAndPwdPair> mUsrAndPwdPairList = new ArrayList<UsrAndPwdPair>();
    /**
     * Taken from the launching intent's "devid" extra only on the automatic sign-in paths and
     * added to the bundle for MainActivity when non-null; onPause clears it, so sign-ins after a
     * pause carry no device id.
     */
    private String mPushDevid = null;
    TextView tv_privacy;

    /**
     * One saved account; names are compared with equals or contentEquals, so matching is exact and
     * case-sensitive.
     */
    static class UsrAndPwdPair {
        public String usr;
        public String pwd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        initView();
        initListener();
        mSelf = this;

        // An empty name means no earlier account: the fields stay blank and the automatic sign-in
        // for login state 1 below is skipped.
        String name = PrefUtils.getString(this, "UserName", "");
        login_user.setText(name);

        String jsonString = PrefUtils.getString(this, "UserList", "");

        mSpinerPopWindow = new SpinnerPopupWindow(getApplicationContext(), this);


        // Every stored entry needs both "usr" and "pwd"; a JSONException on any entry ends the
        // loop, keeps the entries read before it and skips the change_tv check below.
        if (jsonString.length() > 0) {
            try {
                JSONArray devlist = new JSONArray(jsonString);
                for (int i = 0; i < devlist.length(); i++) {
                    JSONObject curobj = devlist.getJSONObject(i);
                    UsrAndPwdPair onepair = new UsrAndPwdPair();

                    onepair.usr = curobj.getString("usr");
                    onepair.pwd = curobj.getString("pwd");
                    // The password of the entry matching the restored name is filled in; if the
                    // name appears more than once, the last entry wins.
                    if (onepair.usr.equals(name)) {
                        login_password.setText(onepair.pwd);
                    }

                    mSpinerPopWindow.addData(onepair.usr);

                    mUsrAndPwdPairList.add(onepair);
                }

                // With zero or one saved entries there is no other account to switch to, so the
                // switch-account link is hidden.
                if (devlist.length() <= 1)
                    change_tv.setVisibility(View.GONE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Without a stored value the default is item 212 of the country array.
        String def = PrefUtils.getString(this, "country_code", getResources().getStringArray(R.array.country_code_items)[212]);
        Log.i(TAG, "savedCountry:" + def);
        // The shown name is the text before the character that precedes '+', so '+' must sit at
        // index 1 or later; e.g. "Abc +12" gives indexOf 4, then substring(0, 3) = "Abc".
        country_name_tv.setText(def.substring(0, def.indexOf('+') - 1));

        mPushDevid = null;

        // While the privacy notice is still pending, no automatic sign-in runs, and accepting the
        // dialog does not start one either.
        if (LuDefaultSetting.isNeedShowPrivacy(m_context)) {
            showPriDialog();
        } else {

            Intent it = getIntent();
            if (it != null) {
               // State 2 is written by loginAsLocal and state 1 by a successful server sign-in;
               // any other value leaves the screen waiting for input. State 1 signs in with the
               // restored fields, which still needs the privacy box to be checked.
               int nLoginState =  LuDefaultSetting.getLoginState(m_context);
               if (nLoginState == 1) {
                   if (name!= null && name.length() > 0) {
                       mPushDevid = it.getStringExtra("devid");
                       LoginToServer();
                   }
               } else if (nLoginState == 2) {
                   mPushDevid = it.getStringExtra("devid");
                   loginAsLocal();
               }
            }
        }
    }
    
    @Override
    protected void onStart() {

        super.onStart();
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Drops the device id so it only travels with a sign-in started before the activity
        // pauses.
        mPushDevid = null;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Messages are passed to MainActivity only once it reports itself initialised; otherwise a
     * warning is logged and the message is dropped.
     */
    public void onMessage(String from, JSONObject result) {
        if (MainActivity.g_didInitMainActivity) {
            MainActivity.mSelf.onMessage(from, result);
        }
        else {
            Log.w(TAG, "判断是否为登录界面，如果是，则直接登录后播放。不过这个应该很少见了，暂时忽略");
        }
    }


    private void initListener() {
        bt_register.setOnClickListener(this);
        bt_forget.setOnClickListener(this);
        bt_login.setOnClickListener(this);
        change_tv.setOnClickListener(this);
        local_login_btn.setOnClickListener(this);
        set_country_code_btn.setOnClickListener(this);
        set_country_code_lay.setOnClickListener(this);
        // Selected shows the password as plain text and unselected masks it; after each switch the
        // cursor is put back at the end of the text.
        show_pwd_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = (EditText) findViewById(R.id.login_password);
                if (editText == null)
                    return;

                show_pwd_btn.setSelected(!show_pwd_btn.isSelected());
                boolean isSelected = show_pwd_btn.isSelected();
                if (isSelected) {
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    editText.setSelection(editText.getText().length());
                } else {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editText.setSelection(editText.getText().length());
                }
            }
        });

        btn_check_privacy.setOnClickListener(this);
    }

    private void initView() {
        show_pwd_btn = findViewById(R.id.show_pwd_btn);
        bt_register = (TextView) findViewById(R.id.bt_register);
        bt_forget = (TextView) findViewById(R.id.bt_forget);
        bt_login = findViewById(R.id.bt_login);
        login_password = (EditText) findViewById(R.id.login_password);
        login_user = (EditText) findViewById(R.id.login_user);
        local_login_btn = (LinearLayout) findViewById(R.id.local_login_btn);
        change_tv = (TextView) findViewById(R.id.change_tv);
        set_country_code_btn = (Button) findViewById(R.id.set_country_code_btn);
        set_country_code_lay = findViewById(R.id.set_country_code_lay);
        country_name_tv = (TextView) findViewById(R.id.country_name_tv);
        tv_privacy = findViewById(R.id.tv_privacy);

        btn_check_privacy = (ImageButton) findViewById(R.id.btn_check_privacy);
        // The privacy box keeps its state across launches under "CheckedPrivacy", which the box's
        // click handler writes back.
        boolean bCheck = LuDefaultSetting.getBoolForKey(m_context, "CheckedPrivacy", false);
        btn_check_privacy.setSelected(bCheck);

        setupPrivacyHighlight();
    }

    /**
     * Builds the agreement line as four strings joined by spaces and turns the service and privacy
     * terms into links in the theme colour; the links open PrivacyActivity with "type" 1 for
     * service and 2 for privacy.
     */
    void setupPrivacyHighlight() {
        String strLiCai = String.format("%s %s %s %s", getString(R.string.lianya_privacy_agree_part1),
                getString(R.string.lu_privacy_dialog_key_service), getString(R.string.lianya_privacy_agree_part2), getString(R.string.lu_privacy_dialog_key_privacy));

        String str1 = String.format("%s", getString(R.string.lu_privacy_dialog_key_service));
        String str2 = String.format("%s", getString(R.string.lu_privacy_dialog_key_privacy));
        SpannableString spannableString = new SpannableString(strLiCai);

        // An empty URL plus an overridden onClick makes a tap run this code rather than open a
        // link.
        URLSpan urlSpan_service = new URLSpan("") {
            @Override
            public void onClick(View widget) {
                Intent privacyIntent = new Intent(m_context, PrivacyActivity.class);
                privacyIntent.putExtra("type", 1);
                startActivity(privacyIntent);
            }
        };

        URLSpan urlSpan_privacy = new URLSpan("") {
            @Override
            public void onClick(View widget) {
                Intent privacyIntent = new Intent(m_context, PrivacyActivity.class);
                privacyIntent.putExtra("type", 2);
                startActivity(privacyIntent);
            }
        };

        // lastIndexOf picks the term's last occurrence. If a term is absent its index is -1 and
        // setSpan throws; the empty catch swallows that, and every span after the failing call
        // stays unset.
        int index_service = strLiCai.lastIndexOf(str1);
        int index_privacy = strLiCai.lastIndexOf(str2);
        try {
            spannableString.setSpan(urlSpan_service, index_service, index_service + str1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(urlSpan_privacy, index_privacy, index_privacy + str2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(m_context, R.color.theamcolor)), index_service, index_service + str1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(m_context, R.color.theamcolor)), index_privacy, index_privacy + str2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
        }
        tv_privacy.setText(spannableString);
        // LinkMovementMethod is what lets the URLSpans receive taps.
        tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Sets the password of the first saved entry whose "usr" equals accountid. The list is written
     * back only when a match is found, so an empty or unparseable list, or an unknown account,
     * leaves preferences unchanged.
     */
    public static void updateAccountPwdInfo(Context ctx, String accountid, String pwd) {
        String jsonString = PrefUtils.getString(ctx, "UserList", "");

        if (jsonString.length() > 0) {
            try {
                JSONArray devlist = new JSONArray(jsonString);
                boolean isNeed2Write =  false;
                for (int i = 0; i < devlist.length(); i++) {
                    JSONObject curobj = devlist.getJSONObject(i);

                    String usr = curobj.getString("usr");
                    if (usr.equals(accountid)) {
                        curobj.put("pwd", pwd);
                        isNeed2Write = true;
                        break;
                    }
                }
                // the list holds passwords, so only its size is logged
                Log.d(TAG, "=====devlist=====" + devlist.length());

                if (isNeed2Write) {
                    PrefUtils.setString(ctx, "UserList", devlist.toString());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores login state 2, so a later onCreate with the privacy notice already accepted goes
     * straight to local mode. It then refreshes the camera list and opens MainActivity.
     */
    private void loginAsLocal() {
        LuDefaultSetting.setLoginState(m_context, 2);
        Bundle bundle = new Bundle();

        if(mPushDevid!=null)
            bundle.putString("devid", mPushDevid);

        BridgeService.mSelf.refreshAllCamera();
        LuUtil.gotoActivity(m_context, MainActivity.class, bundle);
    }

    /**
     * Checks run in order: privacy box, then trimmed user name, then trimmed password; each
     * failure shows a message and returns before anything is stored.
     */
    private void LoginToServer() {

        if (!btn_check_privacy.isSelected()) {
            MessageDialog.showCustomMessageOKNoTitle(this,"请先阅读并同意用户协议和隐私政策");
            return;
        }

        String usr = login_user.getText().toString().trim();
        String pwd = login_password.getText().toString().trim();
        if (login_user.getText() == null || login_user.getText().toString().trim().equals("")) {
            MessageDialog.showCustomMessageOKNoTitle(this, getResources().getText(R.string.user_name_no_empty).toString());
        } else if (login_password.getText() == null || login_password.getText().toString().trim().equals("")) {
            MessageDialog.showCustomMessageOKNoTitle(this, getResources().getText(R.string.pwd_no_empty).toString());
        } else {
            //save account
            PrefUtils.setString(this, "UserName", login_user.getText().toString().trim());
            PrefUtils.setBoolean(this, "RmbPwd", true);

            // The matching pair takes the new password and moves to the end, and a new account is
            // appended, so the latest one used is last; e.g. [a, b, c] signing in as a becomes [b,
            // c, a].
            boolean bHasFindIt = false;
            for (int i=0;i<mUsrAndPwdPairList.size();i++) {
                UsrAndPwdPair onepair = mUsrAndPwdPairList.get(i);
                if (onepair.usr.contentEquals(usr)){
                    bHasFindIt = true;
                    onepair.pwd = pwd;
                    //移除放到最后
                    mUsrAndPwdPairList.remove(i);
                    mUsrAndPwdPairList.add(onepair);
                    break;
                }
            }

            if (!bHasFindIt) {
                UsrAndPwdPair newpair = new UsrAndPwdPair();
                newpair.usr = usr;
                newpair.pwd = pwd;
                mUsrAndPwdPairList.add(newpair);
            }

            // The stored list is rebuilt from memory and overwrites "UserList". The dropdown is
            // filled only in onCreate, so a new account shows there only after the activity is
            // created again.
            JSONArray devlist = new JSONArray();
            for (int i=0;i<mUsrAndPwdPairList.size();i++) {
                UsrAndPwdPair onepair = mUsrAndPwdPairList.get(i);
                JSONObject curobj = new JSONObject();
                try {

                    curobj.put("usr", onepair.usr);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    curobj.put("pwd", onepair.pwd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                devlist.put(curobj);
            }

            PrefUtils.setString(this, "UserList", devlist.toString());

            // doInBackground reads its arguments by position: user first, password second.
            new LoginAsyncTask().execute(usr, pwd);

        }
    }

    @Override
    public void onClick(View v) {

        // Login, register and forgot-password need a network connection; local login, the account
        // switch, the privacy box and the country picker work offline.
        switch (v.getId()) {
            case R.id.bt_login:
                boolean isNetworkConnected = BridgeService.isNetworkConnected(this);
                if (!isNetworkConnected) {
                    MessageDialog.showCustomMessageOKNoTitle(this, getResources().getText(R.string.no_network_hint).toString());
                    return;
                }

                LoginToServer();
                break;
            case R.id.bt_register:
                if (!BridgeService.isNetworkConnected(this)) {
                    MessageDialog.showCustomMessageOKNoTitle(this, getResources().getText(R.string.no_network_hint).toString());
                    return;
                }

                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.bt_forget:
                if (!BridgeService.isNetworkConnected(this)) {
                    MessageDialog.showCustomMessageOKNoTitle(this, getResources().getText(R.string.no_network_hint).toString());
                    return;
                }

                String user = login_user.getText().toString().trim();
                Intent intent2 = new Intent(this, ForgetActivity.class);
                // The trimmed user name typed so far is passed as the "username" extra.
                intent2.putExtra("username", user);
                startActivity(intent2);
                break;

            case R.id.btn_check_privacy:
                btn_check_privacy.setSelected(!btn_check_privacy.isSelected());
                LuDefaultSetting.setBoolForKey(m_context, "CheckedPrivacy", btn_check_privacy.isSelected());
                break;
            case R.id.change_tv://点击更换帐号tv

                // Tapping the link toggles the saved-accounts dropdown.
                if (mSpinerPopWindow.isShowing()) {
                    mSpinerPopWindow.dismiss();
                } else {
                    //获取所有的account
                    showSpinWindow();
                }
                break;
            case R.id.local_login_btn:
                loginAsLocal();
                break;
            case R.id.set_country_code_btn:
            case R.id.set_country_code_lay:
                Intent intent3 = new Intent(this, CountryListActivity.class);
                // Request code 20 is matched in onActivityResult together with result code 21.
                startActivityForResult(intent3, 20);
                break;
        }
    }

    private void showSpinWindow() {
        Log.e("", "showSpinWindow");
        // The dropdown matches the user name field's width and opens just below it.
        mSpinerPopWindow.setWidth(login_user.getWidth());
        mSpinerPopWindow.showAsDropDown(login_user);
    }

    @Override
    public void itemClick(int position, String value) {
        // Fills both fields from the first saved pair with the chosen name; if none matches, only
        // the name is set and the password field keeps its text.
        UsrAndPwdPair found = null;
        for (UsrAndPwdPair onepair : mUsrAndPwdPairList) {
            if (onepair.usr.equals(value)) {
                found = onepair;
                break;
            }
        }
        if (found != null) {
            login_user.setText(found.usr);
            login_password.setText(found.pwd);
        } else {
            login_user.setText(value);
        }
        mSpinerPopWindow.dismiss();
    }

    /**
     * Runs the server sign-in off the main thread with a loading dialog. A status of 200 means
     * success, 400 a wrong user name or password, and any other value a generic error.
     */
    private class LoginAsyncTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LuDialog.getInstance().showLoading(m_context,  getString(R.string.login_status_logging_in));

        }

        @Override
        protected Integer doInBackground(String... strings){
            // Uses the shared BridgeService instance; its integer result is the status compared in
            // onPostExecute.
            return BridgeService.mSelf.loginServer(strings[0], strings[1]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            LuDialog.getInstance().close();

            // Only success stores login state 1, which makes onCreate sign in again by itself on
            // later launches.
            if (result == 200) {

                LuDefaultSetting.setLoginState(m_context, 1);
                Bundle bundle = new Bundle();

                if(mPushDevid != null)
                    bundle.putString("devid", mPushDevid);

                LuUtil.gotoActivity(m_context, MainActivity.class, bundle);
            } else if (result == 400) {
                MessageDialog.showCustomMessageOKNoTitle(LoginActivity.this, R.string.err_username_or_pwd_invalid);
            } else {
                MessageDialog.showCustomMessageOKNoTitle(LoginActivity.this, R.string.unknow_error);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult ---------------------");
        // Only the country picker's reply is handled. Its "country" extra is stored and parsed
        // like the saved value in onCreate, so it also needs '+' at index 1 or later.
        if (requestCode == 20 && resultCode == 21) {
            String country_code = data.getStringExtra("country");
            Log.e(TAG, "select " + country_code);
            PrefUtils.setString(this, "country_code", country_code);
            country_name_tv.setText(country_code.substring(0, country_code.indexOf('+') - 1));
            return;
        }
    }

    private void showPriDialog() {
        View view = initDialogView();

        // Not cancelable, so the user has to pick one of the two buttons.
        final AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
                .setView(view)
                .create();
        Log.d(TAG, "start show privacy alert");
        dialog.show();
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "reject primary dialog, will check exit");
                dialog.dismiss();
                // Rejecting the notice leaves the app.
                DemoApplication.mSelf.exit();
            }
        });
        view.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "accept primary dialog, will check permission");
                dialog.dismiss();

                // Accepting records that the notice no longer needs showing, then starts the push
                // service.
                LuDefaultSetting.setNeedShowPrivacy(m_context,false);

                DemoApplication.mSelf.initPushService();
            }
        });
    }

    /**
     * Inflates the privacy notice and caps its scroll area at half the screen height; e.g. a 1920
     * px display gives 960. The bracketed service and privacy terms in the tip text become links.
     */
    private View initDialogView() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;

        ViewGroup dialogView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.pri_dialog, null);
        View scrollView = dialogView.findViewById(R.id.scrollView);

        ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
        layoutParams.height = (int) (heightPixels * 0.5);
        scrollView.requestLayout();

        String strLiCai = getString(R.string.lu_privacy_dialog_tip1);

        String str1 = String.format("《%s》", getString(R.string.lu_privacy_dialog_key_service));
        String str2 = String.format("《%s》", getString(R.string.lu_privacy_dialog_key_privacy));
        SpannableString spannableString = new SpannableString(strLiCai);

        URLSpan urlSpan_service = new URLSpan("") {
            @Override
            public void onClick(View widget) {
                Intent privacyIntent = new Intent(m_context, PrivacyActivity.class);
                privacyIntent.putExtra("type", 1);
                startActivity(privacyIntent);
            }
        };

        URLSpan urlSpan_privacy = new URLSpan("") {
            @Override
            public void onClick(View widget) {
                Intent privacyIntent = new Intent(m_context, PrivacyActivity.class);
                privacyIntent.putExtra("type", 2);
                startActivity(privacyIntent);
            }
        };

        // Both bracketed terms must appear in the tip text: a missing one gives index -1, and
        // setSpan throws here with no catch around it.
        int index_service = strLiCai.lastIndexOf(str1);
        int index_privacy = strLiCai.lastIndexOf(str2);
        spannableString.setSpan(urlSpan_service, index_service , index_service + str1.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(urlSpan_privacy, index_privacy , index_privacy + str2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        TextView textView = dialogView.findViewById(R.id.privacy_textview);
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return dialogView;
    }

    // The four callbacks LoginActivityPermissionsDispatcher reports to.
    void permissionSucceed() {
        Log.d(TAG, "permissionSucceed");
    }

    /**
     * Continues the permission request at once, without showing an explanation first.
     */
    void permissionShowRationable(permissions.dispatcher.PermissionRequest request) {
        Log.d(TAG, "permissionShowRationable");
        request.proceed();
    }

    void permissionDenied() {
        Log.d(TAG, "permissionDenied");
    }

    void permissionAskAgain() {
        Log.d(TAG, "permissionAskAgain");
    }
}
