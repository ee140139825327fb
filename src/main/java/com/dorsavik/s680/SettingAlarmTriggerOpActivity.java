/*
 * Edits a camera's alarm-trigger settings on a working copy and, only when OK is pressed, writes
 * them back into the configuration object held by BridgeService. The settings cover snapshots,
 * recording, pre-recording, upload targets and alarm audio. onCreate copies the current config
 * from BridgeService.mSelf into mAlarmTriggerOperation, builds the views, registers mServiceStub
 * for device replies, and asks the device for its file-system roots. Replies pass from
 * mServiceStub to P2PMsgHandler, which resolves the device paths, requests the alarm bell's info
 * and the ring folder listing, and fills the ring list. A press-and-hold button records AMR audio
 * locally and sends it to the device at alarmbellPath; picking a ring links that ring file to the
 * same path instead.
 */
package com.dorsavik.s680;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.io.IOException;

import object.p2pipcam.adapter.RingListAdapter;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher generates SettingAlarmTriggerOpActivityPermissionsDispatcher from the four
 * annotated methods at the bottom; the record button's touch handler calls into it when
 * RECORD_AUDIO is missing.
 */
@RuntimePermissions
public class SettingAlarmTriggerOpActivity extends Activity implements
        OnClickListener,TransferFileProgressCallbackInterface {
    private String TAG = "AlarmTriggerOp...";
    private ProgressDialog progressDialog;
    private String strDID;
    /**
     * Set when mHandler gets an OVER message; runnable reads it to decide whether the progress
     * dialog still needs dismissing.
     */
    private boolean successFlag = false;
    private View alarm_snapshot_lay;
    private View alarm_record_lay;
    private View snapshot_num_lay;
    private SeekBar snapshot_num_sb;
    private TextView snapshot_num_tv;
    private View snapshot_interval_lay;
    private SeekBar snapshot_interval_sb;
    private TextView snapshot_interval_tv;
    private Button alarm_snapshot_btn;
    private Button alarm_record_btn;
    private View rec_len_lay;
    private SeekBar rec_len_sb;
    private TextView rec_len_tv;
    private View pre_rec_len_lay;
    private SeekBar pre_rec_len_sb;
    private TextView pre_rec_len_tv;
    private View alarm_audio_lay;
    private Button alarm_audio_enable_cbx_btn;
    private Button press_to_record_alarm_audio_btn;
    private Button play_alarm_audio_btn;
    private Button restore_alarm_audio_btn;
    private ListView ring_lv;
    
    private ProgressDialog scanDialog;
    private final int END = 1;
    /**
     * OVER and TIMEOUT are the msg.what values mHandler reacts to.
     */
    private final int OVER = 3;
    private final int TIMEOUT = 4;
    private Button btnOk;
    private ImageButton btnCancel;
    /**
     * Read by mHandler's OVER case: 1 shows the success toast and closes the screen, 0 shows the
     * failure toast and stays.
     */
    private int result;
    private PopupWindow popupWindow;
    private RingListAdapter mRingListAdapter;

    /**
     * Created on the first press and set back to null after each release, so each press configures
     * a recorder from scratch.
     */
    private MediaRecorder recorder = null;
    private MediaPlayer player;
    /**
     * Local AMR file of the latest recording; TransferFileProgressCallback passes it again when
     * stopping the transfer.
     */
    private String voicePath = null;
    /**
     * Time in ms when the current recording started, used to reject presses shorter than one
     * second.
     */
    private long time;

    /**
     * Default device-side roots. Field initializers run once, so when the device reports its own
     * roots P2PMsgHandler overwrites these and rebuilds the two derived paths by hand.
     */
    private String mIPCNetConfig = "/rom/config";
    private String mIPCNetCustom = "/system/custom";
    private String mRingsPath = mIPCNetCustom + "/rings";
    /**
     * Device file that holds the alarm sound: a recording deletes and re-sends it, picking a ring
     * links to it, and play and restore both act on it.
     */
    private String alarmbellPath = mIPCNetConfig + "/alarmbell.amr";
    /**
     * Name of the ring that the device's alarm bell currently points at, taken from the Info
     * reply; it is applied again after the ring list loads so the mark lands on a loaded row.
     */
    private String mSelectedRing = "xxxx";

    /**
     * Captured from the static BridgeService.mSelf when the activity object is built; onCreate
     * registers mServiceStub and this activity on it, and onDestroy unbinds the stub.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Working copy edited by the UI. getDataFromOther fills it from the shared config, and the OK
     * branch of onClick copies the same fields back.
     */
    JSONStructProtocal.IPCNetAlarmTriggerOperation_st mAlarmTriggerOperation=
            mJSONStructProtocal.new IPCNetAlarmTriggerOperation_st();
    /**
     * Reused to parse each List reply from the device.
     */
    JSONStructProtocal.IPCNetFileList_st mIPCNetFileList= mJSONStructProtocal.new IPCNetFileList_st();
    
    /**
     * Turns each device reply into a Message for P2PMsgHandler, with the JSON text in the bundle
     * under "json", so parsing and view updates run on the thread that created the handler instead
     * of the caller's.
     */
    private ServiceStub mServiceStub=new ServiceStub(){
        public void onMessageRecieve(String targetId,int msg,String content)
        {
            Log.d(TAG,"msg:"+msg);
            Bundle bd=new Bundle();
            // obtainMessage takes a pooled Message already targeted at P2PMsgHandler.
            Message msgobj=P2PMsgHandler.obtainMessage();
            msgobj.what=msg;
            bd.putString("json", content);
            msgobj.setData(bd);
            P2PMsgHandler.sendMessage(msgobj);
        }
    };
    

    /**
     * Order matters here. getDataFromOther must fill the working copy before initView reads it,
     * and findView must run before setListener and initView, which use the view fields. The stub
     * is registered before the FileSystem request so the reply reaches this screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDataFromOther();
        // requestWindowFeature has to be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // 设置透明状态栏,这样才能让 ContentView 向上
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Colored strip behind the translucent status bar
        ViewGroup mDecorView = (ViewGroup) window.getDecorView();
        // The strip is sized from the platform's own status bar dimension so that it exactly
        // covers the area under the translucent bar.
        int statusBarHeight = getStatusBarHeight(SettingAlarmTriggerOpActivity.this);
        View view = new View(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
        mDecorView.addView(view);
        setContentView(R.layout.setting_alarm_trigger_op_activity);

        // Built here but not shown; setListener makes it ignore the back key, and TIMEOUT or
        // runnable dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.eth_getparams));
        findView();
        setListener();
        initView();
        // Released only in onDestroy; playback itself is requested from the device, not from this
        // player.
        player = new MediaPlayer();
        mBridgeService.setServiceStub(mServiceStub);
        mBridgeService.setTransferFileProgressCallback(this);
        // First step of the request chain: the FileSystem reply (command 1083) supplies the device
        // roots, which then trigger the Info and List requests.
        Cmds.IPCNetFileSystemCmd(mServiceStub, strDID);
    }

    /**
     * Looks up the platform dimension "status_bar_height" by name and returns it in whole pixels;
     * getDimensionPixelOffset truncates the fraction.
     */
    private static int getStatusBarHeight(Activity activity) {
        Resources res = activity.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        Log.e("TAG",resourceId+" -> "+res.getDimensionPixelOffset(resourceId));
        return res.getDimensionPixelOffset(resourceId);
    }

    /**
     * Pushes the working copy into the views and fits values to the seek bar ranges: PicNum on
     * 0..5, Interval as an offset on 0..1500, RecTime on 0..60 and PreRecTime on 0..15.
     */
    private void initView()
    {
        alarm_snapshot_btn.setBackgroundResource(mAlarmTriggerOperation.SnapCfg.Enable?R.drawable.btn_enable:R.drawable.btn_disable);
        alarm_snapshot_lay.setVisibility(mAlarmTriggerOperation.SnapCfg.Enable?View.VISIBLE:View.GONE);
        alarm_record_btn.setBackgroundResource(mAlarmTriggerOperation.RecCfg.Enable?R.drawable.btn_enable:R.drawable.btn_disable);
        alarm_record_lay.setVisibility(mAlarmTriggerOperation.RecCfg.Enable?View.VISIBLE:View.GONE);

        Log.d(TAG,"PicNum:"+mAlarmTriggerOperation.SnapCfg.PicNum);
        // The clamp writes into the working copy, so a PicNum of 0 reaches the device as 1 on OK
        // even if the bar is never touched.
        if(mAlarmTriggerOperation.SnapCfg.PicNum < 1)
        {
            mAlarmTriggerOperation.SnapCfg.PicNum = 1;
        }
        snapshot_num_sb.setMax(5); snapshot_num_sb.setProgress(mAlarmTriggerOperation.SnapCfg.PicNum);
        snapshot_num_tv.setText(""+mAlarmTriggerOperation.SnapCfg.PicNum);
        // The bar holds Interval minus 500: Interval 800 gives progress 300, and anything under
        // 500 sits at progress 0. The text keeps the raw value, so Interval 200 shows "200" with
        // the thumb at the left.
        snapshot_interval_sb.setMax(500*3); snapshot_interval_sb.setProgress((mAlarmTriggerOperation.SnapCfg.Interval<500?500:mAlarmTriggerOperation.SnapCfg.Interval)-500);
        snapshot_interval_tv.setText(""+mAlarmTriggerOperation.SnapCfg.Interval);

        Log.d(TAG,"RecTime:"+mAlarmTriggerOperation.RecCfg.RecTime+" UploadCfg.Local:"+mAlarmTriggerOperation.RecCfg.UploadCfg.Local);
        // RecTime is raised to at least 5 in the working copy. SeekBar pins values above its max,
        // so RecTime 90 puts the thumb at 60 while the text still shows 90.
        if(mAlarmTriggerOperation.RecCfg.RecTime < 5)
        {
            mAlarmTriggerOperation.RecCfg.RecTime = 5;
        }
        rec_len_sb.setMax(30*2); rec_len_tv.setText(""+mAlarmTriggerOperation.RecCfg.RecTime);rec_len_sb.setProgress(mAlarmTriggerOperation.RecCfg.RecTime);
        // PreRecTime gets no lower clamp; 0..15 maps straight onto the bar.
        pre_rec_len_sb.setMax(15); pre_rec_len_tv.setText(""+mAlarmTriggerOperation.RecCfg.PreRecTime);pre_rec_len_sb.setProgress(mAlarmTriggerOperation.RecCfg.PreRecTime);

        alarm_audio_enable_cbx_btn.setBackgroundResource(mAlarmTriggerOperation.AlarmAudio.Enable?R.drawable.btn_enable:R.drawable.btn_disable);
        if(mAlarmTriggerOperation.AlarmAudio.Enable)
        {
            alarm_audio_lay.setVisibility(View.VISIBLE);
        }
        else
        {
            alarm_audio_lay.setVisibility(View.GONE);
        }
        Log.e(TAG, "mAlarmTriggerOperation.AlarmAudio.Enable:"+mAlarmTriggerOperation.AlarmAudio.Enable);

        // The adapter starts empty; ring names are added when the List reply arrives.
        mRingListAdapter=new RingListAdapter(this);
        ring_lv.setAdapter(mRingListAdapter);
    }

    @Override
    protected void onPause() {
        // Sets the slide animation pair for the transition under way when this activity pauses.
        overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
        super.onPause();
    }

    /**
     * Copies the shared config into the working copy one field at a time, so edits on this screen
     * leave BridgeService's object alone until OK. When no config exists it calls finish(), which
     * only schedules the close, so onCreate still runs to its end.
     */
    private void getDataFromOther() 
    {
        strDID=getIntent().getStringExtra("cameraid");
        JSONStructProtocal.IPCNetAlarmTriggerOperation_st tmcfgArray=
                BridgeService.mSelf.getCurAlarmTriggerOperation();
        if(tmcfgArray==null)
        {
            Log.e(TAG, "tmcfgArray is null!");
            SettingAlarmTriggerOpActivity.this.finish();
            return;
        }
        mAlarmTriggerOperation.SnapCfg.Enable = tmcfgArray.SnapCfg.Enable;
        mAlarmTriggerOperation.SnapCfg.PicNum = tmcfgArray.SnapCfg.PicNum;
        mAlarmTriggerOperation.SnapCfg.Interval = tmcfgArray.SnapCfg.Interval;
        mAlarmTriggerOperation.SnapCfg.UploadCfg.Local = tmcfgArray.SnapCfg.UploadCfg.Local;
        mAlarmTriggerOperation.SnapCfg.UploadCfg.FTP = tmcfgArray.SnapCfg.UploadCfg.FTP;
        mAlarmTriggerOperation.SnapCfg.UploadCfg.Email = tmcfgArray.SnapCfg.UploadCfg.Email;
        mAlarmTriggerOperation.SnapCfg.UploadCfg.Cloud = tmcfgArray.SnapCfg.UploadCfg.Cloud;
        mAlarmTriggerOperation.SnapCfg.UploadCfg.P2P = tmcfgArray.SnapCfg.UploadCfg.P2P;
        mAlarmTriggerOperation.RecCfg.Enable = tmcfgArray.RecCfg.Enable;
        mAlarmTriggerOperation.RecCfg.RecTime = tmcfgArray.RecCfg.RecTime;
        mAlarmTriggerOperation.RecCfg.PreRecTime = tmcfgArray.RecCfg.PreRecTime;
        mAlarmTriggerOperation.RecCfg.UploadCfg.Local = tmcfgArray.RecCfg.UploadCfg.Local;
        mAlarmTriggerOperation.RecCfg.UploadCfg.FTP = tmcfgArray.RecCfg.UploadCfg.FTP;
        mAlarmTriggerOperation.RecCfg.UploadCfg.Email = tmcfgArray.RecCfg.UploadCfg.Email;
        mAlarmTriggerOperation.RecCfg.UploadCfg.Cloud = tmcfgArray.RecCfg.UploadCfg.Cloud;
        mAlarmTriggerOperation.RecCfg.UploadCfg.P2P = tmcfgArray.RecCfg.UploadCfg.P2P;
        mAlarmTriggerOperation.IOCfg.AlarmLevel = tmcfgArray.IOCfg.AlarmLevel;
        mAlarmTriggerOperation.IOCfg.Delay = tmcfgArray.IOCfg.Delay;
        mAlarmTriggerOperation.IOCfg.Enable = tmcfgArray.IOCfg.Enable;
        mAlarmTriggerOperation.PresetInfo.PresetId = tmcfgArray.PresetInfo.PresetId;
        mAlarmTriggerOperation.PresetInfo.PresetName = tmcfgArray.PresetInfo.PresetName;
        mAlarmTriggerOperation.AlarmAudio.Enable = tmcfgArray.AlarmAudio.Enable;
    }

    /**
     * Wires every control to this activity or to an inline listener. A few views get
     * setOnClickListener twice (the ok and cancel ids, alarm_snapshot_push_lay and the two toggle
     * buttons); the second call just replaces the same listener.
     */
    private void setListener() 
    {
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        // The back key is consumed while the progress dialog is up, so the user cannot dismiss it
        // that way.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        findViewById(R.id.alarm_snapshot_push_lay).setOnClickListener(this);
        findViewById(R.id.alarm_snapshot_btn).setOnClickListener(this);
        findViewById(R.id.alarm_record_btn).setOnClickListener(this);
        findViewById(R.id.alarm_snapshot_num_lay).setOnClickListener(this);
        // Seek bars write to the working copy only when the finger lifts; onProgressChanged is
        // empty, so the label does not follow the drag.
        snapshot_num_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2){
            }
            public void onStartTrackingTouch(SeekBar arg0){
            }
            public void onStopTrackingTouch(SeekBar arg0){
                int progress = snapshot_num_sb.getProgress();
                // Progress 0 is stored as 1: the thumb can rest at 0 while PicNum and the label
                // both read 1.
                if(progress<1)progress = 1;
                mAlarmTriggerOperation.SnapCfg.PicNum = progress;
                snapshot_num_tv.setText(""+progress);
            }
        });
        findViewById(R.id.snapshot_num_ok).setOnClickListener(this);
        findViewById(R.id.snapshot_interval_ok).setOnClickListener(this);
        snapshot_interval_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2){
                }
            public void onStartTrackingTouch(SeekBar arg0){
            }
            public void onStopTrackingTouch(SeekBar arg0){
                // Bar progress is an offset from 500: dropping the thumb at 300 stores Interval
                // 800 and shows "800".
                int progress = snapshot_interval_sb.getProgress()+500;
                snapshot_interval_tv.setText(""+progress);
                mAlarmTriggerOperation.SnapCfg.Interval = progress;
            }
        });
        alarm_snapshot_btn.setOnClickListener(this);
        alarm_record_btn.setOnClickListener(this);
        rec_len_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2){
                }
            public void onStartTrackingTouch(SeekBar arg0){
            }
            public void onStopTrackingTouch(SeekBar arg0){
                int progress = rec_len_sb.getProgress();
                // A drop below 5 stores 5, e.g. a drop at 2 saves RecTime 5 and shows "5" while
                // the thumb stays at 2.
                if(progress<5)progress = 5;
                mAlarmTriggerOperation.RecCfg.RecTime = progress;
                rec_len_tv.setText(""+progress);
            }
        });
        findViewById(R.id.rec_len_ok).setOnClickListener(this);
        findViewById(R.id.alarm_record_length_lay).setOnClickListener(this);
        findViewById(R.id.alarm_snapshot_interval_lay).setOnClickListener(this);
        findViewById(R.id.alarm_pre_rec_time_lay).setOnClickListener(this);
        findViewById(R.id.pre_rec_len_ok).setOnClickListener(this);
        pre_rec_len_sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2){
                }
            public void onStartTrackingTouch(SeekBar arg0){
            }
            public void onStopTrackingTouch(SeekBar arg0){
                // Any value from 0 to 15 is stored as is.
                int progress = pre_rec_len_sb.getProgress();
                pre_rec_len_tv.setText(""+progress);
                mAlarmTriggerOperation.RecCfg.PreRecTime = progress;
            }
        });
        findViewById(R.id.alarm_snapshot_push_lay).setOnClickListener(this);
        findViewById(R.id.alarm_rec_vid_push_setting_lay).setOnClickListener(this);

        alarm_audio_enable_cbx_btn.setOnClickListener(this);
        play_alarm_audio_btn.setOnClickListener(this);
        restore_alarm_audio_btn.setOnClickListener(this);
        // Press-and-hold recording: ACTION_DOWN starts a new AMR recording, and ACTION_UP or
        // ACTION_CANCEL stops it and sends it to the device if it lasted a second or more.
        // Returning false lets the Button's own touch handling run; a clickable Button still
        // claims the gesture, so the matching UP reaches this listener.
        press_to_record_alarm_audio_btn.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(final View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    	// Without RECORD_AUDIO the press only starts the permission request and
                    	// records nothing; the UP that follows finds recorder null and returns
                    	// early, and the user has to press again after granting.
                    	if (LuUtil.lacksPermission(SettingAlarmTriggerOpActivity.this, Manifest.permission.RECORD_AUDIO)) {
                            SettingAlarmTriggerOpActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(SettingAlarmTriggerOpActivity.this);
                            return false;
                        }
                        Log.d(TAG,"ACTION_DOWN");
                        // The device's current alarm bell file is deleted at the start of the
                        // press, before the recording is known to be kept.
                        Cmds.IPCNetFileDelCmd(mServiceStub, strDID, alarmbellPath);
                        // MediaRecorder wants the source, then the output format, then the
                        // encoder, all before prepare(); 8000 Hz is the sampling rate used with
                        // AMR_NB.
                        if (null == recorder) {
                            recorder = new MediaRecorder();
                        } else {
                            recorder.reset();
                        }
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                        recorder.setAudioSamplingRate(8000);
                        // The file name is fixed, so each press overwrites the previous local
                        // recording; mkdirs creates the folder on first use.
                        String path = getCacheDir().getAbsolutePath() + getClass().getPackage().getName() + "/";
                        File fPath = new File(path);
                        if (!fPath.exists()) {
                            fPath.mkdirs();
                        }
                        voicePath = path + "record_alarm_audio.amr";
                        Log.e(TAG, "voicePath:" + voicePath);
                        recorder.setOutputFile(voicePath);
                        try {
                            recorder.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        recorder.start();
                        // time is read after start(), so setup time does not count toward the
                        // one-second minimum.
                        time = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Happens when the DOWN only asked for permission.
                        if(recorder==null){
                            return false;
                        }
                        Log.d(TAG,"ACTION_UP");
                        // stop() throws when no valid audio was captured, for example on a very
                        // short press; catching it lets the release below still run.
                        try{
                            recorder.stop();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        recorder.release();

                        if (recorder != null) {
                            recorder.release();
                            // Clearing the field makes the next press build a fresh recorder.
                            recorder = null;
                            System.gc();
                        }

                        // Presses under 1000 ms delete the local file and show a short-recording
                        // toast; longer ones are sent. E.g. held 600 ms gives the toast, held 2500
                        // ms gives an upload.
                        if ((System.currentTimeMillis() - time) < 1000) {
                            File failFile = new File(voicePath);
                            if (failFile.exists()) {
                                failFile.delete();
                                Toast.makeText(SettingAlarmTriggerOpActivity.this, "录音时间过短", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            File saveFile=new File(voicePath);
                            long l=saveFile.length();
                            Log.e(TAG, "File len "+l);
                            // The transfer runs in native code; TransferFileProgressCallback stops
                            // it once a flag-0 progress report reaches 100.
                            NativeCaller.IPCNetSendFileToDevice(strDID,voicePath,alarmbellPath);
                        }

                        break;
                }
                return false;
            }
        });

        // Marks the tapped row and asks the device to link that ring file to alarmbellPath with
        // the "Force" argument; e.g. ring "a.amr" links mRingsPath + "/a.amr".
        ring_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mRingListAdapter.setSelected(position);
                String src = mRingsPath+"/"+mRingListAdapter.getRingName(position);
                String dst = alarmbellPath;
                Cmds.IPCNetFileLinkCmd(mServiceStub,strDID, src, dst, "Force");
            }
        });
    }

    /**
     * Has to run after setContentView; each cast assumes the layout uses that widget type for the
     * id.
     */
    private void findView() 
    {
        btnOk=(Button) findViewById(R.id.btn_ok);
        btnCancel=(ImageButton) findViewById(R.id.back);
        alarm_snapshot_lay = findViewById(R.id.alarm_snapshot_lay);
        alarm_record_lay = findViewById(R.id.alarm_record_lay);
        snapshot_num_lay = findViewById(R.id.snapshot_num_lay);
        snapshot_num_sb = (SeekBar)findViewById(R.id.snapshot_num_sb);
        snapshot_num_tv = (TextView)findViewById(R.id.snapshot_num_tv);
        snapshot_interval_lay = findViewById(R.id.snapshot_interval_lay);
        snapshot_interval_sb = (SeekBar)findViewById(R.id.snapshot_interval_sb);
        snapshot_interval_tv = (TextView)findViewById(R.id.snapshot_interval_tv);
        alarm_snapshot_btn = (Button)findViewById(R.id.alarm_snapshot_btn);
        alarm_record_btn = (Button)findViewById(R.id.alarm_record_btn);
        rec_len_lay = findViewById(R.id.rec_len_lay);
        rec_len_sb = (SeekBar)findViewById(R.id.rec_len_sb);
        rec_len_tv = (TextView)findViewById(R.id.rec_len_tv);
        pre_rec_len_sb = (SeekBar)findViewById(R.id.pre_rec_len_sb);
        pre_rec_len_tv = (TextView)findViewById(R.id.pre_rec_len_tv);
        pre_rec_len_lay = findViewById(R.id.pre_rec_len_lay);

        alarm_audio_lay = findViewById(R.id.alarm_audio_lay);
        alarm_audio_enable_cbx_btn = (Button)findViewById(R.id.alarm_audio_enable_cbx_btn);
        press_to_record_alarm_audio_btn = (Button)findViewById(R.id.press_to_record_alarm_audio_btn);
        play_alarm_audio_btn = (Button)findViewById(R.id.play_alarm_audio_btn);
        restore_alarm_audio_btn = (Button)findViewById(R.id.restore_alarm_audio_btn);
        ring_lv = (ListView) findViewById(R.id.ring_lv);
    }

    /**
     * Single click dispatcher for the views, keyed by view id. Toggles and panels change only the
     * working copy and visibility; only the ok case touches the shared config.
     */
    public void onClick(View v) 
    {
        Intent in;
        switch (v.getId()) {
            case R.id.alarm_audio_enable_cbx_btn:
                // Flips the alarm audio flag and shows or hides its controls to match.
                mAlarmTriggerOperation.AlarmAudio.Enable = !mAlarmTriggerOperation.AlarmAudio.Enable;
                alarm_audio_enable_cbx_btn.setBackgroundResource(mAlarmTriggerOperation.AlarmAudio.Enable?R.drawable.btn_enable:R.drawable.btn_disable);
                if(mAlarmTriggerOperation.AlarmAudio.Enable)
                {
                    alarm_audio_lay.setVisibility(View.VISIBLE);
                }
                else
                {
                    alarm_audio_lay.setVisibility(View.GONE);
                }
                break;
        // Fetches the shared config again and copies the working copy into it in place, the same
        // fields getDataFromOther read, then returns result code 100 with an empty intent before
        // closing.
        case R.id.ok:
            JSONStructProtocal.IPCNetAlarmTriggerOperation_st tmcfgArray = BridgeService.mSelf.getCurAlarmTriggerOperation();
            if(tmcfgArray == null)
            {
                Log.e(TAG, "tmcfgArray is null!");
                Toast.makeText(SettingAlarmTriggerOpActivity.this, "Error when set timer!", Toast.LENGTH_LONG).show();
                SettingAlarmTriggerOpActivity.this.finish();
                break;
            }
            tmcfgArray.SnapCfg.Enable = mAlarmTriggerOperation.SnapCfg.Enable;
            tmcfgArray.SnapCfg.PicNum = mAlarmTriggerOperation.SnapCfg.PicNum;
            tmcfgArray.SnapCfg.Interval = mAlarmTriggerOperation.SnapCfg.Interval;
            tmcfgArray.SnapCfg.UploadCfg.Local = mAlarmTriggerOperation.SnapCfg.UploadCfg.Local;
            tmcfgArray.SnapCfg.UploadCfg.FTP = mAlarmTriggerOperation.SnapCfg.UploadCfg.FTP;
            tmcfgArray.SnapCfg.UploadCfg.Email = mAlarmTriggerOperation.SnapCfg.UploadCfg.Email;
            tmcfgArray.SnapCfg.UploadCfg.Cloud = mAlarmTriggerOperation.SnapCfg.UploadCfg.Cloud;
            tmcfgArray.SnapCfg.UploadCfg.P2P = mAlarmTriggerOperation.SnapCfg.UploadCfg.P2P;
            tmcfgArray.RecCfg.Enable = mAlarmTriggerOperation.RecCfg.Enable;
            tmcfgArray.RecCfg.RecTime = mAlarmTriggerOperation.RecCfg.RecTime;
            tmcfgArray.RecCfg.PreRecTime = mAlarmTriggerOperation.RecCfg.PreRecTime;
            tmcfgArray.RecCfg.UploadCfg.Local = mAlarmTriggerOperation.RecCfg.UploadCfg.Local;
            tmcfgArray.RecCfg.UploadCfg.FTP = mAlarmTriggerOperation.RecCfg.UploadCfg.FTP;
            tmcfgArray.RecCfg.UploadCfg.Email = mAlarmTriggerOperation.RecCfg.UploadCfg.Email;
            tmcfgArray.RecCfg.UploadCfg.Cloud = mAlarmTriggerOperation.RecCfg.UploadCfg.Cloud;
            tmcfgArray.RecCfg.UploadCfg.P2P = mAlarmTriggerOperation.RecCfg.UploadCfg.P2P;
            tmcfgArray.IOCfg.AlarmLevel = mAlarmTriggerOperation.IOCfg.AlarmLevel;
            tmcfgArray.IOCfg.Delay = mAlarmTriggerOperation.IOCfg.Delay;
            tmcfgArray.IOCfg.Enable = mAlarmTriggerOperation.IOCfg.Enable;
            tmcfgArray.PresetInfo.PresetId = mAlarmTriggerOperation.PresetInfo.PresetId;
            tmcfgArray.PresetInfo.PresetName = mAlarmTriggerOperation.PresetInfo.PresetName;
            tmcfgArray.AlarmAudio.Enable = mAlarmTriggerOperation.AlarmAudio.Enable;

            setResult(100, new Intent());
            SettingAlarmTriggerOpActivity.this.finish();
            break;
		    // Both upload entries open the same screen and differ only in which UploadCfg is
		    // handed to BridgeService first and in the request code: 105 for snapshots, 106 for
		    // recording.
		    case R.id.alarm_snapshot_push_lay:
			in = new Intent(this, SettingAlarmUploadSetting.class);
            in.putExtra("cameraid", strDID);
            mBridgeService.setIPCNetUploadCfg(mAlarmTriggerOperation.SnapCfg.UploadCfg);
            startActivityForResult(in, 105);
			break;
		    case R.id.alarm_rec_vid_push_setting_lay:
                in = new Intent(this, SettingAlarmUploadSetting.class);
                in.putExtra("cameraid", strDID);
                mBridgeService.setIPCNetUploadCfg(mAlarmTriggerOperation.RecCfg.UploadCfg);
                startActivityForResult(in, 106);
			break;
		    case R.id.cancel_btn:
		        SettingAlarmTriggerOpActivity.this.finish();
			break;
		    case R.id.back:
		        SettingAlarmTriggerOpActivity.this.finish();
			break;

            // Enabling shows the snapshot panel and makes sure at least one picture is set, moving
            // the bar to 1 when PicNum is 0 or less.
            case R.id.alarm_snapshot_btn:
                mAlarmTriggerOperation.SnapCfg.Enable = !mAlarmTriggerOperation.SnapCfg.Enable;
                alarm_snapshot_btn.setBackgroundResource(mAlarmTriggerOperation.SnapCfg.Enable?R.drawable.btn_enable:R.drawable.btn_disable);
                if(mAlarmTriggerOperation.SnapCfg.Enable)
                {
                    alarm_snapshot_lay.setVisibility(View.VISIBLE);
                    if(mAlarmTriggerOperation.SnapCfg.PicNum <= 0)
                    {
                        mAlarmTriggerOperation.SnapCfg.PicNum = 1;
                        snapshot_num_sb.setProgress(1);
                    }
                }
                else
                {
                    alarm_snapshot_lay.setVisibility(View.GONE);
                }
                break;
            case R.id.alarm_record_btn:
                
                mAlarmTriggerOperation.RecCfg.Enable = !mAlarmTriggerOperation.RecCfg.Enable;
                alarm_record_btn.setBackgroundResource(mAlarmTriggerOperation.RecCfg.Enable?R.drawable.btn_enable:R.drawable.btn_disable);

                if(mAlarmTriggerOperation.RecCfg.Enable)
                {
                    alarm_record_lay.setVisibility(View.VISIBLE);
                    // Enabling shows the recording panel and raises a short length to 5, e.g.
                    // RecTime 3 becomes 5 and the bar moves to 5.
                    if(mAlarmTriggerOperation.RecCfg.RecTime <= 5)
                    {
                        mAlarmTriggerOperation.RecCfg.RecTime = 5;
                        rec_len_sb.setProgress(5);
                    }
                }
                else
                {
                    alarm_record_lay.setVisibility(View.GONE);
                }
                break;

            // Each "ok" button toggles its editing panel, while tapping the matching row only
            // opens it and never closes it.
            case R.id.snapshot_num_ok:
                if(snapshot_num_lay.getVisibility() == View.VISIBLE)
                    snapshot_num_lay.setVisibility(View.GONE);
                else
                    snapshot_num_lay.setVisibility(View.VISIBLE);
                break;
            case R.id.alarm_snapshot_num_lay:
                if(snapshot_num_lay.getVisibility() != View.VISIBLE)
                snapshot_num_lay.setVisibility(View.VISIBLE);
                break;

            case R.id.snapshot_interval_ok:
                if(snapshot_interval_lay.getVisibility() == View.VISIBLE)
                    snapshot_interval_lay.setVisibility(View.GONE);
                else
                    snapshot_interval_lay.setVisibility(View.VISIBLE);
                break;
            case R.id.alarm_snapshot_interval_lay:
                if(snapshot_interval_lay.getVisibility() != View.VISIBLE)
                snapshot_interval_lay.setVisibility(View.VISIBLE);
                break;

            case R.id.rec_len_ok:
                if(rec_len_lay.getVisibility() == View.VISIBLE)
                    rec_len_lay.setVisibility(View.GONE);
                else
                    rec_len_lay.setVisibility(View.VISIBLE);
                break;
            case R.id.alarm_record_length_lay:
                if(rec_len_lay.getVisibility() != View.VISIBLE)
                rec_len_lay.setVisibility(View.VISIBLE);
                break;

            case R.id.pre_rec_len_ok:
                if(pre_rec_len_lay.getVisibility() == View.VISIBLE)
                    pre_rec_len_lay.setVisibility(View.GONE);
                else
                    pre_rec_len_lay.setVisibility(View.VISIBLE);
                break;
            case R.id.alarm_pre_rec_time_lay:
                if(pre_rec_len_lay.getVisibility() != View.VISIBLE)
                pre_rec_len_lay.setVisibility(View.VISIBLE);
                break;
            // Asks the device to play its alarm bell file at the current alarmbellPath.
            case R.id.play_alarm_audio_btn:
                Cmds.IPCNetFilePlayCmd(mServiceStub, strDID, alarmbellPath);
                break;
            case R.id.restore_alarm_audio_btn:
                // 14: restore the alarm bell to its default
                Cmds.RemoteFileOp(mServiceStub, strDID, 0, alarmbellPath, 14);
                break;

		    default:
			break;
		}
    }

    /**
     * Touches that reach the activity without being handled by a view close the popup if it is
     * showing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Unbinds the stub so later device replies no longer reach this activity's handler, then
     * releases the player created in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBridgeService.unbindSetNull(mServiceStub);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * OVER sets successFlag and, depending on result, toasts and closes; TIMEOUT dismisses
     * whichever of the two dialogs is showing.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) 
        {
            switch (msg.what) {
                case OVER:
                    successFlag = true;
                    if (result == 1) {
                        Log.d("tag", "over");
                        showToast(R.string.wifi_set_success);
                        SettingAlarmTriggerOpActivity.this.finish();
                    } else if (result == 0) {
                        showToast(R.string.wifi_set_failed);
                    }
                    break;
                case TIMEOUT:
                    if(scanDialog.isShowing()){
                            scanDialog.cancel();
                    }
                    if(progressDialog!=null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) 
        {
        }
    };
    
    /**
     * The String version shows a short toast, the resource-id version a long one.
     */
    public void showToast(String str){
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }
    
    public void showToast(int str){
        Toast.makeText(this, getResources().getString(str), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Dismisses the progress dialog only when no OVER message has set successFlag yet.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() 
        {
            if (successFlag == false) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };
    
    /**
     * Parses each forwarded reply and drops anything that is not valid JSON. Only command 1083 is
     * handled, and its FileCmd field selects one of three replies: FileSystem, Info or List.
     */
    private Handler P2PMsgHandler=new Handler(){
        public void handleMessage(Message msg) {
            Bundle msgBundle=msg.getData();
            int cmd=msg.what;
            String json=msgBundle.getString("json");
            JSONObject jsonobj=null;
            try {
                jsonobj=new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(jsonobj==null)return;
            
            switch(cmd){
            case 1083:
                try {
                    String p2pcmd=jsonobj.getString("FileCmd");
                    // Swaps in the device's roots and recomputes both derived paths before using
                    // them, then requests the info of the alarm bell and the listing of the rings
                    // folder.
                    if(p2pcmd.contentEquals("FileSystem"))
                    {
                        mIPCNetConfig = jsonobj.getString("config");
                        mIPCNetCustom = jsonobj.getString("custom");
                        mRingsPath = mIPCNetCustom + "/rings";
                        alarmbellPath = mIPCNetConfig + "/alarmbell.amr";
                        Cmds.IPCNetFileInfoCmd(mServiceStub, strDID, alarmbellPath);
                        Cmds.IPCNetFileListCmd(mServiceStub, strDID, mRingsPath);
                    }
                    else if(p2pcmd.contentEquals("Info"))
                    {
                        JSONStructProtocal.IPCNetFileInfo st = mJSONStructProtocal.new IPCNetFileInfo();
                        
                        boolean bRe = st.parseJSON(jsonobj.getJSONObject("FileInfo"));
                        // Only a Src inside the rings folder selects a row. With mRingsPath
                        // "/system/custom/rings" and Src "/system/custom/rings/bell2.amr",
                        // substring at length+1 skips the slash and yields "bell2.amr".
                        if(bRe && st.Src.contains(mRingsPath))
                        {
                            mSelectedRing = st.Src.substring(mRingsPath.length()+1);
                            mRingListAdapter.setSelected(mSelectedRing);
                        }
                    }
                    else if(p2pcmd.contentEquals("List"))
                    {
                        // Appends every listed name to the adapter; the adapter is not cleared
                        // first, so a second List reply adds the names again.
                        boolean bRe = mIPCNetFileList.parseJSON(jsonobj);
                        if(bRe)
                        {
                            for(int i=0; i < mIPCNetFileList.FileList.length; i++)
                            {
                                mRingListAdapter.addRingItem(mIPCNetFileList.FileList[i].Name);
                            }

                            // Applies the selection from an earlier Info reply now that the names
                            // are in the adapter.
                            if(mSelectedRing != null)
                            {
                                mRingListAdapter.setSelected(mSelectedRing);
                            }
                            else
                            {
                                mRingListAdapter.notifyDataSetChanged();
                            }

                            // Size the list to show all rings without scrolling
                            int totalHeight = 0;
                            // Each row is measured with measure(0, 0), an unspecified spec, and
                            // the heights are summed. E.g. 4 rows of 120 px with 2 px dividers
                            // give 480 + 3 × 2 = 486 px.
                            for (int i = 0, len = mRingListAdapter.getCount(); i < len; i++) {
                                View listItem = mRingListAdapter.getView(i, null, ring_lv);
                                listItem.measure(0, 0);
                                totalHeight += listItem.getMeasuredHeight();
                            }

                            ViewGroup.LayoutParams params = ring_lv.getLayoutParams();
                            // Dividers sit only between rows, hence count − 1; Math.max keeps an
                            // empty list at height 0 instead of a negative value.
                            params.height = totalHeight + (ring_lv.getDividerHeight() * Math.max(0, mRingListAdapter.getCount() - 1));
                            ring_lv.setLayoutParams(params);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
              
                break;
            }
        }
    };

    /**
     * Called with progress for device file transfers. When a flag-0 transfer reports 100 or more,
     * it tells the native layer to stop sending voicePath to alarmbellPath, using this screen's
     * strDID rather than the did argument.
     */
    @Override
    public void TransferFileProgressCallback(String did,int flag, int is_file_existed, String filename, int progress, int transfered_size) {
        Log.d(TAG,"uid:"+did+" download_or_upload:"+flag+" filename:"+filename+" progress:"+progress+" transferedSize:"+transfered_size);
        if(flag == 0)
        {
            if(progress>=100)
            {
                NativeCaller.IPCNetStopSendFileToDevice(strDID,voicePath,alarmbellPath);
            }
        }
    }

    /**
     * Target of the generated ...WithPermissionCheck call; it only logs, so granting the
     * permission does not start a recording by itself.
     */
    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    public void permissionSucceed() {
        Log.d(TAG,"permissionSucceed");
    }

    /**
     * Goes straight on to the system prompt without showing any explanation first.
     */
    @OnShowRationale(Manifest.permission.RECORD_AUDIO)
    public void permissionShowRationable(PermissionRequest request) {
        Log.d(TAG,"permissionShowRationable");
        request.proceed();
    }

    /**
     * Denial is only logged; the next press of the record button asks again.
     */
    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
    public void permissionDenied() {
        Log.d(TAG,"permissionDenied");
    }

    /**
     * Only logged; after "never ask again" every press of the record button ends up here without a
     * prompt.
     */
    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    public void permissionAskAgain() {
        Log.d(TAG,"permissionAskAgain");
    }
}
