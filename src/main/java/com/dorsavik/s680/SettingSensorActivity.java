/*
 * Shows and edits a camera's image-sensor settings: exposure mode, color and infrared switching,
 * anti-flicker, white balance, noise reduction and wide dynamic range. On creation it reads the
 * camera id from the launching intent, builds the controls, registers mServiceStub with the bridge
 * service and sends the IR-mode, exposure and anti-flicker get requests from a worker thread.
 * Replies arrive through the stub, are reposted to P2PMsgHandler, parsed into the matching
 * protocol struct and pushed into the controls by the update methods. Each section's OK button
 * copies the controls back into that same struct; the exposure, anti-flicker and color sections
 * then serialize it into a set command, and each acknowledgement becomes a success or failure
 * toast.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the buttons and time fields registered in setListener; the
 * checked-change callback has an empty body.
 */
public class SettingSensorActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{
    
    /**
     * Camera id read from the "cameraid" intent extra; it is passed to each Cmds call so that
     * requests and replies concern that one device.
     */
    private String strDID;
    private String TAG = "SettingSensorActivity";
    private Button btnOk;
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy, so it is null
     * whenever no screen exists.
     */
    private static SettingSensorActivity mSelf;
    private ImageButton btnCancel;
    private CameraParamsBean mCameraParamsBean;
    private ProgressDialog progressDialog;
    /**
     * Read by runnable and settingRunnable, which act only while it is still false.
     */
    private boolean successFlag = false;
    /**
     * Message code that mHandler treats as a timeout; messages with any other what value are
     * ignored there.
     */
    private final int TIMEOUT = 4;
    private ProgressDialog scanDialog;
    /**
     * Combo boxes whose selected position is the numeric value exchanged with the device:
     * setCurPos on a reply, getCurPos when an OK button is pressed.
     */
    ComboBox exposure_cbb,sensor_color_chg_cbb,sensor_chg_sensitivity_cbb,sensor_color_time_to_chg_type_cbb,
        power_freq_cbb,env_light_cbb,white_balance_mode_cbb,white_balance_auto_rg_max_cbb,white_balance_auto_bg_max_cbb,
        setting_anti_noise_val_cbb,setting_wdr_val_cbb;
    /**
     * Outer instance needed because the struct types are inner classes that are created through
     * mJSONStructProtocal.new.
     */
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Each struct is both the parse target of its reply and the source of its set command, so
     * values that the last reply stored and that no control overwrites travel back unchanged in
     * toJSONString.
     */
    private JSONStructProtocal.IPCNetPicColorInfo_st mIPCNetPicColorInfo_st = mJSONStructProtocal.new IPCNetPicColorInfo_st();
    private JSONStructProtocal.IPCNetExpType_st mIPCNetExpType_st = mJSONStructProtocal.new IPCNetExpType_st();
    private JSONStructProtocal.IPCNetAntiFlickerInfo_st mIPCNetAntiFlickerInfo_st = mJSONStructProtocal.new IPCNetAntiFlickerInfo_st();
    private JSONStructProtocal.IPCNetWhBalance_st mIPCNetWhBalance_st = mJSONStructProtocal.new IPCNetWhBalance_st();
    private JSONStructProtocal.IPCNetDeNoiseInfo_st mIPCNetDeNoiseInfo_st = mJSONStructProtocal.new IPCNetDeNoiseInfo_st();
    private JSONStructProtocal.IPCNetWdrInfo_st mIPCNetWdrInfo_st = mJSONStructProtocal.new IPCNetWdrInfo_st();
    
    private Button setting_exposure_control_ok,setting_color_chg_ok,anti_flk_ok,white_balance_ok,anti_noise_ok,wdr_ok;
    
    private EditText chg_delay_time_et,setting_white_balance_rg_manual_et,setting_white_balance_bg_manual_et;
    private TextView sensor_color_time_to_chg_time_begin,sensor_color_time_to_chg_time_end;
    private CheckBox anti_flk_cb,anti_noise_manual_cb,anti_noise_auto_cb,wdr_cb,wdr_manual_cb;
    
