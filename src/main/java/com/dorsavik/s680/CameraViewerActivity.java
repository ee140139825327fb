/*
 * Plays live video from the cameras named in the starting intent and turns the on-screen controls
 * into camera commands for the one selected camera. BridgeService delivers encoded frames, decoded
 * frames and sound through the VideoAudioDataCallback methods, which look up the sender's
 * VideoCell by did and draw into that cell's views. Replies to Cmds requests come back through
 * mServiceStub and are moved onto the UI thread by P2PMsgHandler, which updates the PTZ, preset,
 * night mode, picture and component state of mCurCell. mCurCell is the shared state every control
 * acts on, and selectCell clears everything tied to the previous camera. onCreate builds cells,
 * views, audio and listeners and then selects the first cell; onResume starts decoders and
 * streams, onPause stops them, and onDestroy unregisters what onCreate registered.
 */
package com.dorsavik.s680;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import object.p2pipcam.adapter.MorePtzSettingListAdapter;
import object.p2pipcam.adapter.MsgPupopWindowListAdapter;
import object.p2pipcam.adapter.OptionPupopWindowListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.DevComponentBase;
import object.p2pipcam.bean.DevComponentStateContainer;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.VideoRecordAbstractor;
import object.p2pipcam.customComponent.LuImageSettingView;
import object.p2pipcam.customComponent.LuNightModeView;
import object.p2pipcam.customComponent.LuPTZControlView;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.CamViewCustomVideoRecord;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.CustomAudioRecorder;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.DragImageView;
import object.p2pipcam.utils.DragTextureView;
import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.MultiVideoViewPager;
import object.p2pipcam.utils.RomUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The live view: one camera (playmode 1) or several on pages of four (playmode 4). It asks each
 * camera for its live stream (3006) and shows the frames on LiveStreamVideoView (hardware decoding)
 * or its DragImageView (frames the camera library decoded). The controls act on the selected
 * camera: listen, talk, snapshot and recording to the local album, PTZ and presets, night mode,
 * picture settings, stream quality and the camera's components (lights, sensors, card). Leaving hands the last picture to the device list (result
 * 2 with "did", the picture in BridgeService's ReturnBackShotcut).
 */
