/*
 * Lets the user view and edit a remote device's on-screen text settings: a name label, a rate
 * label and a date label, each with a show flag, an inverse-display flag and a position, plus a
 * global show flag and a channel. At start it registers a ServiceStub and a snapshot callback with
 * BridgeService, asks the device for its current settings and, 1.5 s later, for a snapshot that
 * becomes the background of the preview frame. Replies come in through the stub, are posted to
 * P2PMsgHandler and fill both the shared mIPCNetOsdCfg_st structure and the form. Positions live
 * in two spaces: the edit fields hold coordinates on a 704x576 grid, while the labels sit at pixel
 * offsets inside the frame, and the text watchers and the drag code convert between them. OK
 * copies the form into the structure and sends it, and the default button sends the structure with
 * SetDefault raised.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingOSDActivityOld extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ExpandableListView.OnGroupClickListener, View.OnTouchListener, SnapshotCallback {
    private String TAG = "SettingGPIOActivity";
    private PopupWindow popupWindow;
    private Button btnOk;
    private ImageButton btnCancel;
    private String strDID;
    private String cameraName;
    /**
     * Only read by runnable, where a false value lets the timeout close the progress dialog.
     */
    private boolean successFlag = false;
    private ProgressDialog progressDialog;
    private ProgressDialog scanDialog;
    /**
     * Message ids for mHandler; they share one Handler, so each must differ from the others.
     */
    private final int TIMEOUT = 4;
    private final int SHOW_SNAPSHOT = 5;
    private final int GET_SNAPSHOT = 6;
    private Button setting_osd_default;

    AbsoluteLayout osd_setting_frame;

    ComboBox setting_osd_channel_cbb;
    CheckBox show_osd_cb;
    CheckBox osd_dev_name_enable_cb;
    CheckBox osd_dev_name_disp_inversely_cb;
    EditText osd_dev_name_et;
    EditText osd_dev_name_x_et;
    EditText osd_dev_name_y_et;
    CheckBox osd_dev_rate_enable_cb;
    CheckBox osd_dev_rate_disp_inversely_cb;
    EditText osd_dev_rate_x_et;
    EditText osd_dev_rate_y_et;
    CheckBox osd_dev_date_enable_cb;
    CheckBox osd_dev_date_disp_inversely_cb;
    EditText osd_dev_date_x_et;
    EditText osd_dev_date_y_et;

    TextView osd_dev_name;
    TextView osd_dev_rate;
    TextView osd_dev_date;

    /**
     * Latest JPEG bytes handed over by OnSnapshot, with the valid length in mSnapshotJPGLen;
     * decoded only when SHOW_SNAPSHOT is handled.
     */
    private byte mSnapshotJPG[];
    private int mSnapshotJPGLen;
    /**
     * Size of the coordinate grid used by the position edit fields and by the values sent to and
     * read from the device; a field value v maps to the frame pixel v * frameW / 704 horizontally
     * and v * frameH / 576 vertically.
     */
    private int mTargetImgWidth = 704;
    private int mTargetImgHeight = 576;

    /**
     * Preview frame size in pixels. These starting values are used until the frame is measured
     * when the settings reply arrives or OK is pressed; the watchers and findView scale with
     * whatever value is current.
     */
    private int frameW = 720;
    private int frameH = 500;
    /**
     * Shared settings structure: filled from the get reply, edited live by the name watcher,
     * copied from the form by updateOsdSettingFromUI and serialized for every set request.
     */
    private JSONStructProtocal mJSONStructProtocal;
    private JSONStructProtocal.IPCNetOsdCfg_st mIPCNetOsdCfg_st;
    private JSONStructProtocal.IPCNetSnapShoot_st mIPCNetSnapShoot_st;
    private BridgeService mBridgeService;
    private ServiceStub mServiceStub;
    private Handler mHandler;

    /**
     * Holds the single choice "0" offered by the channel combo box, which updateOsdSettingFromUI
     * parses as the channel number.
     */
    private String[] mOSDSensorChannel = new String[1];


    public SettingOSDActivityOld() {
        // The protocol structures are inner classes, so they are created through the
        // mJSONStructProtocal instance.
        mJSONStructProtocal = new JSONStructProtocal();
        mIPCNetOsdCfg_st =  mJSONStructProtocal.new IPCNetOsdCfg_st();
        mIPCNetSnapShoot_st = mJSONStructProtocal.new  IPCNetSnapShoot_st();
        // The bridge reference is read once, when the activity object is built, and later used to
        // register and remove the stub and snapshot callback.
        this.mBridgeService = BridgeService.mSelf;
        // Device replies are turned into Messages carrying the message id in what and the reply
        // text under "json", then queued on P2PMsgHandler so the parsing and view updates run on
        // that handler's thread. P2PMsgHandler is a field initializer, so it already exists when
        // the constructor body runs.
        mServiceStub = new ServiceStub() {

            @Override
            public void onMessageRecieve(String did, int i, String json) {
                Log.d(TAG, "msg:" + i);
                Bundle bundle = new Bundle();
                Message msg = P2PMsgHandler.obtainMessage();
                msg.what = i;
                bundle.putString("json", json);
                msg.setData(bundle);
                P2PMsgHandler.sendMessage(msg);
            }
        };

        // Internal handler for the timeout, snapshot display and delayed snapshot request.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TIMEOUT:
                        if (scanDialog.isShowing())
                            scanDialog.cancel();
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        break;
                    // Decodes only the first mSnapshotJPGLen bytes and stretches the picture to
                    // the frame's current width and height, so the labels placed in frame pixels
                    // line up with the image; a failed decode leaves the old background.
                    case SHOW_SNAPSHOT:
                        if (mSnapshotJPG != null) {
                            Log.d(TAG, "show img now!");
                            Bitmap bmp = BitmapFactory.decodeByteArray(mSnapshotJPG, 0, mSnapshotJPGLen);
                            if (null != bmp) {
                                Bitmap newBmp = Bitmap.createScaledBitmap(bmp, osd_setting_frame.getWidth(), osd_setting_frame.getHeight(), true);
                                BitmapDrawable bmpDraw = new BitmapDrawable(newBmp);
                                osd_setting_frame.setBackgroundDrawable(bmpDraw);
                            }
                        }
                        break;
                    // Sent 1.5 s after onCreate so the snapshot request follows the settings
                    // request instead of going out at the same moment.
                    case GET_SNAPSHOT:
                        getSnapshot();
                        break;
                }
            }
        };
    }

    /**
     * Timeout for the progress dialog: posted 5 s after each request so the spinner does not stay
     * up if no reply comes.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!successFlag && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so strDID is set before any request below is sent to the device.
        getDataFromOther();
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //去除状态栏，统一状态栏颜色需要以下2步
        Window window = getWindow();
        //设置透明状态栏,这样才能让 ContentView 向上
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //内容页顶部增加透明区域
        ViewGroup content = (ViewGroup) window.getDecorView();
        // A plain view the height of the status bar, tinted with the top bar color and added to
        // the decor view, fills the space the translucent status bar leaves above the content.
        View statusBarView = new View(this);
        //获取状态栏高度
        int statusBarHeight = getStatusBarHeight(this);
        //顶部栏视图
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBarView.setLayoutParams(layoutParams);
        statusBarView.setBackgroundColor(getResources()
                .getColor(R.color.color_top_bg));
        content.addView(statusBarView);

        // From here findView must run before setListener, because setListener attaches listeners
        // to the views findView looks up.
        setContentView(R.layout.setting_osd_old);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.setting_osd));
        progressDialog.show();
        // If no reply dismisses the dialog within 5 s, runnable does.
        mHandler.postDelayed(runnable, 5000);

        findView();
        setListener();
        // The stub is registered before the first command so the reply to it reaches this
        // activity.
        mBridgeService.setServiceStub(mServiceStub);

        // Asks for the settings of channel 0; the answer arrives as message 1506 in P2PMsgHandler.
        JSONStructProtocal.IPCNetGetOsdCfg_st mIPCNetGetOsdCfg_st = mJSONStructProtocal.new IPCNetGetOsdCfg_st();
        mIPCNetGetOsdCfg_st.Vich = 0;
        Cmds.IPCNetGetOSD(mServiceStub, strDID, mIPCNetGetOsdCfg_st.toJSONString());
        // Registered before GET_SNAPSHOT is scheduled so the image reaches OnSnapshot.
        mBridgeService.setSnapshotCallback(this);
        mHandler.sendEmptyMessageDelayed(GET_SNAPSHOT, 1500);
    }

    /**
     * 获取状态栏高度
     */
    private static int getStatusBarHeight(Activity activity) {
        // Looks up the platform dimension by name and converts it to whole pixels; the value is
        // read twice, once for the log and once for the result.
        Resources res = activity.getResources();
        //获取status_bar_height资源的ID
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG", resourceId + " -> " + res.getDimensionPixelOffset(resourceId));
        return res.getDimensionPixelOffset(resourceId);
    }

    /**
     * Requests a snapshot of channel 0; the image comes back through OnSnapshot, not through the
     * stub.
     */
    private void getSnapshot() {
        mIPCNetSnapShoot_st.ViCh = 0;
        Cmds.IPCNetSnapshot(mServiceStub, strDID, mIPCNetSnapShoot_st.toJSONString());
    }

    @Override
    protected void onPause() {
        // Sets the exit animation for the screen transition that is pausing this activity.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    /**
     * The device id sent with every command comes from the "cameraid" extra; "camera_name" is
     * stored but not read elsewhere here.
     */
    private void getDataFromOther() {
        Intent intent = this.getIntent();
        strDID = intent.getStringExtra("cameraid");
        cameraName = intent.getStringExtra("camera_name");
    }

    /**
     * Each enable check box shows or hides its label at once, each position field moves its label
     * as digits are typed, and the name field mirrors its text into the label and the shared
     * structure.
     */
    private void setListener() {
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        setting_osd_default.setOnClickListener(this);
        osd_setting_frame.setOnTouchListener(this);

        osd_dev_name.setOnTouchListener(this);
        osd_dev_rate.setOnTouchListener(this);
        osd_dev_date.setOnTouchListener(this);

        // GONE rather than INVISIBLE, so a hidden label takes no space and cannot be touched to
        // start a drag.
        osd_dev_name_enable_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    osd_dev_name.setVisibility(View.VISIBLE);
                else
                    osd_dev_name.setVisibility(View.GONE);
            }
        });
        osd_dev_rate_enable_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    osd_dev_rate.setVisibility(View.VISIBLE);
                else
                    osd_dev_rate.setVisibility(View.GONE);
            }
        });
        osd_dev_date_enable_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    osd_dev_date.setVisibility(View.VISIBLE);
                else
                    osd_dev_date.setVisibility(View.GONE);
            }
        });
        // Typing in the name field updates the preview label and the structure immediately, before
        // OK is pressed.
        osd_dev_name_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                osd_dev_name.setText(s.toString());
                mIPCNetOsdCfg_st.OsdNameInfo.NameText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Moves the name label when the x field changes; nothing happens until both x and y fields
        // hold text. The same steps are repeated for the y field and for the rate and date labels.
        osd_dev_name_x_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && osd_dev_name_y_et.getText().length() > 0) {
                    // While a label is being dragged, onTouchEvent writes its position into these
                    // fields; this early return keeps that write from moving the label back to the
                    // rounded-down position read from the text.
                    if (mCurMoveName != null)
                        return;
                    AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) osd_dev_name.getLayoutParams();
                    // Integer.parseInt throws on text that is not a whole number, such as a lone
                    // minus sign.
                    param.x = Integer.parseInt(s.toString());
                    param.y = Integer.parseInt(osd_dev_name_y_et.getText().toString());
                    //参照视频分辨率提早计算好比例
                    param.x = param.x * frameW / mTargetImgWidth;
                    param.y = param.y * frameH / mTargetImgHeight;
                    // Negative positions snap to the left edge, and the field is rewritten to
                    // match; the rewrite re-enters this watcher with 0, which passes unchanged.
                    if (param.x < 0) {
                        param.x = 0;
                        osd_dev_name_x_et.setText("0");
                    }
                    // Past the frame the label is placed with its right edge on the frame edge.
                    // With a 720 frame and a 100-pixel label, 800 gives 818, clamps to 620 and
                    // rewrites the field as 620 * 704 / 720 = 606; the re-entered watcher turns
                    // 606 into 619, inside the frame, so the loop stops there.
                    if (param.x > frameW) {
                        param.x = frameW - osd_dev_name.getWidth();
                        osd_dev_name_x_et.setText("" + param.x * mTargetImgWidth / frameW);
                    }
                    if (param.y < 0) {
                        param.y = 0;
                        osd_dev_name_y_et.setText("0");
                    }
                    if (param.y > frameH) {
                        param.y = frameH - osd_dev_name.getHeight();
                        osd_dev_name_y_et.setText("" + param.y * mTargetImgHeight / frameH);
                    }
                    // Keeps the label's current measured size; before the first layout these sizes
                    // are 0.
                    param.height = osd_dev_name.getHeight();
                    param.width = osd_dev_name.getWidth();
                    osd_dev_name.setLayoutParams(param);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same conversion and clamping as the x watcher, triggered by the name y field.
        osd_dev_name_y_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && osd_dev_name_x_et.getText().length() > 0) {
                    if (mCurMoveName != null)
                        return;
                    AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) osd_dev_name.getLayoutParams();
                    param.x = Integer.parseInt(osd_dev_name_x_et.getText().toString());
                    param.y = Integer.parseInt(s.toString());
                    //参照视频分辨率提早计算好比例
                    param.x = param.x * frameW / mTargetImgWidth;
                    param.y = param.y * frameH / mTargetImgHeight;
                    if (param.x < 0) {
                        param.x = 0;
                        osd_dev_name_x_et.setText("0");
                    }
                    if (param.x > frameW) {
                        param.x = frameW - osd_dev_name.getWidth();
                        osd_dev_name_x_et.setText("" + param.x * mTargetImgWidth / frameW);
                    }
                    if (param.y < 0) {
                        param.y = 0;
                        osd_dev_name_y_et.setText("0");
                    }
                    if (param.y > frameH) {
                        param.y = frameH - osd_dev_name.getHeight();
                        osd_dev_name_y_et.setText("" + param.y * mTargetImgHeight / frameH);
                    }
                    param.height = osd_dev_name.getHeight();
                    param.width = osd_dev_name.getWidth();
                    osd_dev_name.setLayoutParams(param);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same handling as the name fields, applied to the rate label.
        osd_dev_rate_x_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && osd_dev_rate_y_et.getText().length() > 0) {
                    if (mCurMoveName != null)
                        return;
                    AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) osd_dev_rate.getLayoutParams();
                    param.x = Integer.parseInt(s.toString());
                    param.y = Integer.parseInt(osd_dev_rate_y_et.getText().toString());
                    //参照视频分辨率提早计算好比例
                    param.x = param.x * frameW / mTargetImgWidth;
                    param.y = param.y * frameH / mTargetImgHeight;
                    if (param.x < 0) {
                        param.x = 0;
                        osd_dev_rate_x_et.setText("0");
                    }
                    if (param.x > frameW) {
                        param.x = frameW - osd_dev_rate.getWidth();
                        osd_dev_rate_x_et.setText("" + param.x * mTargetImgWidth / frameW);
                    }
                    if (param.y < 0) {
                        param.y = 0;
                        osd_dev_rate_y_et.setText("0");
                    }
                    if (param.y > frameH) {
                        param.y = frameH - osd_dev_rate.getHeight();
                        osd_dev_rate_y_et.setText("" + param.y * mTargetImgHeight / frameH);
                    }
                    param.height = osd_dev_rate.getHeight();
                    param.width = osd_dev_rate.getWidth();
                    osd_dev_rate.setLayoutParams(param);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Rate y field, converted and clamped as above.
        osd_dev_rate_y_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && osd_dev_rate_x_et.getText().length() > 0) {
                    if (mCurMoveName != null)
                        return;
                    AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) osd_dev_rate.getLayoutParams();
                    param.x = Integer.parseInt(osd_dev_rate_x_et.getText().toString());
                    param.y = Integer.parseInt(s.toString());
                    //参照视频分辨率提早计算好比例
                    param.x = param.x * frameW / mTargetImgWidth;
                    param.y = param.y * frameH / mTargetImgHeight;
                    if (param.x < 0) {
                        param.x = 0;
                        osd_dev_rate_x_et.setText("0");
                    }
                    if (param.x > frameW) {
                        param.x = frameW - osd_dev_rate.getWidth();
                        osd_dev_rate_x_et.setText("" + param.x * mTargetImgWidth / frameW);
                    }
                    if (param.y < 0) {
                        param.y = 0;
                        osd_dev_rate_y_et.setText("0");
                    }
                    if (param.y > frameH) {
                        param.y = frameH - osd_dev_rate.getHeight();
                        osd_dev_rate_y_et.setText("" + param.y * mTargetImgHeight / frameH);
                    }
                    param.height = osd_dev_rate.getHeight();
                    param.width = osd_dev_rate.getWidth();
                    osd_dev_rate.setLayoutParams(param);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same handling as the name fields, applied to the date label.
        osd_dev_date_x_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && osd_dev_date_y_et.getText().length() > 0) {
                    if (mCurMoveName != null)
                        return;
                    AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) osd_dev_date.getLayoutParams();
                    param.x = Integer.parseInt(s.toString());
                    param.y = Integer.parseInt(osd_dev_date_y_et.getText().toString());
                    //参照视频分辨率提早计算好比例
                    param.x = param.x * frameW / mTargetImgWidth;
                    param.y = param.y * frameH / mTargetImgHeight;
                    if (param.x < 0) {
                        param.x = 0;
                        osd_dev_date_x_et.setText("0");
                    }
                    if (param.x > frameW) {
                        param.x = frameW - osd_dev_date.getWidth();
                        osd_dev_date_x_et.setText("" + param.x * mTargetImgWidth / frameW);
                    }
                    if (param.y < 0) {
                        param.y = 0;
                        osd_dev_date_y_et.setText("0");
                    }
                    if (param.y > frameH) {
                        param.y = frameH - osd_dev_date.getHeight();
                        osd_dev_date_y_et.setText("" + param.y * mTargetImgHeight / frameH);
                    }
                    param.height = osd_dev_date.getHeight();
                    param.width = osd_dev_date.getWidth();
                    osd_dev_date.setLayoutParams(param);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Date y field, converted and clamped as above.
        osd_dev_date_y_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0 && osd_dev_date_x_et.getText().length() > 0) {
                    if (mCurMoveName != null)
                        return;
                    AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) osd_dev_date.getLayoutParams();
                    param.x = Integer.parseInt(osd_dev_date_x_et.getText().toString());
                    param.y = Integer.parseInt(s.toString());
                    //参照视频分辨率提早计算好比例
                    param.x = param.x * frameW / mTargetImgWidth;
                    param.y = param.y * frameH / mTargetImgHeight;
                    if (param.x < 0) {
                        param.x = 0;
                        osd_dev_date_x_et.setText("0");
                    }
                    if (param.x > frameW) {
                        param.x = frameW - osd_dev_date.getWidth();
                        osd_dev_date_x_et.setText("" + param.x * mTargetImgWidth / frameW);
                    }
                    if (param.y < 0) {
                        param.y = 0;
                        osd_dev_date_y_et.setText("0");
                    }
                    if (param.y > frameH) {
                        param.y = frameH - osd_dev_date.getHeight();
                        osd_dev_date_y_et.setText("" + param.y * mTargetImgHeight / frameH);
                    }
                    param.height = osd_dev_date.getHeight();
                    param.width = osd_dev_date.getWidth();
                    osd_dev_date.setLayoutParams(param);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Swallows the back key while the dialog is up, so it closes only through a reply or the 5
        // s timeout.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Field defaults are written here, before setListener attaches the watchers, so they do not
     * move the labels. They place the labels about 50 frame pixels in: 704 * 50 / 720 = 48 on x,
     * and 576 * 50 / 500 = 57, * 100 gives 115, * 150 gives 172 on y for name, rate and date.
     */
    private void findView() {
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnCancel = (ImageButton) findViewById(R.id.back);
        setting_osd_default = (Button) findViewById(R.id.setting_osd_default);

        osd_setting_frame = (AbsoluteLayout) findViewById(R.id.osd_setting_frame);

        osd_dev_name = (TextView) findViewById(R.id.osd_dev_name);
        osd_dev_rate = (TextView) findViewById(R.id.osd_dev_rate);
        osd_dev_date = (TextView) findViewById(R.id.osd_dev_date);

        setting_osd_channel_cbb = (ComboBox) findViewById(R.id.setting_osd_channel_cbb);
        mOSDSensorChannel[0] = "0";
        setting_osd_channel_cbb.setData(mOSDSensorChannel);
        show_osd_cb = (CheckBox) findViewById(R.id.show_osd_cb);
        osd_dev_name_enable_cb = (CheckBox) findViewById(R.id.osd_dev_name_enable_cb);
        osd_dev_name_disp_inversely_cb = (CheckBox) findViewById(R.id.osd_dev_name_disp_inversely_cb);
        osd_dev_name_et = (EditText) findViewById(R.id.osd_dev_name_et);
        osd_dev_name_x_et = (EditText) findViewById(R.id.osd_dev_name_x_et);
        osd_dev_name_x_et.setText("" + mTargetImgWidth * 50 / frameW);
        osd_dev_name_y_et = (EditText) findViewById(R.id.osd_dev_name_y_et);
        osd_dev_name_y_et.setText("" + mTargetImgHeight * 50 / frameH);
        osd_dev_rate_enable_cb = (CheckBox) findViewById(R.id.osd_dev_rate_enable_cb);
        osd_dev_rate_disp_inversely_cb = (CheckBox) findViewById(R.id.osd_dev_rate_disp_inversely_cb);
        osd_dev_rate_x_et = (EditText) findViewById(R.id.osd_dev_rate_x_et);
        osd_dev_rate_x_et.setText("" + mTargetImgWidth * 50 / frameW);
        osd_dev_rate_y_et = (EditText) findViewById(R.id.osd_dev_rate_y_et);
        osd_dev_rate_y_et.setText("" + mTargetImgHeight * 100 / frameH);
        osd_dev_date_enable_cb = (CheckBox) findViewById(R.id.osd_dev_date_enable_cb);
        osd_dev_date_disp_inversely_cb = (CheckBox) findViewById(R.id.osd_dev_date_disp_inversely_cb);
        osd_dev_date_x_et = (EditText) findViewById(R.id.osd_dev_date_x_et);
        osd_dev_date_x_et.setText("" + mTargetImgWidth * 50 / frameW);
        osd_dev_date_y_et = (EditText) findViewById(R.id.osd_dev_date_y_et);
        osd_dev_date_y_et.setText("" + mTargetImgHeight * 150 / frameH);
    }

    /**
     * The enable check boxes get their own anonymous listeners in setListener, so this interface
     * method does nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        return false;
    }

    /**
     * Carries out the drag started by onTouch. The Activity receives touch events that no view
     * consumed, and onTouch returns false for each label, so the label's own gesture can continue
     * here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // DOWN records the start point with zero movement, MOVE turns each step into a delta from
        // the last point, and UP ends the drag before the move block, so releasing never shifts
        // the label.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mDeltaX = event.getX() - mLastX;
                mDeltaY = event.getY() - mLastY;
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mDeltaX = 0;
                mDeltaY = 0;
                break;
            case MotionEvent.ACTION_UP:
                mCurMoveName = null;
                break;
        }
        // 改变位置
        if (mCurMoveName != null) {
            int h = mCurMoveName.getBottom() - mCurMoveName.getTop();
            int w = mCurMoveName.getRight() - mCurMoveName.getLeft();

            int top = mCurMoveName.getTop() + ((int) mDeltaY);
            int bottom = mCurMoveName.getBottom() + ((int) mDeltaY);
            int left = mCurMoveName.getLeft() + ((int) mDeltaX);
            int right = mCurMoveName.getRight() + ((int) mDeltaX);
            if (top < 0) {
                top = 0;
                bottom = h;
            }
            if (bottom > (osd_setting_frame.getBottom() - osd_setting_frame.getTop())) {
                bottom = osd_setting_frame.getBottom() - osd_setting_frame.getTop();
                top = bottom - h;
            }
            if (left < 0) {
                left = 0;
                right = w;
            }
            if (right > osd_setting_frame.getRight() - osd_setting_frame.getLeft()) {
                right = osd_setting_frame.getRight() - osd_setting_frame.getLeft();
                left = right - w;
            }
            AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) mCurMoveName
                    .getLayoutParams();
            param.x = left;
            param.y = top;
            param.height = bottom - top;
            param.width = right - left;
            mCurMoveName.setLayoutParams(param);

            // Frame pixels back to the grid for the fields: left 360 in a 720-pixel frame becomes
            // 360 * 704 / 720 = 352. The watchers skip this write because mCurMoveName is still
            // set.
            int _x = (left * mTargetImgWidth) / (osd_setting_frame.getRight() - osd_setting_frame.getLeft());
            int _y = (top * mTargetImgHeight) / (osd_setting_frame.getBottom() - osd_setting_frame.getTop());
            mCurMovePosX.setText("" + _x);
            mCurMovePosY.setText("" + _y);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Drag state: the last pointer position, the step since it, the label being moved, and the two
     * fields that show its grid position.
     */
    float mLastX = 0;
    float mLastY = 0;
    float mDeltaX = 0;
    float mDeltaY = 0;
    TextView mCurMoveName;
    EditText mCurMovePosX;
    EditText mCurMovePosY;

    /**
     * Measures the frame first so later conversions use its real size, then copies every form
     * value into the shared structure and clears SetDefault for a normal save.
     */
    private void updateOsdSettingFromUI() {
        frameW = osd_setting_frame.getRight() - osd_setting_frame.getLeft();
        frameH = osd_setting_frame.getBottom() - osd_setting_frame.getTop();

        mIPCNetOsdCfg_st.Enable = show_osd_cb.isChecked();
        mIPCNetOsdCfg_st.SetDefault = false;
        // Throws NumberFormatException if the combo box text is not a whole number; it is filled
        // with "0" in findView.
        mIPCNetOsdCfg_st.Vich = Integer.parseInt(setting_osd_channel_cbb.getText().toString());

        mIPCNetOsdCfg_st.OsdNameInfo.NameText = osd_dev_name_et.getText().toString();
        mIPCNetOsdCfg_st.OsdNameInfo.NameConf.Xcord = parseCoord(osd_dev_name_x_et, mIPCNetOsdCfg_st.OsdNameInfo.NameConf.Xcord);
        mIPCNetOsdCfg_st.OsdNameInfo.NameConf.Ycord = parseCoord(osd_dev_name_y_et, mIPCNetOsdCfg_st.OsdNameInfo.NameConf.Ycord);
        mIPCNetOsdCfg_st.OsdNameInfo.NameConf.Enable = osd_dev_name_enable_cb.isChecked();
        mIPCNetOsdCfg_st.OsdNameInfo.NameConf.DisplayMode = osd_dev_name_disp_inversely_cb.isChecked() ? 1 : 0;

        mIPCNetOsdCfg_st.OsdRateInfo.Xcord = parseCoord(osd_dev_rate_x_et, mIPCNetOsdCfg_st.OsdRateInfo.Xcord);
        mIPCNetOsdCfg_st.OsdRateInfo.Ycord = parseCoord(osd_dev_rate_y_et, mIPCNetOsdCfg_st.OsdRateInfo.Ycord);
        mIPCNetOsdCfg_st.OsdRateInfo.Enable = osd_dev_rate_enable_cb.isChecked();
        mIPCNetOsdCfg_st.OsdRateInfo.DisplayMode = osd_dev_rate_disp_inversely_cb.isChecked() ? 1 : 0;

        mIPCNetOsdCfg_st.OsdDateInfo.Xcord = parseCoord(osd_dev_date_x_et, mIPCNetOsdCfg_st.OsdDateInfo.Xcord);
        mIPCNetOsdCfg_st.OsdDateInfo.Ycord = parseCoord(osd_dev_date_y_et, mIPCNetOsdCfg_st.OsdDateInfo.Ycord);
        mIPCNetOsdCfg_st.OsdDateInfo.Enable = osd_dev_date_enable_cb.isChecked();
        mIPCNetOsdCfg_st.OsdDateInfo.DisplayMode = osd_dev_date_disp_inversely_cb.isChecked() ? 1 : 0;
    }

    /**
     * Returns the field's whole-number value, or the structure's previous value when the text is
     * empty or not a number, so a bad field keeps the old coordinate instead of failing the save.
     */
    private int parseCoord(EditText et, int current) {
        try {
            return Integer.parseInt(et.getText().toString());
        } catch (NumberFormatException e) {
            return current;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            // Shows the spinner and restarts the 5 s timeout; removeCallbacks leaves only one
            // pending timeout even after repeated presses. The 1504 reply closes the dialog.
            case R.id.btn_ok:
                progressDialog.setMessage(getString(R.string.setting_osd));
                progressDialog.show();
                mHandler.removeCallbacks(runnable);
                mHandler.postDelayed(runnable, 5000);
                updateOsdSettingFromUI();
                Cmds.IPCNetSetOSD(mServiceStub,strDID,mIPCNetOsdCfg_st.toJSONString());
                break;
            // Sends the structure as it stands without reading the form, with SetDefault raised;
            // the 1504 reply lowers it again so a later OK sends a normal save.
            case R.id.setting_osd_default:
                progressDialog.setMessage(getString(R.string.setting_osd));
                progressDialog.show();
                mHandler.removeCallbacks(runnable);
                mHandler.postDelayed(runnable, 5000);
                mIPCNetOsdCfg_st.SetDefault = true;
                Cmds.IPCNetSetOSD(mServiceStub,strDID,mIPCNetOsdCfg_st.toJSONString());
                break;
        }
    }

    /**
     * Handles device replies posted by the stub. A reply that is not valid JSON is logged and
     * dropped, and message ids other than 1504 and 1506 are ignored.
     */
    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int msgId = msg.what;

            String result = bundle.getString("json");
            JSONObject res = null;
            try {
                res = new JSONObject(result);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (res == null)
                return;
            switch (msgId) {
                // A ret of 0 or 100 counts as success: the activity shows a toast and closes. Any
                // other value shows the failure toast and keeps the form open; a reply without ret
                // is only logged.
                case 1504: // set OSD reply
                    mIPCNetOsdCfg_st.SetDefault = false;
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    try {
                        int result_cmd = res.getInt("ret");
                        if (result_cmd == 100 || result_cmd == 0) {
                            showToast(R.string.setting_osd_success);
                            finish();
                        } else {
                            showToast(R.string.setting_osd_failed);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Loads the device settings into the structure and, only if parsing succeeds, into
                // the labels and fields; the frame is measured first so positions scale to its
                // real size.
                case 1506: // get OSD reply
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (mIPCNetOsdCfg_st.parseJSON(res)) {
                        Log.d(TAG, "IPCNetOsdCfg_st parse ok! ");
                        frameW = osd_setting_frame.getRight() - osd_setting_frame.getLeft();
                        frameH = osd_setting_frame.getBottom() - osd_setting_frame.getTop();

                        osd_dev_name.setText(mIPCNetOsdCfg_st.OsdNameInfo.NameText);
                        AbsoluteLayout.LayoutParams param_name = (AbsoluteLayout.LayoutParams) osd_dev_name.getLayoutParams();
                        // Example: Xcord 352 in a 720-pixel frame places the label at 352 * 720 /
                        // 704 = 360.
                        param_name.x = mIPCNetOsdCfg_st.OsdNameInfo.NameConf.Xcord * frameW / mTargetImgWidth;
                        param_name.y = mIPCNetOsdCfg_st.OsdNameInfo.NameConf.Ycord * frameH / mTargetImgHeight;
                        osd_dev_name.setLayoutParams(param_name);
                        if (mIPCNetOsdCfg_st.OsdNameInfo.NameConf.Enable)
                            osd_dev_name.setVisibility(View.VISIBLE);
                        else
                            osd_dev_name.setVisibility(View.GONE);

                        // Each setText here also triggers that field's watcher, which writes the
                        // name into the structure or repositions the label from the field values.
                        osd_dev_name_et.setText(mIPCNetOsdCfg_st.OsdNameInfo.NameText);
                        osd_dev_name_x_et.setText("" + mIPCNetOsdCfg_st.OsdNameInfo.NameConf.Xcord);
                        osd_dev_name_y_et.setText("" + mIPCNetOsdCfg_st.OsdNameInfo.NameConf.Ycord);
                        osd_dev_name_enable_cb.setChecked(mIPCNetOsdCfg_st.OsdNameInfo.NameConf.Enable);
                        osd_dev_name_disp_inversely_cb.setChecked(mIPCNetOsdCfg_st.OsdNameInfo.NameConf.DisplayMode == 1 ? true : false);

                        AbsoluteLayout.LayoutParams param_rate = (AbsoluteLayout.LayoutParams) osd_dev_rate.getLayoutParams();
                        param_rate.x = mIPCNetOsdCfg_st.OsdRateInfo.Xcord * frameW / mTargetImgWidth;
                        param_rate.y = mIPCNetOsdCfg_st.OsdRateInfo.Ycord * frameH / mTargetImgHeight;
                        // The rate and date labels keep their current height and wrap their width
                        // to the text, while the name label keeps whatever width and height its
                        // parameters already held.
                        param_rate.height = osd_dev_rate.getHeight();
                        param_rate.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        osd_dev_rate.setLayoutParams(param_rate);
                        if (mIPCNetOsdCfg_st.OsdRateInfo.Enable)
                            osd_dev_rate.setVisibility(View.VISIBLE);
                        else
                            osd_dev_rate.setVisibility(View.GONE);

                        osd_dev_rate_x_et.setText("" + mIPCNetOsdCfg_st.OsdRateInfo.Xcord);
                        osd_dev_rate_y_et.setText("" + mIPCNetOsdCfg_st.OsdRateInfo.Ycord);
                        osd_dev_rate_enable_cb.setChecked(mIPCNetOsdCfg_st.OsdRateInfo.Enable);
                        osd_dev_rate_disp_inversely_cb.setChecked(mIPCNetOsdCfg_st.OsdRateInfo.DisplayMode == 1 ? true : false);

                        show_osd_cb.setChecked( mIPCNetOsdCfg_st.Enable );

                        AbsoluteLayout.LayoutParams param_date = (AbsoluteLayout.LayoutParams) osd_dev_date.getLayoutParams();
                        param_date.x = mIPCNetOsdCfg_st.OsdDateInfo.Xcord * frameW / mTargetImgWidth;
                        param_date.y = mIPCNetOsdCfg_st.OsdDateInfo.Ycord * frameH / mTargetImgHeight;
                        param_date.height = osd_dev_date.getHeight();
                        param_date.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        osd_dev_date.setLayoutParams(param_date);
                        if (mIPCNetOsdCfg_st.OsdDateInfo.Enable)
                            osd_dev_date.setVisibility(View.VISIBLE);
                        else
                            osd_dev_date.setVisibility(View.GONE);


                        osd_dev_date_x_et.setText("" + mIPCNetOsdCfg_st.OsdDateInfo.Xcord);
                        osd_dev_date_y_et.setText("" + mIPCNetOsdCfg_st.OsdDateInfo.Ycord);
                        osd_dev_date_enable_cb.setChecked(mIPCNetOsdCfg_st.OsdDateInfo.Enable);
                        osd_dev_date_disp_inversely_cb.setChecked(mIPCNetOsdCfg_st.OsdDateInfo.DisplayMode == 1 ? true : false);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the snapshot callback and the stub, so the bridge no longer calls into this
        // finished activity.
        mBridgeService.setSnapshotCallback(null);
        mBridgeService.unbindSetNull(mServiceStub);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Text toasts are short, while the resource-id version below shows a long toast.
     */
    public void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int resid) {
        Toast.makeText(this, getResources().getString(resid),
                Toast.LENGTH_LONG).show();
    }

    /**
     * A DOWN on a label selects it and its two position fields as the drag target, and any UP
     * clears the target. Returning false leaves the event unconsumed, so onTouchEvent can do the
     * moving. Touches on the frame itself are only logged.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.osd_setting_frame: {
                Log.d(TAG, "X:" + event.getX() + " Y:" + event.getY());
                break;
            }
            case R.id.osd_dev_name:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCurMoveName = osd_dev_name;
                    mCurMovePosX = osd_dev_name_x_et;
                    mCurMovePosY = osd_dev_name_y_et;
                }
                break;
            case R.id.osd_dev_rate:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCurMoveName = osd_dev_rate;
                    mCurMovePosX = osd_dev_rate_x_et;
                    mCurMovePosY = osd_dev_rate_y_et;
                }
                break;

            case R.id.osd_dev_date:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCurMoveName = osd_dev_date;
                    mCurMovePosX = osd_dev_date_x_et;
                    mCurMovePosY = osd_dev_date_y_et;
                }
                break;
        }
        if (event.getAction() == MotionEvent.ACTION_UP)
            mCurMoveName = null;
        return false;
    }

    /**
     * Rounds half up by adding 0.5 before truncating: 14 sp at scaledDensity 1.5 is 21.0 + 0.5 =
     * 21.5, giving 21.
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    @Override
    public void OnSnapshot(String did, int cid, byte[] snapshotJPG,
                           int snapshotJPGLen) {
        // A null id or image is ignored. An image for another device id is only logged and is
        // still shown.
        if (did == null || snapshotJPG == null) {
            return;
        }

        if (!did.contentEquals(strDID)) {
            Log.w(TAG, "OnSnapshot:did != uuid in local");
        }
        // Keeps the caller's array and length as given, then leaves decoding and display to the
        // SHOW_SNAPSHOT handler.
        mSnapshotJPG = snapshotJPG;
        mSnapshotJPGLen = snapshotJPGLen;
        Log.d(TAG, "OnSnapshot!");
        mHandler.sendEmptyMessage(SHOW_SNAPSHOT);
    }

}