    /**
     * Captured from the service's static field when the activity object is constructed, before
     * onCreate runs.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    /**
     * Receives device replies, possibly off the UI thread, and reposts each one to P2PMsgHandler
     * with the message id as what and the raw JSON under the "json" key, so all parsing and view
     * updates happen on the handler's thread.
     */
    private ServiceStub mServiceStub = new ServiceStub(){
        @Override
        public void onMessageRecieve(String did, int msgID, String json){
            Log.d(TAG, "msg:" + msgID);
            Bundle bundle = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgID;
            bundle.putString("json", json);
            msg.setData(bundle);

            P2PMsgHandler.sendMessage(msg);
        }
    };
    
    /**
     * On a TIMEOUT message, closes the waiting dialogs that are still showing; other message codes
     * fall through without effect.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == TIMEOUT) {
                if (scanDialog.isShowing()) {
                    scanDialog.cancel();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

        }
    };
    /**
     * Closes the progress dialog only if no success was recorded and it is still showing.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if (successFlag == false && progressDialog.isShowing()){
                progressDialog.dismiss();
                
            }
        }
    };
    
    private PopupWindow popupWindow;
    /**
     * Label arrays with one slot per selectable value, so array index equals the value sent. The
     * 256-entry array holds "0" to "255", so position 200 shows "200", and it is shared by four
     * combo boxes.
     */
    private String[] mExposureType = new String[2],mSenColrChgType = new String[8],mSensitivityList = new String[3],mChangeColrTypeTime = new String[2],
            mPowerFreq = new String[2],mEnvLight = new String[2],mWhiteBalanceMode = new String[2],
            mWhiteBalanceAutoRGBGValue = new String[256];
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // Order matters here: the camera id must be known before requests go out, and the window
        // feature must be requested before setContentView adds content.
        super.onCreate(savedInstanceState);
        getDataFromOther();
        // The platform only accepts window features requested before content is set, so this has
        // to stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // With a translucent status bar the layout draws under it, so a view the height of the
        // status bar, in the top-bar color, is added to the decor view to fill that strip.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ViewGroup mContentView = (ViewGroup) window.getDecorView();
        View statusBarView = new View(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
        statusBarView.setLayoutParams(layoutParams);
        statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        mContentView.addView(statusBarView);
        setContentView(R.layout.setting_img_sensor_cfg);
        mSelf = this;
        // The dialog must exist before setListener, which attaches its key listener.
        progressDialog=new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.eth_getparams));
        
        // Views are looked up before setListener attaches this activity to them; swapping the two
        // calls would hit null fields.
        findView();
        setListener();
        
        // The stub is registered before any request is sent, so the replies to the requests below
        // are routed to this screen.
        mBridgeService.setServiceStub(mServiceStub);
        // The three get requests run on a worker thread; their answers come back asynchronously
        // through mServiceStub, not as return values.
        new Thread(new Runnable() {
            public void run() {
                Cmds.IPCNetGetIRMode(mServiceStub, strDID);
                Cmds.IPCNetGetExpType(mServiceStub, strDID);
                Cmds.getAntlFLickerInfo(mServiceStub, strDID);
            }
        }).start();
        
    }
    /**
     * Looks up the platform's "status_bar_height" dimension by name and returns it in whole
     * pixels. If the lookup yields id 0, getDimensionPixelOffset throws
     * Resources.NotFoundException.
     */
    private static int getStatusBarHeight(Activity activity) {
    	Resources resources = activity.getResources();
    	int resourceId = resources.getIdentifier("status_bar_height", "dimen",
    	"android");
    	Log.e("TAG", resourceId+" -> "+resources.getDimensionPixelOffset(resourceId));
    	return resources.getDimensionPixelOffset(resourceId);
    }
    
    
    @Override
    protected void onPause() {
        // Sets the exit animation pair, which has to be done before the transition begins, so it
        // precedes super.onPause.
        overridePendingTransition(R.anim.out_to_right,R.anim.in_from_left);
        super.onPause();
    }
    private void getDataFromOther() {
        strDID = this.getIntent().getStringExtra("cameraid");
        // Fetches the shared parameter bean kept by BridgeService for this camera id.
        mCameraParamsBean = BridgeService.getCameraBean(strDID);
    }
    
    private void setListener() {
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        setting_exposure_control_ok.setOnClickListener(this);
        setting_color_chg_ok.setOnClickListener(this);
        anti_flk_ok.setOnClickListener(this);
        white_balance_ok.setOnClickListener(this);
        anti_noise_ok.setOnClickListener(this);
        wdr_ok.setOnClickListener(this);
        
        sensor_color_time_to_chg_time_begin.setOnClickListener(this);
        sensor_color_time_to_chg_time_end.setOnClickListener(this);
        // Returning true for the back key consumes it, so the spinner cannot be dismissed that
        // way; every other key returns false and gets default handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // swallow the back key while the dialog is shown
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    private void findView(){
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnCancel = (ImageButton) findViewById(R.id.back);
        
        exposure_cbb = (ComboBox) findViewById(R.id.exposure_cbb);
        
        mExposureType[0] = getResources().getString(R.string.setting_exposure_auto);
        mExposureType[1] = getResources().getString(R.string.setting_exposure_manual);
        
        // The order of the labels in each array defines the numeric value: here position 0 is
        // automatic and 1 is manual exposure.
        exposure_cbb.setData(mExposureType);
        setting_exposure_control_ok = (Button) findViewById(R.id.setting_exposure_control_ok);
        
        anti_flk_cb = (CheckBox) findViewById(R.id.anti_flk_cb);
        
        sensor_color_chg_cbb = (ComboBox) findViewById(R.id.sensor_color_chg_cbb);
        // Positions 0 to 7 are the color-switch types sent as Type; updatePicColorInfo selects by
        // the received value directly, so this order must match the device's numbering.
        mSenColrChgType[0]  = getResources().getString(R.string.setting_color_chg_black_manual);
        mSenColrChgType[1] = getResources().getString(R.string.setting_color_chg_colorful_manual);
        mSenColrChgType[2] = getResources().getString(R.string.setting_color_chg_iris);
        mSenColrChgType[3] = getResources().getString(R.string.setting_color_chg_exvol);
        mSenColrChgType[4] = getResources().getString(R.string.setting_color_chg_io);
        mSenColrChgType[5] = getResources().getString(R.string.setting_color_chg_timer);
        mSenColrChgType[6] = getResources().getString(R.string.setting_color_chg_open_infrared);
        mSenColrChgType[7] = getResources().getString(R.string.setting_color_chg_close_infrared);
        sensor_color_chg_cbb.setData(mSenColrChgType);
        setting_color_chg_ok = (Button) findViewById(R.id.setting_color_chg_ok);
        chg_delay_time_et = (EditText) findViewById(R.id.chg_delay_time_et);
        sensor_chg_sensitivity_cbb = (ComboBox) findViewById(R.id.sensor_chg_sensitivity_cbb);
        mSensitivityList[0] = getResources().getString(R.string.setting_sensitivity_low);
        mSensitivityList[1] = getResources().getString(R.string.setting_sensitivity_mid);
        mSensitivityList[2] = getResources().getString(R.string.setting_sensitivity_high);
        sensor_chg_sensitivity_cbb.setData(mSensitivityList);
        sensor_color_time_to_chg_type_cbb = (ComboBox) findViewById(R.id.sensor_color_time_to_chg_type_cbb);
        mChangeColrTypeTime[0] = getResources().getString(R.string.setting_color_chg_black);
        mChangeColrTypeTime[1] = getResources().getString(R.string.setting_color_chg_colorful);
        sensor_color_time_to_chg_type_cbb.setData(mChangeColrTypeTime);
        sensor_color_time_to_chg_time_begin = (TextView) findViewById(R.id.sensor_color_time_to_chg_time_begin);
        sensor_color_time_to_chg_time_end = (TextView) findViewById(R.id.sensor_color_time_to_chg_time_end);
        
        power_freq_cbb = (ComboBox) findViewById(R.id.power_freq_cbb);
        mPowerFreq[0] = getResources().getString(R.string.hz50_window);
        mPowerFreq[1] = getResources().getString(R.string.hz60_window);
        power_freq_cbb.setData(mPowerFreq);
        env_light_cbb = (ComboBox) findViewById(R.id.env_light_cbb);
        mEnvLight[0] = getResources().getString(R.string.setting_anti_flicker_lamplight_env);
        mEnvLight[1] = getResources().getString(R.string.setting_anti_flicker_light_without_lamp_env);
        env_light_cbb.setData(mEnvLight);
        anti_flk_ok = (Button) findViewById(R.id.anti_flk_ok);
        
        white_balance_mode_cbb = (ComboBox) findViewById(R.id.white_balance_mode_cbb);
        mWhiteBalanceMode[0] = getResources().getString(R.string.setting_white_balance_mode_auto);
        mWhiteBalanceMode[1] = getResources().getString(R.string.setting_white_balance_mode_manual);
        white_balance_mode_cbb.setData(mWhiteBalanceMode);
        white_balance_auto_rg_max_cbb = (ComboBox) findViewById(R.id.white_balance_auto_rg_max_cbb);
        
        // Fills index i with the text of i, so a combo position read back by getCurPos equals the
        // number shown.
        for(int i = 0; i < 256; i++){
            mWhiteBalanceAutoRGBGValue[i] = i + "";
        }
        white_balance_auto_rg_max_cbb.setData(mWhiteBalanceAutoRGBGValue);
        white_balance_auto_bg_max_cbb = (ComboBox) findViewById(R.id.white_balance_auto_bg_max_cbb);
        white_balance_auto_bg_max_cbb.setData(mWhiteBalanceAutoRGBGValue);
        white_balance_ok = (Button) findViewById(R.id.white_balance_ok);
        setting_white_balance_rg_manual_et = (EditText) findViewById(R.id.setting_white_balance_rg_manual_et);
        setting_white_balance_bg_manual_et = (EditText) findViewById(R.id.setting_white_balance_bg_manual_et);
        setting_anti_noise_val_cbb = (ComboBox) findViewById(R.id.setting_anti_noise_val_cbb);
        setting_anti_noise_val_cbb.setData(mWhiteBalanceAutoRGBGValue);
        anti_noise_ok = (Button) findViewById(R.id.anti_noise_ok);
        anti_noise_manual_cb = (CheckBox) findViewById(R.id.anti_noise_manual_cb);
        anti_noise_auto_cb = (CheckBox) findViewById(R.id.anti_noise_auto_cb);
        setting_wdr_val_cbb = (ComboBox) findViewById(R.id.setting_wdr_val_cbb);
        setting_wdr_val_cbb.setData(mWhiteBalanceAutoRGBGValue);
        wdr_ok = (Button) findViewById(R.id.wdr_ok);
        wdr_cb = (CheckBox) findViewById(R.id.wdr_cb);
        wdr_manual_cb = (CheckBox) findViewById(R.id.wdr_manual_cb);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity closes the popup if one is showing, then default touch
        // handling continues.
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        return super.onTouchEvent(event);
    }
    
    private Handler P2PMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Runs on the thread that owns this handler, so views can be updated directly.
            Bundle bd = msg.getData();
            int msgId = msg.what;
            String json = bd.getString("json");
            JSONObject jsonObject = null;
            // A reply that is not valid JSON is logged and dropped by the null check below.
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {

                e.printStackTrace();
            }
            if (jsonObject == null) {
                return;
            }
            switch (msgId) {
                // exposure type
                case 1419:
                    // The controls are refreshed only when parseJSON reports success; otherwise
                    // the struct and the UI are left as they were.
                    if(mIPCNetExpType_st.parseJSON(jsonObject))
                        updateExposureType(mIPCNetExpType_st);
                    break;
                // acknowledgements of the set commands
                case 1421:
                case 1433:
                case 1441:
                case 1445:
                case 1449:
                case 1465:
                    // Every set acknowledgement is handled the same way, by a toast chosen from
                    // the reply's "ret" field.
                    noticeAccordingToRet(jsonObject);
                    break;
                // picture color / IR switch info
                case 1431:
                    if(mIPCNetPicColorInfo_st.parseJSON(jsonObject))
                        updatePicColorInfo(mIPCNetPicColorInfo_st);
                    break;
                // noise reduction
                case 1439:
                    if(mIPCNetDeNoiseInfo_st.parseJSON(jsonObject))
                        updateEntiNoiseInfo(mIPCNetDeNoiseInfo_st);
                    break;
                // wide dynamic range
                case 1443:
                    if(mIPCNetWdrInfo_st.parseJSON(jsonObject))
                        updateWdrInfo(mIPCNetWdrInfo_st);
                    break;
                // white balance
                case 1447:
                    if(mIPCNetWhBalance_st.parseJSON(jsonObject))
                        updateWhBalance(mIPCNetWhBalance_st);
                    break;
                // anti flicker
                case 1463:
                    if(mIPCNetAntiFlickerInfo_st.parseJSON(jsonObject))
                        updateAntiFlickerInfo(mIPCNetAntiFlickerInfo_st);
                    break;
                default:
                    break;
            }
        }
    };
    
    private void updatePicColorInfo(JSONStructProtocal.IPCNetPicColorInfo_st mIPCNetPicColorInfo_st){
        
        // Received numbers are used directly as combo positions, relying on the label order set up
        // in findView.
        sensor_color_chg_cbb.setCurPos(mIPCNetPicColorInfo_st.Type);
        sensor_chg_sensitivity_cbb.setCurPos(mIPCNetPicColorInfo_st.SwitchLevel);
        chg_delay_time_et.setText(mIPCNetPicColorInfo_st.SwitchTime + "");
        sensor_color_time_to_chg_type_cbb.setCurPos(mIPCNetPicColorInfo_st.TimerOpera);
        
        // Formats as zero-padded HH:MM:SS, for example 6, 5, 0 gives "06:05:00", which is the
        // format the click handlers split on colons.
        sensor_color_time_to_chg_time_begin.setText(String.format("%1$02d:%2$02d:%3$02d", mIPCNetPicColorInfo_st.Start.Hour,
                mIPCNetPicColorInfo_st.Start.Min,mIPCNetPicColorInfo_st.Start.Sec));
        sensor_color_time_to_chg_time_end.setText(String.format("%1$02d:%2$02d:%3$02d", mIPCNetPicColorInfo_st.End.Hour,
                mIPCNetPicColorInfo_st.End.Min,mIPCNetPicColorInfo_st.End.Sec));
    }
    private void updateExposureType(JSONStructProtocal.IPCNetExpType_st mIPCNetExpType_st){
        exposure_cbb.setCurPos(mIPCNetExpType_st.type);
    }
    private void updateAntiFlickerInfo(JSONStructProtocal.IPCNetAntiFlickerInfo_st mIPCNetAntiFlickerInfo_st){
        anti_flk_cb.setChecked(mIPCNetAntiFlickerInfo_st.Enable);
        power_freq_cbb.setCurPos(mIPCNetAntiFlickerInfo_st.Frequency);
        env_light_cbb.setCurPos(mIPCNetAntiFlickerInfo_st.Mode);
    }
    private void updateWhBalance(JSONStructProtocal.IPCNetWhBalance_st mIPCNetWhBalance_st){
        white_balance_mode_cbb.setCurPos(mIPCNetWhBalance_st.Type);
        white_balance_auto_rg_max_cbb.setCurPos(mIPCNetWhBalance_st.AutoRG);
        white_balance_auto_bg_max_cbb.setCurPos(mIPCNetWhBalance_st.AutoBG);
        setting_white_balance_rg_manual_et.setText(mIPCNetWhBalance_st.ManualRG + "");
        setting_white_balance_bg_manual_et.setText(mIPCNetWhBalance_st.ManualBG + "");
    }
    private void updateEntiNoiseInfo(JSONStructProtocal.IPCNetDeNoiseInfo_st mIPCNetDeNoiseInfo_st){
        setting_anti_noise_val_cbb.setCurPos(mIPCNetDeNoiseInfo_st.Val3D);
        anti_noise_manual_cb.setChecked(mIPCNetDeNoiseInfo_st.En3DEntiNoise);
        anti_noise_auto_cb.setChecked(mIPCNetDeNoiseInfo_st.En2DEntiNoise);
    }
    private void updateWdrInfo(JSONStructProtocal.IPCNetWdrInfo_st mIPCNetWdrInfo_st){
        setting_wdr_val_cbb.setCurPos(mIPCNetWdrInfo_st.WdrVal);
        wdr_cb.setChecked(mIPCNetWdrInfo_st.WdrEn);
        wdr_manual_cb.setChecked(mIPCNetWdrInfo_st.WdrManEn);
    }
    
    /**
     * Shows a success toast for ret 0 or 100 and a failure toast for any other value; if "ret" is
     * missing, getInt throws, the exception is logged and no toast appears.
     */
    private void noticeAccordingToRet(JSONObject jsonObject){
        try {
            int ret = jsonObject.getInt("ret");
            if(ret == 0 || ret == 100){
                showToast(R.string.setting_ok);
            }
            else
                showToast(R.string.setting_failed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onClick(View view) {
        
        // Dispatches on the id of the clicked view; ids without a case fall to default and do
        // nothing.
        switch (view.getId()) {
            case R.id.setting_exposure_control_ok:
                // Only the type field is taken from the UI; the struct is then serialized and
                // sent, and the reply comes back as an acknowledgement message.
                mIPCNetExpType_st.type = exposure_cbb.getCurPos();
                Cmds.IPCNetSetExpType(mServiceStub, strDID, mIPCNetExpType_st.toJSONString());
                break;
            case R.id.anti_flk_ok:
                // Builds the anti-flicker request from the checkbox and two combo positions, then
                // sends the whole struct.
                mIPCNetAntiFlickerInfo_st.Enable = anti_flk_cb.isChecked();
                mIPCNetAntiFlickerInfo_st.Frequency = power_freq_cbb.getCurPos();
                mIPCNetAntiFlickerInfo_st.Mode = env_light_cbb.getCurPos();
                Cmds.setAntlFLickerInfo(mServiceStub, strDID, mIPCNetAntiFlickerInfo_st.toJSONString());
                break;
            case R.id.back:
                finish();
                break;
            case R.id.sensor_color_time_to_chg_time_begin:
                // text is "HH:MM:SS"
                String time1 = sensor_color_time_to_chg_time_begin.getText().toString();
                // Splits the begin time at colons: for "07:30:00" the first loop stops at index 2
                // giving hour "07", the second at 5 giving minute "30", and the rest "00" is the
                // seconds.
                int index1=0;
                for(;index1<time1.length();index1++){
                    if(time1.charAt(index1) == ':'){
                        break;
                    }
                }
                String hour_str1 = time1.substring(0, index1);
                index1++;
                int minuteEnd1 = index1;
                for(;minuteEnd1<time1.length();minuteEnd1++){
                    if(time1.charAt(minuteEnd1) == ':'){
                        break;
                    }
                }
                String minute_str1 = time1.substring(index1, minuteEnd1);
                String second_str1 = time1.substring(minuteEnd1 + 1, time1.length());
                int hour1 = Integer.parseInt(hour_str1);
                int minute1 = Integer.parseInt(minute_str1);
                // The seconds value is parsed and discarded; a non-numeric seconds part still
                // throws NumberFormatException here.
                Integer.parseInt(second_str1);
                // Opens a 24-hour picker preset to the parsed hour and minute; nothing changes
                // until the user confirms.
                new TimePickerDialog(this,  
                        new TimePickerDialog.OnTimeSetListener() { 
                            @Override 
                            public void onTimeSet(TimePicker timePicker,  
                                    int hourOfDay, int minute) { 
                                // The picker has no seconds, so the stored text always ends in 59,
                                // for example 21:05 becomes "21:05:59".
                                String chooseTime = String.format("%1$02d:%2$02d:59", hourOfDay,minute);
                                Log.d(TAG, "timeStr:" + chooseTime);
                                sensor_color_time_to_chg_time_begin.setText(chooseTime);
                            } 
                        },hour1,minute1,true).show();
                break;
            case R.id.sensor_color_time_to_chg_time_end:
                // text is "HH:MM:SS"
                String time2 = sensor_color_time_to_chg_time_end.getText().toString();
                // Same HH:MM:SS split as for the begin time, applied to the end-time field.
                int index2=0;
                for(;index2<time2.length();index2++){
                    if(time2.charAt(index2) == ':'){
                        break;
                    }
                }
                String hour_str2 = time2.substring(0, index2);
                index2++;
                int minuteEnd2 = index2;
                for(;minuteEnd2<time2.length();minuteEnd2++){
                    if(time2.charAt(minuteEnd2) == ':'){
                        break;
                    }
                }
                String minute_str2 = time2.substring(index2, minuteEnd2);
                String second_str2 = time2.substring(minuteEnd2 + 1, time2.length());
                int hour2 = Integer.parseInt(hour_str2);
                int minute2 = Integer.parseInt(minute_str2);
                Integer.parseInt(second_str2);
                new TimePickerDialog(this,  
                        new TimePickerDialog.OnTimeSetListener() { 
                            @Override 
                            public void onTimeSet(TimePicker timePicker,  
                                    int hourOfDay, int minute) { 
                                // As with the begin time, seconds are fixed at 59 in the text
                                // written back.
                                String chooseTime = String.format("%1$02d:%2$02d:59", hourOfDay,minute);
                                Log.d(TAG, "timeStr:" + chooseTime);
                                sensor_color_time_to_chg_time_end.setText(chooseTime);
                            } 
                        },hour2,minute2,true).show();
                break;
            case R.id.setting_color_chg_ok:
                mIPCNetPicColorInfo_st.Type = sensor_color_chg_cbb.getCurPos();
                mIPCNetPicColorInfo_st.SwitchLevel = sensor_chg_sensitivity_cbb.getCurPos();
                // An empty delay field leaves SwitchTime at the value from the last reply instead
                // of sending zero.
                if(!chg_delay_time_et.getText().toString().equals(""))
                    mIPCNetPicColorInfo_st.SwitchTime = Integer.parseInt(chg_delay_time_et.getText().toString().trim());
                mIPCNetPicColorInfo_st.TimerOpera = sensor_color_time_to_chg_type_cbb.getCurPos();
                
                String startTime = sensor_color_time_to_chg_time_begin.getText().toString();
                String hour_str = null;
                String minute_str = null;
                String second_str = null;
                // Splits the begin text: hour is everything before the first colon, then the
                // remainder is split at its own first colon into minute and second, for example
                // "06:05:59" gives "06", "05" and "59".
                int index=0;
                for(;index<startTime.length();index++){
                    if(startTime.charAt(index) == ':'){
                        break;
                    }
                }
                hour_str = startTime.substring(0, index);
                minute_str = startTime.substring(index + 1, startTime.length());
                index=0;
                for(;index<minute_str.length();index++){
                    if(minute_str.charAt(index) == ':'){
                        break;
                    }
                }
                
                second_str = minute_str.substring(index + 1, minute_str.length());
                minute_str = minute_str.substring(0,index);
                // Start is overwritten only when both minute and second parts are non-empty, so a
                // malformed text keeps the previously received start time.
                if(!minute_str.equals("") && !second_str.equals("")){
                    mIPCNetPicColorInfo_st.Start.Hour = Integer.parseInt(hour_str.trim());
                    mIPCNetPicColorInfo_st.Start.Min = Integer.parseInt(minute_str.trim());
                    mIPCNetPicColorInfo_st.Start.Sec = Integer.parseInt(second_str.trim());
                }
                
                // Same split for the end time, reusing the temporary strings and index.
                String endTime = sensor_color_time_to_chg_time_end.getText().toString();
                hour_str = null;
                minute_str = null;
                second_str = null;
                index=0;
                for(;index<endTime.length();index++){
                    if(endTime.charAt(index) == ':'){
                        break;
                    }
                }
                hour_str = endTime.substring(0, index);
                minute_str = endTime.substring(index + 1, endTime.length());
                index=0;
                for(;index<minute_str.length();index++){
                    if(minute_str.charAt(index) == ':'){
                        break;
                    }
                }
                second_str = minute_str.substring(index + 1, minute_str.length());
                minute_str = minute_str.substring(0,index);
                // As for the start time, End changes only when minute and second are both present.
                if(!minute_str.equals("") && !second_str.equals("")){
                    mIPCNetPicColorInfo_st.End.Hour = Integer.parseInt(hour_str.trim());
                    mIPCNetPicColorInfo_st.End.Min = Integer.parseInt(minute_str.trim());
                    mIPCNetPicColorInfo_st.End.Sec = Integer.parseInt(second_str.trim());
                }
                // Sends the full color/IR struct, including type, sensitivity, delay, timer
                // operation and both times, as one set command.
                Cmds.IPCNetSetIRMode(mServiceStub, strDID, mIPCNetPicColorInfo_st.toJSONString());
                break;
            case R.id.white_balance_ok:
                // Mode and both auto limits come from combo positions, which equal the numbers 0
                // to 255 shown.
                mIPCNetWhBalance_st.Type = white_balance_mode_cbb.getCurPos();
                mIPCNetWhBalance_st.AutoRG = white_balance_auto_rg_max_cbb.getCurPos();
                mIPCNetWhBalance_st.AutoBG = white_balance_auto_bg_max_cbb.getCurPos();
                // The manual ratios are taken only when both fields have text; if either is blank,
                // both keep the values from the last reply.
                if(!setting_white_balance_rg_manual_et.getText().toString().trim().equals("") &&
                        !setting_white_balance_bg_manual_et.getText().toString().trim().equals("")){
                    mIPCNetWhBalance_st.ManualRG = Integer.parseInt(setting_white_balance_rg_manual_et.getText().toString().trim());
                    mIPCNetWhBalance_st.ManualBG = Integer.parseInt(setting_white_balance_bg_manual_et.getText().toString().trim());
                }
                
                break;
            case R.id.anti_noise_ok:
                // Copies the noise-reduction level and the two checkbox states into the struct.
                mIPCNetDeNoiseInfo_st.Val3D = setting_anti_noise_val_cbb.getCurPos();
                mIPCNetDeNoiseInfo_st.En3DEntiNoise = anti_noise_manual_cb.isChecked();
                mIPCNetDeNoiseInfo_st.En2DEntiNoise= anti_noise_auto_cb.isChecked();
                break;
            case R.id.wdr_ok:
                // Copies the WDR level and the two enable flags into the struct.
                mIPCNetWdrInfo_st.WdrVal = setting_wdr_val_cbb.getCurPos();
                mIPCNetWdrInfo_st.WdrEn = wdr_cb.isChecked();
                mIPCNetWdrInfo_st.WdrManEn = wdr_manual_cb.isChecked();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        // Detaches this stub from the bridge service so later replies are no longer delivered to
        // the destroyed screen.
        mBridgeService.unbindSetNull(mServiceStub);
        mSelf = null;
    }

    private Runnable settingRunnable = new Runnable(){
        public void run(){
            // Shows the failure toast only if no success was recorded before it ran.
            if(successFlag == false){
                showToast(R.string.wifi_set_failed);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
    public void showToast(int ret) {
        // Resolves the string resource id before showing it, so callers pass R.string ids rather
        // than text.
        Toast.makeText(this, getResources().getString(ret), Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    }
}