@RuntimePermissions
public class CameraViewerActivity extends Activity implements View.OnClickListener, VideoAudioDataCallback,
        VideoRecordAbstractor, CustomAudioRecorder.AudioRecordResult, DragTextureView.OnPtzOrientationListener,
        LuPTZControlView.LuPTZControlViewCallback, LuNightModeView.LuNightModeViewCallback,
        LuImageSettingView.LuImageSettingViewCallback {
    private final String TAG = "CameraViewerActivity";
    /**
     * The "playmode" extra is compared only with this value; any other value is treated as the
     * multi view of pages of four.
     */
    private static final int PLAYMODE_SINGLE = 1;
    /**
     * Stream type sent to the Cmds stream and key frame calls; a key frame request in multi view
     * always uses STREAM_SUB.
     */
    private static final int STREAM_MAIN = 0;
    private static final int STREAM_SUB = 1;
    /** Written into every audio chunk header queued in AudioBuffer, with the chunk's length. */
    private static final int AUDIO_BUFFER_START_CODE = 0xff00ff;
    /**
     * PTZ motor commands (IPCPtzCmd_st.MotoCmd): a direction starts with its LuPTZControlView tag
     * (up 0, down 2, left 4, right 6) and stops with the tag + 1; the cruises start with these.
     */
    private static final int PTZ_CRUISE_VERTICAL = 26;
    private static final int PTZ_CRUISE_HORIZONTAL = 28;
    /** PtzOperateBit.info Type that moves the camera to the preset. */
    private static final int PRESET_OPERATE_CALL = 0;
    /**
     * Used by addPreset when the PTZ settings have not arrived or their Speed is 0 or less.
     */
    private static final int DEFAULT_PRESET_SPEED = 5;
    /** What the picture settings go back to (the seek bars run 0..100). */
    private static final int DEFAULT_IMAGE_VALUE = 50;
    /**
     * Each zoom tick passes 1.1 when zooming in and 1 / 1.1 (about 0.909) when zooming out to the
     * visible view's setScale.
     */
    private static final float DIGITAL_ZOOM_STEP = 1.1f;

    /**
     * Read once when the activity object is built; camera lookups, the reply stub, the stream
     * receiver and the returned snapshot all go through this instance.
     */
    private BridgeService mBridgeService = BridgeService.mSelf;
    private int mPlayMode = PLAYMODE_SINGLE;
    /**
     * Read only by startLive, which connects a camera that is not online yet instead of just
     * returning.
     */
    private boolean isAlarmPush = false;
    /**
     * Settled in onCreate before findView, because initVideoCell reads it for every cell; true
     * means frames are drawn from callBackH264Data, false from setVideoData.
     */
    private boolean mHWDecode = true;
    /**
     * True from onResume to onPause; restarts triggered by the status receiver or a stream change
     * happen only while it is set, since onResume starts every stream anyway.
     */
    private boolean mResumed = false;
    /**
     * Only single view uses it when asking for video; findView sets the quality label from it.
     */
    private int mStreamType = STREAM_MAIN;

    /** One camera on the screen and the views that show it. */
    private static final class VideoCell {
        /**
         * Key that findCell matches against the did of every incoming frame; findCell returns the
         * first cell with it.
         */
        String did;
        String name;
        /**
         * Video input index, sent with every stream, key frame and flip request for this camera.
         */
        int vi;
        /**
         * Multi view colors its background to mark selection and the recording popup is anchored
         * on it.
         */
        View root;
        LiveStreamVideoView video;
        DragImageView soft;
        /**
         * Set by frameArrived on the camera library's thread and cleared by stopLive or when the
         * camera goes offline; the connect prompt and exit depend on it.
         */
        volatile boolean gotFrame;
        /**
         * Last frame size from callBackH264Data, read by exit when handing back an encoded key
         * frame.
         */
        volatile int width;
        volatile int height;
    }

    /**
     * Filled once by getDataFromOther in intent order and not changed afterwards; it holds at most
     * one cell in single view.
     */
    private final ArrayList<VideoCell> mCells = new ArrayList<VideoCell>();
    /**
     * Volatile because frame, audio and talk callbacks read it on other threads while selectCell
     * writes it on the UI thread; null only before onCreate's first selectCell.
     */
    private volatile VideoCell mCurCell;

    private TextView camera_name_tv;
    private TextView stream_quality_tv;
    private View layoutConnPrompt;
    private MultiVideoViewPager multi_video_pager;
    private ImageView snapshot_btn, record_btn, listen_btn, talk_btn;
    private ImageView land_snap_btn, land_record_btn, land_listen_btn, land_talk_btn, land_night_btn;
    private View ptz_tab_btn, night_tab_btn, image_tab_btn, device_tab_btn;
    private View dev_component_scroll;
    private LinearLayout dev_component_list;
    /** The components of the selected camera shown in dev_component_list. */
    private DevComponentStateContainer mDevComponents;
    /**
     * Number of components drawn last time; -1 means none drawn yet, and the 1548 reply redraws
     * only when the container's count differs.
     */
    private int mShownComponents = -1;
    private LuPTZControlView ptz_control_view, land_ptz_control_view, land_ptz_zoom_view;
    private LuNightModeView night_mode_view, land_night_mode_view;
    private LuImageSettingView image_setting_view;
    /**
     * Kept by checkScreenOrigination; fullscreenBtnAction reads it to request the other
     * orientation.
     */
    private boolean isPortriat = true;

    /**
     * setAudioData adds chunks to it and the AudioPlayer built on it in onCreate plays them; both
     * listening switches and onDestroy clear it.
     */
    private CustomBuffer AudioBuffer = null;
    private AudioPlayer audioPlayer = null;
    private CustomAudioRecorder customAudioRecorder = null;
    /**
     * These three flags are volatile because the frame, audio and microphone callbacks read them
     * off the UI thread.
     */
    private volatile boolean isListening = false;
    private volatile boolean isTalking = false;
    private volatile boolean isRecording = false;
    /**
     * callBackH264Data feeds frames to whatever recorder was handed in through setVideoRecord,
     * while goTakeVideo starts and stops myvideoRecorder.
     */
    public volatile CamViewCustomVideoRecord videoRecorder;
    private CamViewCustomVideoRecord myvideoRecorder;
    /**
     * Time of the last recorded frame in milliseconds; goTakeVideo sets it at start so the first
     * frame's gap counts from the start.
     */
    private long videotime = 0;
    /**
     * Created on the first snapshot and closed in onDestroy.
     */
    private DatabaseUtil dbUtil = null;

    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /** The camera's PTZ settings (1409); each move sends them back with its motor command. */
    private JSONStructProtocal.IPCPtzCmd_st mPtzCmd = null;
    /**
     * Emptied on selection and refilled from the 1477 reply; addPreset picks the next preset
     * number from it and showPresetWindow lists it.
     */
    private JSONStructProtocal.IPCNETPrePointList_st mPresetList = mJSONStructProtocal.new IPCNETPrePointList_st();
    /**
     * Null until the 1497 reply arrives for the selected camera; the picture setters send nothing
     * while it is null.
     */
    private JSONStructProtocal.IPCNetCamColorCfg_st mColorCfg = null;
    /**
     * Mirror and flip are only toggled locally, starting from false on every selection, and each
     * change sends both values together.
     */
    private boolean mMirror = false;
    private boolean mFlip = false;
    /**
     * The mode asked for last; the 1499 reply shows it on the views only when the camera accepts
     * it, so the views do not change on failure.
     */
    private int mPendingNightMode = LuNightModeView.LuNightMode_unknown;
    /**
     * Direction and on/off of the held zoom button, read on each DIGITAL_ZOOM_TICK.
     */
    private boolean mZoomIn;
    private boolean mZooming = false;

    /**
     * Registered with BridgeService in onCreate and passed to every Cmds call so that replies for
     * these cameras arrive here; onDestroy unbinds it.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msgId, String json) {
            Log.d(TAG, "msg:" + msgId + " " + did);
            // Replies come on the camera library's thread; they are handled on the UI thread.
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgId;
            Bundle bd = new Bundle();
            bd.putString("did", did);
            bd.putString("json", json);
            msg.setData(bd);
            P2PMsgHandler.sendMessage(msg);
        }
    };

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it runs
     * on the main thread's looper and may touch views.
     */
    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Read once so that a selection change cannot mix two cameras within one reply.
            VideoCell cell = mCurCell;
            String did = msg.getData().getString("did");
            JSONObject json = null;
            try {
                json = new JSONObject(msg.getData().getString("json"));
            } catch (JSONException e) {
                Log.e(TAG, "reply " + msg.what + " is not JSON");
            }
            // Only replies of the selected camera change what the controls show.
            if (json == null || cell == null || !cell.did.equals(did)) {
                return;
            }
            switch (msg.what) {
                case 1409: // PTZ settings
                    parsePtzCmd(json);
                    break;
                case 1477: // presets
                    mPresetList.parseJSON(json);
                    break;
                case 1479: // a preset saved: the list is read again
                    if (checkRet(json)) {
                        Cmds.getPresetConfig(mServiceStub, did);
                    }
                    break;
                case 1501: // night mode
                    setNightModeViews(json.optInt("Mode", LuNightModeView.LuNightMode_unknown));
                    break;
                // Reply to the set sent by willSetNightMode.
                case 1499:
                    if (checkRet(json)) {
                        setNightModeViews(mPendingNightMode);
                    }
                    break;
                case 1497: // picture settings
                    JSONStructProtocal.IPCNetCamColorCfg_st cfg = mJSONStructProtocal.new IPCNetCamColorCfg_st();
                    // Missing keys fall back to the middle value, so a partial reply still yields
                    // four values that sendImageParam can send back.
                    cfg.Saturtion = json.optInt("Saturtion", DEFAULT_IMAGE_VALUE);
                    cfg.Brightness = json.optInt("Brightness", DEFAULT_IMAGE_VALUE);
                    cfg.Contrast = json.optInt("Contrast", DEFAULT_IMAGE_VALUE);
                    cfg.Acutance = json.optInt("Acutance", DEFAULT_IMAGE_VALUE);
                    mColorCfg = cfg;
                    showImageParam();
                    break;
                case 1548: // components: the list of kinds, or the states of some
                    // The raw reply string is handed over; the container itself decides whether it
                    // holds the list of kinds or states.
                    mDevComponents.addOrUpdateDevComponentState(did, msg.getData().getString("json"));
                    // A reply that leaves the count unchanged does not rebuild the rows.
                    if (mDevComponents.mDevComponentList.size() != mShownComponents) {
                        showDevComponents();
                    }
                    break;
                // These replies only get their "ret" checked, which shows the failure toast when
                // it is not 0.
                case 1495:
                case 1407:
                case 1417:
                case 1481:
                    checkRet(json);
                    break;
            }
        }
    };

    /** False, with a toast, when a set reply says the camera did not take it. */
    private boolean checkRet(JSONObject json) {
        // A reply without "ret" counts as 0, that is as accepted.
        if (json.optInt("ret", 0) != 0) {
            Toast.makeText(this, R.string.live_set_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Message ids of mHandler, which runs on the UI thread.
     */
    private final int VIDEO_FIRST_FRAME = 1;
    private final int OPERATE_VIDEO_RECORD_TICK = 3;
    private final int DIGITAL_ZOOM_TICK = 4;
    /**
     * The one-second counter behind the recording time; goTakeVideo resets it on start and clears
     * the flag on stop.
     */
    private boolean mIsRecordingTick = false;
    private int mRecordingTick = 0;
    private TextView record_time_tv;
    /**
     * The blinking recording sign; goTakeVideo creates it on start and dismisses it on stop.
     */
    private PopupWindow imagePopupWindow = null;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == VIDEO_FIRST_FRAME) {
                // A first frame from a camera that is no longer selected leaves the prompt of the
                // selected one as it is.
                if (msg.obj == mCurCell) {
                    layoutConnPrompt.setVisibility(View.GONE);
                }
            } else if (msg.what == OPERATE_VIDEO_RECORD_TICK) {
                if (mIsRecordingTick) {
                    mRecordingTick++;
                    // Example: 3725 ticks give 3725 / 3600 = 1, 3725 / 60 % 60 = 2 and 3725 % 60 =
                    // 5, shown as 01:02:05.
                    record_time_tv.setText(String.format("%02d:%02d:%02d", mRecordingTick / 3600, mRecordingTick / 60 % 60, mRecordingTick % 60));
                    // Re-posts itself each second only while mIsRecordingTick stays set; stopping
                    // clears the flag and removes the pending tick.
                    mHandler.sendEmptyMessageDelayed(OPERATE_VIDEO_RECORD_TICK, 1000);
                }
            } else if (msg.what == DIGITAL_ZOOM_TICK) {
                if (mZooming) {
                    digitalZoom(mZoomIn ? DIGITAL_ZOOM_STEP : 1 / DIGITAL_ZOOM_STEP);
                    // The loop stops once setZooming clears mZooming or removes this message.
                    mHandler.sendEmptyMessageDelayed(DIGITAL_ZOOM_TICK, 100);
                }
            }
        }
    };

    /** Cameras going on or off line: a camera back online gets its stream again. */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for cameras not on this screen find no cell and are ignored.
            VideoCell cell = findCell(intent.getStringExtra("devid"));
            if (cell == null) {
                return;
            }
            // State 2 is the same value isOnline checks on the CameraParamsBean.
            if (LuDeviceStateCenter.getInstance().stateForDevID(cell.did) == 2) {
                // Streams are restarted only on a change and while resumed; a paused screen gets
                // them from onResume.
                if (intent.getBooleanExtra("changed", false) && mResumed) {
                    startLive(cell);
                    if (cell == mCurCell) {
                        requestSettings(cell);
                    }
                }
            } else {
                // Clearing it makes the next frame count as a first frame again, so the prompt
                // hides once video returns.
                cell.gotFrame = false;
                if (cell == mCurCell) {
                    layoutConnPrompt.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDataFromOther();
        // Nothing can be shown; onDestroy checks the same condition to skip unregistering what was
        // never registered.
        if (mCells.isEmpty()) {
            Log.e(TAG, "no camera to show");
            finish();
            return;
        }
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.camera_viewer);
        // EMUI on Android "10" decodes in software, as the playback screen does.
        if (RomUtil.isEmui() && Build.VERSION.RELEASE.contentEquals("10")) {
            mHWDecode = false;
        } else {
            // Otherwise the decode mode is whatever BridgeService holds.
            mHWDecode = mBridgeService.getDecodeMode();
        }
        Log.d(TAG, "decode mode hw:" + mHWDecode);
        // findView needs mHWDecode and mCells, and setListener needs the views that findView
        // looked up.
        findView();
        setListener();
        // Created before the stream is asked for, so that nothing the camera sends is lost.
        AudioBuffer = new CustomBuffer();
        audioPlayer = new AudioPlayer(AudioBuffer);
        customAudioRecorder = new CustomAudioRecorder(this);
        // Registered before selectCell, whose requestSettings sends the first requests with this
        // stub.
        mBridgeService.setServiceStub(mServiceStub);
        registerReceiver(mStatusReceiver, new IntentFilter("camera_status_change"));
        // The first camera starts out selected; its settings are asked for now, its video in
        // onResume.
        selectCell(mCells.get(0));
        // The first layout matches the orientation the activity starts in.
        checkScreenOrigination(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * The cameras to show: "didlist" with "vilist" (video inputs, 0 when not sent) and, in multi
     * view, "namelist". A camera the app no longer lists is left out.
     */
    private void getDataFromOther() {
        Intent intent = getIntent();
        mPlayMode = intent.getIntExtra("playmode", PLAYMODE_SINGLE);
        isAlarmPush = intent.getBooleanExtra("isAlarmPush", false);
        ArrayList<String> didlist = intent.getStringArrayListExtra("didlist");
        ArrayList<Integer> vilist = intent.getIntegerArrayListExtra("vilist");
        ArrayList<String> namelist = intent.getStringArrayListExtra("namelist");
        if (didlist == null) {
            return;
        }
        for (int i = 0; i < didlist.size(); i++) {
            // A did that BridgeService does not know is skipped, but i keeps advancing, so vilist
            // and namelist stay aligned with didlist by index.
            CameraParamsBean cpb = mBridgeService.getCamera(didlist.get(i));
            if (cpb == null) {
                continue;
            }
            VideoCell cell = new VideoCell();
            cell.did = cpb.getDid();
            // Example: with three dids and vilist [1], the second and third cameras get video
            // input 0.
            cell.vi = vilist != null && i < vilist.size() ? vilist.get(i) : 0;
            cell.name = namelist != null && i < namelist.size() ? namelist.get(i) : cpb.getName();
            mCells.add(cell);
            // Single view keeps only the first known camera.
            if (mPlayMode == PLAYMODE_SINGLE) {
                break;
            }
        }
    }

    /**
     * Linear search; null for a did not on this screen, which makes the frame and audio callbacks
     * drop that data.
     */
    private VideoCell findCell(String did) {
        for (VideoCell cell : mCells) {
            if (cell.did.equals(did)) {
                return cell;
            }
        }
        return null;
    }

    private void findView() {
        camera_name_tv = (TextView) findViewById(R.id.camera_name_tv);
        stream_quality_tv = (TextView) findViewById(R.id.stream_quality_tv);
        layoutConnPrompt = findViewById(R.id.layout_connect_prompt);
        multi_video_pager = (MultiVideoViewPager) findViewById(R.id.multi_video_pager);
        snapshot_btn = (ImageView) findViewById(R.id.snapshot_btn);
        record_btn = (ImageView) findViewById(R.id.record_btn);
        listen_btn = (ImageView) findViewById(R.id.listen_btn);
        talk_btn = (ImageView) findViewById(R.id.talk_btn);
        land_snap_btn = (ImageView) findViewById(R.id.land_snap_btn);
        land_record_btn = (ImageView) findViewById(R.id.land_record_btn);
        land_listen_btn = (ImageView) findViewById(R.id.land_listen_btn);
        land_talk_btn = (ImageView) findViewById(R.id.land_talk_btn);
        land_night_btn = (ImageView) findViewById(R.id.land_night_btn);
        ptz_tab_btn = findViewById(R.id.ptz_tab_btn);
        night_tab_btn = findViewById(R.id.night_tab_btn);
        image_tab_btn = findViewById(R.id.image_tab_btn);
        device_tab_btn = findViewById(R.id.device_tab_btn);
        dev_component_scroll = findViewById(R.id.dev_component_scroll);
        dev_component_list = (LinearLayout) findViewById(R.id.dev_component_list);
        ptz_control_view = (LuPTZControlView) findViewById(R.id.ptz_control_view);
        land_ptz_control_view = (LuPTZControlView) findViewById(R.id.land_ptz_control_view);
        land_ptz_zoom_view = (LuPTZControlView) findViewById(R.id.land_ptz_zoom_view);
        night_mode_view = (LuNightModeView) findViewById(R.id.night_mode_view);
        land_night_mode_view = (LuNightModeView) findViewById(R.id.land_night_mode_view);
        image_setting_view = (LuImageSettingView) findViewById(R.id.image_setting_view);
        // The label starts on the stream that mStreamType starts with.
        stream_quality_tv.setText(mStreamType == STREAM_MAIN ? R.string.live_stream_hd : R.string.live_stream_sd);
        // The PTZ panel is the one showing first.
        ptz_tab_btn.setSelected(true);

        if (mPlayMode == PLAYMODE_SINGLE) {
            VideoCell cell = mCells.get(0);
            // Single view reuses the layout's views instead of building them.
            cell.root = findViewById(R.id.single_video_layout);
            cell.video = (LiveStreamVideoView) findViewById(R.id.live_video_view);
            cell.soft = (DragImageView) findViewById(R.id.live_soft_view);
            initVideoCell(cell);
        } else {
            // Multi view hides the single layout and shows the pager built by buildPages.
            findViewById(R.id.single_video_layout).setVisibility(View.GONE);
            multi_video_pager.setVisibility(View.VISIBLE);
            multi_video_pager.setAdapter(new MultiVideoPagerAdapter(buildPages()));
        }
    }

    /** Pages of up to four cameras, two by two, each with its name. */
    private ArrayList<View> buildPages() {
        ArrayList<View> pages = new ArrayList<View>();
        LinearLayout page = null;
        LinearLayout row = null;
        // The loop runs on past the last camera until a page is full. Example: five cameras run i
        // from 0 to 7, camera 4 goes on the second page and slots 5 to 7 become empty frames; at i
        // = 8, 8 % 4 is 0 and 8 is not below 5, so it stops.
        for (int i = 0; i < mCells.size() || (i % 4 != 0); i++) {
            if (i % 4 == 0) {
                page = new LinearLayout(this);
                page.setOrientation(LinearLayout.VERTICAL);
                pages.add(page);
            }
            if (i % 2 == 0) {
                row = new LinearLayout(this);
                // Height 0 with weight 1 makes the two rows of a page share its height equally.
                page.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            }
            FrameLayout frame = new FrameLayout(this);
            // Width 0 with weight 1 splits each row evenly between its two frames.
            row.addView(frame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // Empty slots keep their frame so the grid stays two by two, but get no cell.
            if (i >= mCells.size()) {
                continue;
            }
            final VideoCell cell = mCells.get(i);
            cell.root = frame;
            // The 2-pixel padding lets the frame's background show around the picture as the
            // selection border.
            frame.setPadding(2, 2, 2, 2);
            cell.video = new LiveStreamVideoView(this);
            cell.soft = new DragImageView(this);
            frame.addView(cell.video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The soft view sits above the video view; initVideoCell hides whichever one the
            // decode mode does not use.
            frame.addView(cell.soft, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView name = new TextView(this);
            name.setText(cell.name);
            name.setTextColor(Color.WHITE);
            name.setBackgroundColor(getResources().getColor(R.color.general_land_tool_bg));
            frame.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            initVideoCell(cell);
            View.OnClickListener select = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCell(cell);
                }
            };
            // Both views take the tap, since only one of them is visible.
            cell.video.setOnClickListener(select);
            cell.soft.setOnClickListener(select);
        }
        return pages;
    }

    /**
     * The pages are built once and all kept; instantiateItem adds the stored view, destroyItem
     * removes it, and identity decides which page a view belongs to.
     */
    private static class MultiVideoPagerAdapter extends PagerAdapter {
        private final ArrayList<View> mPages;

        MultiVideoPagerAdapter(ArrayList<View> pages) {
            mPages = pages;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mPages.get(position));
            return mPages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Sets a camera's views up for the decode mode, as the playback screen does: hardware
     * decoding draws on the LiveStreamVideoView, otherwise its DragImageView shows the frames the
     * camera library decoded (NativeCaller.SetSoftDecode).
     */
    private void initVideoCell(VideoCell cell) {
        // The library is told the decode mode for this did before the views are set up.
        NativeCaller.SetSoftDecode(cell.did, mHWDecode ? 0 : 1);
        cell.video.setUUID(cell.did);
        cell.video.mViIndex = cell.vi;
        cell.video.setDecodeMode(mHWDecode);
        // Shown until the first frame arrives.
        Bitmap placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.new_header_icon);
        if (mHWDecode) {
            cell.video.setVisibility(View.VISIBLE);
            cell.video.drawBitmap(placeholder);
            cell.soft.setVisibility(View.GONE);
        } else {
            cell.video.setVisibility(View.GONE);
            cell.soft.setImage(placeholder);
            cell.soft.setVisibility(View.VISIBLE);
            cell.soft.setActivity(this);
            cell.soft.setViewTreeObserver();
        }
        // setVideoData and getBitmapFromKeyFrame are called on cell.video in both modes, so it is
        // given the soft view as well.
        cell.video.mVideoViewSoft = cell.soft;
        cell.video.setActivity(this);
        cell.video.setViewTreeObserver();
        // In multi view a tap selects the camera, so only single view turns it by dragging.
        if (mPlayMode == PLAYMODE_SINGLE) {
            // dragging across the picture turns the camera
            cell.video.setOnPtzOrientationListener(this);
            cell.soft.setOnPtzOrientationListener(this);
        }
    }

    private void setListener() {
        findViewById(R.id.back).setOnClickListener(this);
        stream_quality_tv.setOnClickListener(this);
        findViewById(R.id.more_ptz_btn).setOnClickListener(this);
        for (View v : new View[] {snapshot_btn, record_btn, listen_btn, talk_btn, land_snap_btn, land_record_btn,
                land_listen_btn, land_talk_btn, land_night_btn, ptz_tab_btn, night_tab_btn, image_tab_btn, device_tab_btn}) {
            v.setOnClickListener(this);
        }
        ptz_control_view.setCallback(this);
        land_ptz_control_view.setCallback(this);
        land_ptz_zoom_view.setCallback(this);
        night_mode_view.setCallback(this);
        land_night_mode_view.setCallback(this);
        image_setting_view.setCallback(this);
    }

    /** The camera the controls act on; in multi view a tap on a picture selects it. */
    private void selectCell(VideoCell cell) {
        VideoCell old = mCurCell;
        // Tapping the already selected picture keeps its state and sends no requests.
        if (old == cell) {
            return;
        }
        if (old != null) {
            // Recording, talk and listening act on mCurCell, so they are ended here while mCurCell
            // still points at the old camera.
            if (isRecording) {
                goTakeVideo();
            }
            if (isTalking) {
                stopTalk();
            }
            if (isListening) {
                setListening(false);
            }
            if (mPlayMode != PLAYMODE_SINGLE) {
                old.root.setBackgroundColor(Color.BLACK);
            }
        }
        mCurCell = cell;
        if (mPlayMode != PLAYMODE_SINGLE) {
            cell.root.setBackgroundColor(getResources().getColor(R.color.theamcolor));
        }
        camera_name_tv.setText(cell.name);
        layoutConnPrompt.setVisibility(cell.gotFrame ? View.GONE : View.VISIBLE);
        // State of the old camera is dropped, so controls send nothing from it before the new
        // camera's replies arrive.
        mPtzCmd = null;
        mColorCfg = null;
        mMirror = false;
        mFlip = false;
        mPresetList.PrePoint.clear();
        setNightModeViews(LuNightModeView.LuNightMode_unknown);
        // Every cell was built from a non-null getCamera in getDataFromOther, so the lookup is
        // expected to succeed.
        mDevComponents = mBridgeService.getCamera(cell.did).mDevComponentStateContainer;
        mDevComponents.setContext(this);
        showDevComponents();
        requestSettings(cell);
    }

    /**
     * Asks the camera for what the controls show: PTZ settings, presets, night mode, picture and
     * its components.
     */
    private void requestSettings(VideoCell cell) {
        // An offline camera is asked for nothing; the status receiver calls this again for the
        // selected camera once it comes back online.
        if (!isOnline(cell)) {
            return;
        }
        Cmds.getDevPtz(mServiceStub, cell.did);
        Cmds.getPresetConfig(mServiceStub, cell.did);
        Cmds.IPCNetGetNightModeInfo(mServiceStub, cell.did);
        Cmds.IPCNetGetCamPictCfg(mServiceStub, cell.did, "null");
        // The components reply (1548) fills mDevComponents.
        Cmds.sendListAllCmd(mServiceStub, cell.did);
    }

    private boolean isOnline(VideoCell cell) {
        // Status 2 is taken as online, the same value the status receiver checks.
        CameraParamsBean cpb = mBridgeService.getCamera(cell.did);
        return cpb != null && cpb.getStatus() == 2;
    }

    /**
     * Asks the camera for its video: the chosen stream in single view, the sub stream in multi
     * view. A camera a push opened before it was connected is connected now; its stream is asked
     * for when it comes online.
     */
    private void startLive(VideoCell cell) {
        if (!isOnline(cell)) {
            if (isAlarmPush) {
                // Only connected; the status receiver starts the stream once the camera reports
                // online.
                mBridgeService.ConnectTo(cell.did);
            }
            return;
        }
        if (mPlayMode == PLAYMODE_SINGLE) {
            // The fourth argument starts (true) or stops (false) the stream; as in setListening,
            // the last argument is true for video and false for the sound.
            Cmds.requestVideoStreamDirectly(mServiceStub, cell.did, cell.vi, true, mStreamType, true);
        } else {
            // stopLive makes the same call with 1 instead of 0.
            Cmds.IPCNetChangeVideoStream(mServiceStub, cell.did, cell.vi, 0);
        }
        // A restart of the selected camera asks for its sound again while listening.
        if (isListening && cell == mCurCell) {
            Cmds.requestVideoStreamDirectly(mServiceStub, cell.did, cell.vi, true, mStreamType, false);
        }
    }

    private void stopLive(VideoCell cell) {
        if (mPlayMode == PLAYMODE_SINGLE) {
            Cmds.requestVideoStreamDirectly(mServiceStub, cell.did, cell.vi, false, mStreamType, true);
        } else {
            Cmds.IPCNetChangeVideoStream(mServiceStub, cell.did, cell.vi, 1);
        }
        if (isListening && cell == mCurCell) {
            Cmds.requestVideoStreamDirectly(mServiceStub, cell.did, cell.vi, false, mStreamType, false);
        }
        // The next frame after a restart counts as a first frame again.
        cell.gotFrame = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                exit();
                break;
            case R.id.snapshot_btn:
            case R.id.land_snap_btn:
                takePicture();
                break;
            case R.id.record_btn:
            case R.id.land_record_btn:
                goTakeVideo();
                break;
            case R.id.listen_btn:
            case R.id.land_listen_btn:
                setListening(!isListening);
                break;
            case R.id.talk_btn:
            case R.id.land_talk_btn:
                // Talk needs the microphone; the generated dispatcher asks for the permission and
                // calls permissionSucceed once granted.
                if (isTalking) {
                    stopTalk();
                } else if (LuUtil.lacksPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    CameraViewerActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
                } else {
                    permissionSucceed();
                }
                break;
            case R.id.ptz_tab_btn:
            case R.id.night_tab_btn:
            case R.id.image_tab_btn:
            case R.id.device_tab_btn:
                showPanel(v);
                break;
            case R.id.land_night_btn:
                // The landscape night panel toggles, and its button shows whether it is open.
                boolean show = land_night_mode_view.getVisibility() != View.VISIBLE;
                land_night_mode_view.setVisibility(show ? View.VISIBLE : View.GONE);
                land_night_btn.setSelected(show);
                break;
            case R.id.stream_quality_tv:
                showStreamQualityWindow();
                break;
            case R.id.more_ptz_btn:
                showMorePtzWindow(v);
                break;
            default:
                break;
        }
    }

    /**
     * Exactly one tab is selected and only its panel is visible.
     */
    private void showPanel(View tab) {
        ptz_tab_btn.setSelected(tab == ptz_tab_btn);
        night_tab_btn.setSelected(tab == night_tab_btn);
        image_tab_btn.setSelected(tab == image_tab_btn);
        ptz_control_view.setVisibility(tab == ptz_tab_btn ? View.VISIBLE : View.GONE);
        night_mode_view.setVisibility(tab == night_tab_btn ? View.VISIBLE : View.GONE);
        image_setting_view.setVisibility(tab == image_tab_btn ? View.VISIBLE : View.GONE);
        device_tab_btn.setSelected(tab == device_tab_btn);
        dev_component_scroll.setVisibility(tab == device_tab_btn ? View.VISIBLE : View.GONE);
    }

    /**
     * The selected camera's components, each as it shows itself; a light or indicator gets a
     * button that switches it, a MUX one that steps its channel.
     */
    private void showDevComponents() {
        // Rows are rebuilt from scratch each time.
        dev_component_list.removeAllViews();
        ArrayList<DevComponentBase> list;
        // The list is copied while holding its lock, so the rows are built without holding it and
        // without seeing it change midway.
        synchronized (mDevComponents.mDevComponentList) {
            list = new ArrayList<DevComponentBase>(mDevComponents.mDevComponentList);
        }
        // Recorded so the 1548 reply can tell whether the count changed.
        mShownComponents = list.size();
        for (final DevComponentBase dc : list) {
            // The component's own view, replaced below for lights and MUX components by a row with
            // a label and a button.
            View v = dc.initUI(this);
            if (dc instanceof DevComponentStateContainer.LightInfo) {
                final DevComponentStateContainer.LightInfo light = (DevComponentStateContainer.LightInfo) dc;
                LinearLayout row = new LinearLayout(this);
                light.tv = new TextView(this);
                light.tv.setTextColor(Color.WHITE);
                row.addView(light.tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Button btn = new Button(this);
                light.setLightbtn(btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The container's IndicaEnable is handed to the light's operate.
                        light.operate(mDevComponents.IndicaEnable);
                    }
                });
                row.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                v = row;
            } else if (dc instanceof DevComponentStateContainer.MUXInfo) {
                final DevComponentStateContainer.MUXInfo mux = (DevComponentStateContainer.MUXInfo) dc;
                LinearLayout row = new LinearLayout(this);
                TextView tv = new TextView(this);
                tv.setTextColor(Color.WHITE);
                row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Button btn = new Button(this);
                btn.setText(mux.name);
                mux.setCtrlUI(btn, tv);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A MUX without states does nothing, which keeps the modulo away from
                        // zero. Example: with state_num 3 and index 2 the next channel is (2 + 1)
                        // % 3 = 0.
                        if (mux.state_num > 0) {
                            mux.operate((mux.index + 1) % mux.state_num);
                        }
                    }
                });
                row.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                v = row;
            }
            // A component whose initUI gives null and that is no light or MUX gets no row.
            if (v != null) {
                dev_component_list.addView(v);
            }
        }
        // Lets the container fill the new rows with the states it holds.
        mDevComponents.updateUI();
    }

    // =============================== video ===============================

    /**
     * A frame as the camera encoded it. Hardware decoding shows it; it is also what a recording
     * keeps.
     */
    @Override
    public void callBackH264Data(String did, byte[] h264Buffer, int type, int len, int width, int height, long timestamp) {
        // Runs on the camera library's thread; frames of cameras not on screen are dropped.
        VideoCell cell = findCell(did);
        if (cell == null) {
            return;
        }
        // Kept for exit, which returns the encoded key frame together with its size.
        cell.width = width;
        cell.height = height;
        // With software decoding the encoded frame is not drawn here; setVideoData draws the
        // decoded frame instead.
        if (mHWDecode) {
            frameArrived(cell);
            cell.video.setVideoData(did, h264Buffer, 1, len, width, height, type);
        }
        // Read once, since setVideoRecord may replace the field on another thread.
        CamViewCustomVideoRecord recorder = videoRecorder;
        if (isRecording && cell == mCurCell && recorder != null) {
            long now = System.currentTimeMillis();
            // milliseconds since the frame before, or since the recording started
            int lenInMs = (int) (now - videotime);
            videotime = now;
            recorder.VideoRecordData(type, h264Buffer, len, 0, lenInMs);
        }
    }

    /** A frame the camera library decoded (RGB565), shown when decoding in software. */
    @Override
    public void setVideoData(String did, byte[] videobuffer, int what, int len, int width, int height, int type, long timestamp) {
        VideoCell cell = findCell(did);
        // Decoded frames are ignored when the hardware path draws.
        if (cell == null || mHWDecode) {
            return;
        }
        frameArrived(cell);
        cell.video.setVideoData(did, videobuffer, 1, len, width, height, type);
    }

    private void frameArrived(VideoCell cell) {
        // Only the first frame after gotFrame was cleared posts a message, so the UI thread is not
        // flooded.
        if (!cell.gotFrame) {
            cell.gotFrame = true;
            mHandler.obtainMessage(VIDEO_FIRST_FRAME, cell).sendToTarget();
        }
    }

    @Override
    public void setVideoRecord(Object videoRecord) {
        // The recorder whose frames callBackH264Data writes; it may be handed in on any thread,
        // hence the volatile field.
        videoRecorder = (CamViewCustomVideoRecord) videoRecord;
    }

    /** Digital zoom of the picture (the camera is not asked to move). */
    private void digitalZoom(float scale) {
        VideoCell cell = mCurCell;
        // Scales whichever view the decode mode shows.
        if (mHWDecode) {
            cell.video.setScale(scale, false);
        } else {
            cell.soft.setScale(scale);
        }
    }

    // =============================== snapshot and recording ===============================

    private void takePicture() {
        // Null while no key frame has been kept, for example before the first frame.
        Bitmap bmp = mCurCell.video.getBitmapFromKeyFrame(mHWDecode);
        if (bmp == null) {
            Toast.makeText(this, R.string.ptz_takepic_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        savePicToSDcard(bmp);
    }

    private String getStrDate() {
        // Resolution of one second, so pictures of the same second share the stamp and
        // savePicToSDcard numbers them.
        return new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date());
    }

    /**
     * Saves the picture for the local album: "<stamp>_<n><did>.jpg" under S680/takepic, n counting
     * this camera's pictures of that second, and its database row.
     */
    private synchronized void savePicToSDcard(Bitmap mBitmap) {
        String strDID = mCurCell.did;
        String strDate = getStrDate();
        if (null == dbUtil) {
            dbUtil = new DatabaseUtil(this);
        }
        dbUtil.open();
        // Example: two pictures of this camera already stored with the same stamp give seri 3.
        Cursor c = dbUtil.queryVideoOrPictureByDate(strDID, strDate, "picture");
        int seri = c.getCount() + 1;
        c.close();
        FileOutputStream fos = null;
        try {
            // App-specific external storage; the folder is created on first use.
            File path = getExternalFilesDir("/S680/takepic");
            if (!path.exists()) {
                path.mkdirs();
            }
            File file = new File(path, strDate + "_" + seri + strDID + ".jpg");
            fos = new FileOutputStream(file);
            // When compression fails nothing is listed, broadcast or toasted, and the empty file
            // stays.
            if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.flush();
                // The database row is what the album lists; the broadcast tells it that this
                // camera's media changed.
                mBridgeService.createVideoOrPic(strDID, "picture", file.getAbsolutePath(), strDate);
                Intent createPicIntent = new Intent("camera_media_change");
                createPicIntent.putExtra("cameraid", strDID);
                sendBroadcast(createPicIntent);
                Toast.makeText(this, R.string.ptz_takepic_ok, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            Log.e(TAG, "takepicture: " + e);
            Toast.makeText(this, R.string.ptz_takepic_fail, Toast.LENGTH_SHORT).show();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts or ends a recording of the selected camera; CamViewCustomVideoRecord gets its frames
     * (callBackH264Data) and lists the file for the album when it ends.
     */
    private void goTakeVideo() {
        if (isRecording) {
            // The tick stops first so no further second is added after the end.
            mIsRecordingTick = false;
            mHandler.removeMessages(OPERATE_VIDEO_RECORD_TICK);
            isRecording = false;
            // myvideoRecorder is dropped, so the next press starts a new recorder.
            myvideoRecorder.stopRecordVideo(100);
            myvideoRecorder = null;
            if (imagePopupWindow != null && imagePopupWindow.isShowing()) {
                imagePopupWindow.dismiss();
            }
            Toast.makeText(this, R.string.ptz_takevideo_end, Toast.LENGTH_SHORT).show();
        } else {
            // The recording belongs to the selected camera; selectCell and onPause end it before
            // that changes.
            myvideoRecorder = new CamViewCustomVideoRecord(this, mCurCell.did);
            videotime = System.currentTimeMillis();
            isRecording = true;
            myvideoRecorder.startRecordVideo(100);
            // the file starts with a key frame: one is asked for rather than waited for
            Cmds.IPCNetRequestVideoKeyFrame(mServiceStub, mCurCell.did, mCurCell.vi, mPlayMode == PLAYMODE_SINGLE ? mStreamType : STREAM_SUB);
            // the blinking red dot and the time recorded so far
            LinearLayout customWin = (LinearLayout) getLayoutInflater().inflate(R.layout.record_sign_layout, null);
            ImageView image = (ImageView) customWin.findViewById(R.id.record_sign_iv);
            image.setImageResource(R.drawable.red);
            record_time_tv = (TextView) customWin.findViewById(R.id.record_time_tv);
            AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
            animation.setDuration(500);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            image.setAnimation(animation);
            animation.start();
            imagePopupWindow = new PopupWindow(customWin, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int[] loc = new int[2];
            // The sign goes at the top-left corner of the selected picture, in screen coordinates.
            mCurCell.root.getLocationOnScreen(loc);
            imagePopupWindow.showAtLocation(mCurCell.root, Gravity.LEFT | Gravity.TOP, loc[0], loc[1]);
            mIsRecordingTick = true;
            mRecordingTick = 0;
            mHandler.sendEmptyMessageDelayed(OPERATE_VIDEO_RECORD_TICK, 1000);
            Toast.makeText(this, R.string.ptz_takevideo_begin, Toast.LENGTH_SHORT).show();
        }
        record_btn.setSelected(isRecording);
        land_record_btn.setSelected(isRecording);
    }

    // =============================== listen and talk ===============================

    /** Listening asks the selected camera for its sound and plays it. */
    private void setListening(boolean on) {
        VideoCell cell = mCurCell;
        isListening = on;
        if (on) {
            // Leftover chunks are cleared before playing so no old sound is heard.
            AudioBuffer.ClearAll();
            audioPlayer.AudioPlayStart();
        } else {
            audioPlayer.AudioPlayStop();
            AudioBuffer.ClearAll();
        }
        // An offline camera is only switched locally; startLive asks for its sound once it returns
        // while listening is still on.
        if (isOnline(cell)) {
            Cmds.requestVideoStreamDirectly(mServiceStub, cell.did, cell.vi, on, mStreamType, false);
        }
        listen_btn.setSelected(on);
        land_listen_btn.setSelected(on);
    }

    @Override
    public void setAudioData(byte[] pcm, int pcmlen, int mark) {
        // Sound is queued only while listening and the player runs; otherwise it is dropped.
        if (!isListening || !audioPlayer.isAudioPlaying()) {
            return;
        }
        // Each chunk carries its length and the start code in its head and the caller's mark as
        // its type.
        CustomBufferHead bufHead = new CustomBufferHead();
        CustomBufferData bufData = new CustomBufferData();
        bufHead.length = pcmlen;
        bufHead.startcode = AUDIO_BUFFER_START_CODE;
        bufData.head = bufHead;
        bufData.type = mark;
        bufData.data = pcm;
        AudioBuffer.addData(bufData);
    }

    private void startTalk() {
        VideoCell cell = mCurCell;
        // Nothing happens when already talking or when the library returns a negative value for
        // opening talk.
        if (isTalking || NativeCaller.IPCNetStartTalk(cell.did) < 0) {
            return;
        }
        // When the microphone cannot be opened, the talk session just opened is closed again.
        if (!customAudioRecorder.StartRecord()) {
            NativeCaller.IPCNetStopTalk(cell.did);
            Toast.makeText(this, R.string.live_talk_no_permission, Toast.LENGTH_SHORT).show();
            return;
        }
        isTalking = true;
        talk_btn.setSelected(true);
        land_talk_btn.setSelected(true);
    }

    private void stopTalk() {
        if (!isTalking) {
            return;
        }
        // The flag is cleared first so AudioRecordData stops sending before the recorder and
        // session close.
        isTalking = false;
        customAudioRecorder.StopRecord();
        NativeCaller.IPCNetStopTalk(mCurCell.did);
        talk_btn.setSelected(false);
        land_talk_btn.setSelected(false);
    }

    /** The microphone's sound goes to the selected camera's speaker. */
    @Override
    public void AudioRecordData(byte[] data, int len) {
        VideoCell cell = mCurCell;
        // The microphone's data is sent only while talking.
        if (isTalking && cell != null) {
            NativeCaller.IPCNetSendTalkData(cell.did, data, len);
        }
    }

    /**
     * The generated dispatcher calls this once RECORD_AUDIO is granted.
     */
    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    void permissionSucceed() {
        Log.d(TAG, "permissionSucceed");
        startTalk();
    }

    @OnShowRationale(Manifest.permission.RECORD_AUDIO)
    void permissionShowRationable(PermissionRequest request) {
        Log.d(TAG, "permissionShowRationable");
        // The rationale step goes straight on to asking for the permission.
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
    void permissionDenied() {
        Log.d(TAG, "permissionDenied");
        Toast.makeText(this, R.string.live_talk_no_permission, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    void permissionAskAgain() {
        Log.d(TAG, "permissionAskAgain");
        Toast.makeText(this, R.string.live_talk_no_permission, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the generated dispatcher, which calls the granted or denied method.
        CameraViewerActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    // =============================== PTZ and presets ===============================

    private void parsePtzCmd(JSONObject json) {
        JSONObject info = json.optJSONObject("PTZInfo");
        JSONObject base = info == null ? null : info.optJSONObject("PtzBaseMsg");
        // Without PTZInfo and PtzBaseMsg the previous mPtzCmd stays, so while it is null moves
        // keep asking for the settings.
        if (base == null) {
            return;
        }
        JSONStructProtocal.IPCPtzCmd_st cmd = mJSONStructProtocal.new IPCPtzCmd_st();
        // Missing keys read as 0.
        cmd.MotoCmd = info.optInt("MotoCmd");
        cmd.OneStep = info.optInt("OneStep");
        cmd.PtzBaseMsg.PtzEnable = flag(base, "PtzEnable");
        cmd.PtzBaseMsg.BitEnable = flag(base, "BitEnable");
        cmd.PtzBaseMsg.StartCenterEnable = flag(base, "StartCenterEnable");
        cmd.PtzBaseMsg.Speed = base.optInt("Speed");
        cmd.PtzBaseMsg.RunTimes = base.optInt("RunTimes");
        cmd.PtzBaseMsg.LevelMaxTimes = base.optInt("LevelMaxTimes");
        cmd.PtzBaseMsg.LevelMidTimes = base.optInt("LevelMidTimes");
        cmd.PtzBaseMsg.VertMaxTimes = base.optInt("VertMaxTimes");
        cmd.PtzBaseMsg.VertMidTimes = base.optInt("VertMidTimes");
        JSONObject bit = info.optJSONObject("PtzBitMsg");
        // PtzBitMsg may be missing; UseNum then keeps the value the new struct starts with.
        if (bit != null) {
            cmd.PtzBitMsg.UseNum = bit.optInt("UseNum");
        }
        mPtzCmd = cmd;
    }

    /** A flag cameras send as true/false or as 1/0. */
    private static boolean flag(JSONObject o, String key) {
        Object v = o.opt(key);
        // Example: true or 1 gives true; false, 0 or a missing key give false.
        return v instanceof Boolean ? (Boolean) v : o.optInt(key) != 0;
    }

    /** Sends a motor command with the camera's PTZ settings; without them it asks for them first. */
    private void sendPtzCmd(int motoCmd) {
        VideoCell cell = mCurCell;
        // The move itself is not sent; a later press works once the 1409 reply has arrived.
        if (mPtzCmd == null) {
            Cmds.getDevPtz(mServiceStub, cell.did);
            return;
        }
        // The command is written into the shared settings object, so it keeps the last command
        // sent.
        mPtzCmd.MotoCmd = motoCmd;
        Cmds.setDevPtz(mServiceStub, cell.did, mPtzCmd);
    }

    @Override
    public void willStartPTZ(boolean start, int btnTag) {
        // Example: the left tag 4 sends 4 on press and 5 on release.
        sendPtzCmd(start ? btnTag : btnTag + 1);
    }

    @Override
    public void willStartDigitZoomin(boolean start) {
        setZooming(start, true);
    }

    @Override
    public void willStartDigitZoomout(boolean start) {
        setZooming(start, false);
    }

    /** While a zoom button is held the picture grows or shrinks a step every 100 ms. */
    private void setZooming(boolean start, boolean in) {
        mZooming = start;
        mZoomIn = in;
        // Removing pending ticks keeps a single tick loop running; a start posts the first tick at
        // once.
        mHandler.removeMessages(DIGITAL_ZOOM_TICK);
        if (start) {
            mHandler.sendEmptyMessage(DIGITAL_ZOOM_TICK);
        }
    }

    @Override
    public void willStartPTZCruise(boolean vertical) {
        // LuPTZControlView sends false from h_cruise_btn and true from v_cruise_btn.
        sendPtzCmd(vertical ? PTZ_CRUISE_VERTICAL : PTZ_CRUISE_HORIZONTAL);
    }

    /** A drag across the picture turns the camera that way while the finger stays down. */
    @Override
    public void OnPtzOrientation(View view, int orienAction, boolean start) {
        // Maps the drag direction onto the same tags the direction buttons send.
        int tag;
        switch (orienAction) {
            case DragTextureView.PTZ_ORIENT_UP:
                tag = LuPTZControlView.LuBtnDirectTag_up;
                break;
            case DragTextureView.PTZ_ORIENT_DOWN:
                tag = LuPTZControlView.LuBtnDirectTag_down;
                break;
            case DragTextureView.PTZ_ORIENT_LEFT:
                tag = LuPTZControlView.LuBtnDirectTag_left;
                break;
            case DragTextureView.PTZ_ORIENT_RIGHT:
                tag = LuPTZControlView.LuBtnDirectTag_right;
                break;
            default: // touch down or up without a direction
                return;
        }
        willStartPTZ(start, tag);
    }

    /** The preset actions: save the camera's position as a new preset, or go to a saved one. */
    private void showMorePtzWindow(final View anchor) {
        // Items are compared by string resource id when one is picked.
        final ArrayList<Integer> items = new ArrayList<Integer>(Arrays.asList(R.string.live_preset_add, R.string.live_preset_call));
        showListWindow(anchor, new MorePtzSettingListAdapter(this, mCurCell.did, items), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (items.get(position) == R.string.live_preset_add) {
                    addPreset();
                } else {
                    showPresetWindow(anchor);
                }
            }
        });
    }

    /** Saves the current position under the next free preset number, named after it. */
    private void addPreset() {
        // The new number is one above the highest in use. Example: presets 0 and 3 give 4, saved
        // under the name built with 5; an empty list gives 0 and the name with 1.
        int bit = 0;
        for (JSONStructProtocal.IPCNetPrePoint_st p : mPresetList.PrePoint) {
            bit = Math.max(bit, p.BitID + 1);
        }
        int speed = mPtzCmd != null && mPtzCmd.PtzBaseMsg.Speed > 0 ? mPtzCmd.PtzBaseMsg.Speed : DEFAULT_PRESET_SPEED;
        // The 1479 reply then reads the list again.
        Cmds.setPresetConfig(mServiceStub, mCurCell.did, bit, speed, getString(R.string.live_preset_name, bit + 1));
    }

    private void showPresetWindow(View anchor) {
        // An empty list also results when the presets reply has not arrived yet.
        if (mPresetList.PrePoint.isEmpty()) {
            Toast.makeText(this, R.string.live_no_preset, Toast.LENGTH_SHORT).show();
            return;
        }
        // Copied so that a picked position maps to the preset its name came from.
        final ArrayList<JSONStructProtocal.IPCNetPrePoint_st> presets = new ArrayList<JSONStructProtocal.IPCNetPrePoint_st>(mPresetList.PrePoint);
        ArrayList<String> names = new ArrayList<String>();
        for (JSONStructProtocal.IPCNetPrePoint_st p : presets) {
            names.add(p.Desc);
        }
        showListWindow(anchor, new MsgPupopWindowListAdapter(this, names), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The preset is sent to the camera selected at the time of the click.
                Cmds.setOperatePreset(mServiceStub, mCurCell.did, presets.get(position).BitID, PRESET_OPERATE_CALL);
            }
        });
    }

    /** A list in a popup under the anchor; a choice closes it. */
    private void showListWindow(View anchor, BaseAdapter adapter, final AdapterView.OnItemClickListener listener) {
        ListView list = new ListView(this);
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(adapter);
        // Half the screen wide; the true argument makes it focusable so a touch outside closes it.
        final PopupWindow window = new PopupWindow(list, getResources().getDisplayMetrics().widthPixels / 2,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before the caller's listener runs.
                window.dismiss();
                listener.onItemClick(parent, view, position, id);
            }
        });
        window.setOutsideTouchable(true);
        window.showAsDropDown(anchor);
    }

    // =============================== night mode, picture, stream ===============================

    @Override
    public void willSetNightMode(int nightmode) {
        mPendingNightMode = nightmode;
        // The views change only when the 1499 reply accepts it.
        Cmds.IPCNetSetNightModeInfo(mServiceStub, mCurCell.did, "{\"Mode\":" + nightmode + "}");
    }

    private void setNightModeViews(int mode) {
        // The portrait and landscape panels are kept in step.
        night_mode_view.setNightMode(mode);
        land_night_mode_view.setNightMode(mode);
    }

    /** Shows the camera's picture settings once the panel has been inflated (asynchronously). */
    private void showImageParam() {
        if (mColorCfg == null) {
            return;
        }
        // A panel without children is not inflated yet; the check repeats every 100 ms until it
        // is.
        if (image_setting_view.getChildCount() == 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showImageParam();
                }
            }, 100);
            return;
        }
        image_setting_view.setImageParam(mColorCfg);
    }

    private void sendImageParam() {
        // All four values are sent together, which is why the setters need mColorCfg first.
        JSONStructProtocal.IPCNetCamColorCfg_st cfg = mColorCfg;
        try {
            JSONObject o = new JSONObject();
            o.put("Saturtion", cfg.Saturtion);
            o.put("Brightness", cfg.Brightness);
            o.put("Contrast", cfg.Contrast);
            o.put("Acutance", cfg.Acutance);
            Cmds.IPCNetSetCamPictCfg(mServiceStub, mCurCell.did, o.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** False (and nothing sent) until the camera's settings came: a set needs all four values. */
    private boolean haveImageParam() {
        if (mColorCfg == null) {
            // Asks for the settings so that a later change can be sent.
            Cmds.IPCNetGetCamPictCfg(mServiceStub, mCurCell.did, "null");
            return false;
        }
        return true;
    }

    @Override
    public void willSetSaturation(int saturation) {
        if (haveImageParam()) {
            mColorCfg.Saturtion = saturation;
            sendImageParam();
        }
    }

    @Override
    public void willSetBrightness(int bright) {
        if (haveImageParam()) {
            mColorCfg.Brightness = bright;
            sendImageParam();
        }
    }

    @Override
    public void willSetContrast(int contrast) {
        if (haveImageParam()) {
            mColorCfg.Contrast = contrast;
            sendImageParam();
        }
    }

    @Override
    public void willSetSharp(int sharp) {
        if (haveImageParam()) {
            mColorCfg.Acutance = sharp;
            sendImageParam();
        }
    }

    @Override
    public void willRestoreImageSetting() {
        // A fresh set of middle values, so a restore works even before the 1497 reply has arrived.
        JSONStructProtocal.IPCNetCamColorCfg_st cfg = mJSONStructProtocal.new IPCNetCamColorCfg_st();
        cfg.Saturtion = DEFAULT_IMAGE_VALUE;
        cfg.Brightness = DEFAULT_IMAGE_VALUE;
        cfg.Contrast = DEFAULT_IMAGE_VALUE;
        cfg.Acutance = DEFAULT_IMAGE_VALUE;
        mColorCfg = cfg;
        sendImageParam();
        showImageParam();
    }

    @Override
    public void willHFlipVideo() {
        // Mirror and flip are toggled from the local values only.
        mMirror = !mMirror;
        Cmds.IPCNetSetFlipMirror(mServiceStub, mCurCell.did, mCurCell.vi, mMirror, mFlip);
    }

    @Override
    public void willVFlipVideo() {
        mFlip = !mFlip;
        Cmds.IPCNetSetFlipMirror(mServiceStub, mCurCell.did, mCurCell.vi, mMirror, mFlip);
    }

    /** The main (HD) or the sub (SD) stream of the camera in single view. */
    private void showStreamQualityWindow() {
        // Multi view always streams the sub stream, so there is nothing to choose.
        if (mPlayMode != PLAYMODE_SINGLE) {
            return;
        }
        final ArrayList<Integer> items = new ArrayList<Integer>(Arrays.asList(R.string.live_stream_hd, R.string.live_stream_sd));
        showListWindow(stream_quality_tv, new OptionPupopWindowListAdapter(this, items), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int type = position == 0 ? STREAM_MAIN : STREAM_SUB;
                if (type == mStreamType) {
                    return;
                }
                mStreamType = type;
                stream_quality_tv.setText(items.get(position));
                // When paused, onResume's startLive asks for the new type.
                if (mResumed) {
                    startLive(mCurCell);
                }
            }
        });
    }

    // =============================== screen and leaving ===============================

    public void fullscreenBtnAction(View v) {
        // Requests the other orientation; the layout follows through checkScreenOrigination.
        setRequestedOrientation(isPortriat ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkScreenOrigination(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /** Landscape shows the picture full screen with the controls over it. */
    public void checkScreenOrigination(boolean screenOriginationLandscape) {
        isPortriat = !screenOriginationLandscape;
        // Landscape hides the status bar.
        if (isPortriat) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        int portrait = isPortriat ? View.VISIBLE : View.GONE;
        int land = isPortriat ? View.GONE : View.VISIBLE;
        findViewById(R.id.top).setVisibility(portrait);
        findViewById(R.id.bottom_layout).setVisibility(portrait);
        findViewById(R.id.land_right_layout).setVisibility(land);
        // The landscape PTZ pad shows only in single view, matching the drag-to-turn rule of
        // initVideoCell.
        land_ptz_control_view.setVisibility(mPlayMode == PLAYMODE_SINGLE ? land : View.GONE);
        land_ptz_zoom_view.setVisibility(land);
        // The landscape night panel starts closed after every change and its button is deselected
        // to match.
        land_night_mode_view.setVisibility(View.GONE);
        land_night_btn.setSelected(false);
    }

    /**
     * Leaves with result 2 and the did, the last picture of the selected camera in
     * ReturnBackShotcut: the key frame as the camera sent it (type 1) when decoding in hardware,
     * else a copy of the decoded picture (type 2).
     */
    private void exit() {
        VideoCell cell = mCurCell;
        BridgeService.ReturnBackShotcut shotcut = mBridgeService.getReturnBackShotcut();
        // Cleared first, so a camera without a frame hands back no picture (type 0) instead of an
        // older one.
        shotcut.o = null;
        shotcut.type = 0;
        if (cell.gotFrame) {
            // The decoder is stopped before the key frame or picture is read.
            cell.video.stopDecoder();
            if (mHWDecode) {
                shotcut.o = cell.video.getH264KeyFrame();
                shotcut.type = 1;
                shotcut.width = cell.width;
                shotcut.height = cell.height;
            } else {
                Bitmap bmp = cell.video.getBitmapFromKeyFrame(false);
                if (bmp != null) {
                    // Copied in RGB565 so the list keeps its own bitmap.
                    shotcut.o = bmp.copy(Bitmap.Config.RGB_565, false);
                    shotcut.type = 2;
                    shotcut.width = bmp.getWidth();
                    shotcut.height = bmp.getHeight();
                }
            }
        }
        Intent data = new Intent();
        data.putExtra("did", cell.did);
        // Result code 2, with the did of the camera the picture belongs to.
        setResult(2, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // Frames and sound of the cameras go to this activity from now on.
        mBridgeService.setMediaStreamReciver(this);
        for (VideoCell cell : mCells) {
            // Decoders run before streams are asked for, so the first frames can be drawn.
            cell.video.startDecode();
            startLive(cell);
        }
    }

    /** Off screen nothing is streamed: recording, talking and listening end as well. */
    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        if (isRecording) {
            goTakeVideo();
        }
        if (isTalking) {
            stopTalk();
        }
        if (isListening) {
            setListening(false);
        }
        // A held zoom button stops repeating.
        setZooming(false, false);
        for (VideoCell cell : mCells) {
            stopLive(cell);
            // Decoders stop after their streams.
            cell.video.stopDecoder();
        }
        // The stream receiver is cleared only when leaving for good.
        if (isFinishing()) {
            mBridgeService.setMediaStreamReciver(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate returned early and registered nothing.
        if (mCells.isEmpty()) {
            return;
        }
        unregisterReceiver(mStatusReceiver);
        // Pending ticks, retries and replies are dropped so none of them touches the destroyed
        // views.
        mHandler.removeCallbacksAndMessages(null);
        P2PMsgHandler.removeCallbacksAndMessages(null);
        if (null != dbUtil) {
            dbUtil.close();
            dbUtil = null;
        }
        AudioBuffer.ClearAll();
        // The reply stub is unregistered from BridgeService.
        mBridgeService.unbindSetNull(mServiceStub);
    }
}
