/*
 * Plays back recordings kept on a remote camera and lets the user pick a day and a moment on a
 * time axis. onCreate reads the camera id from the Intent and builds the views, then registers
 * this activity with BridgeService as message stub, playback video sink and media receiver before
 * it starts playback. Starting playback also requests the record config and mobile network info.
 * Device replies go through mServiceStub to P2PMsgHandler: a record config reply leads to a
 * request for that day's record periods, which are merged into mDatePeriodBeanList and drawn on
 * time_axis_view_id. Decoded frames enter through callBackH264Data or setVideoData, are filtered
 * by pause and seek state, and then drive mHandler, which updates the clock text, seek bar and
 * axis cursor. Snapshot, local recording and listening all work off the same frame and audio
 * callbacks.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fenzhi.nativecaller.NativeCaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.DatePeriodBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.VideoRecordAbstractor;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.CamViewCustomVideoRecord;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.CustomAudioRecorder;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.DragImageView;
import object.p2pipcam.utils.LiveStreamVideoView;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.OnTimeAxisViewListener;
import object.p2pipcam.utils.RomUtil;
import object.p2pipcam.utils.ScreenUtils;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.TimeAxisView;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives touch, click, gesture, recorder and stream callbacks itself. Most gesture and touch
 * methods only return false, so they do not consume events; the stream callbacks carry the
 * playback data.
 */
public class PlayBackOnTimeAxisActivity extends Activity implements View.OnTouchListener, View.OnClickListener, VideoRecordAbstractor, GestureDetector.OnGestureListener, VideoAudioDataCallback {
    private final String TAG = "PlayBackOnTimeAxis";
    private String strName;
    private String strDID;
    private CameraParamsBean mCameraParamsBean = null;
    private BridgeService mBridgeService = BridgeService.mSelf;
    /**
     * Used as the playback path in onCreate, as the title source in findView and as the file
     * argument of RemoteFileSeek. Only its declaration assigns it.
     */
    private String strFilePath = "/";
    private final int VIDEO = 0;
    private byte[] videodata = null;
    private int videoDataLen = 0;
    private GestureDetector gt = new GestureDetector(this);
    private int nVideoWidth = 0;
    private int nVideoHeight = 0;
    private SeekBar playSeekBar;
    private TextView currenttime;
    private TextView sumtime;
    private LiveStreamVideoView playback_img;
    private DragImageView showimageview1;
    private boolean isPlaySeekBar = false;
    private boolean isPortriat = true;
    private ImageView img_pause;
    ImageButton fullscreenBtn;
    private Button btn_play, btn_left, btn_right;
    /**
     * Index passed to every Cmds request and to the axis period replies. It stays 0 because
     * nothing in this class reassigns it.
     */
    private int mVi = 0;
    private ImageButton btnBack;
    private DatabaseUtil dbUtil = null;
    /**
     * Shared queue: setAudioData adds PCM chunks and audioPlayer reads them. startPlayBack and
     * stopPlayBack clear it so chunks from one session never play in the next.
     */
    private CustomBuffer AudioBuffer = null;
    private AudioPlayer audioPlayer = null;
    private CustomAudioRecorder customAudioRecorder = null;
    /**
     * Written into the head of every audio chunk queued by setAudioData.
     */
    private static final int AUDIO_BUFFER_START_CODE = 0xff00ff;
    /**
     * While true, setVideoData drops every frame. startPlayBack and onResume clear it,
     * stopPlayBack sets it, and pausePlayBack and the speed buttons flip it.
     */
    private boolean mPause = false;
    /**
     * Speed step sent with RemoteMediaOp. fastForward and fastBackward keep it in the range 0 to 4
     * and share it, so steps carry over from one direction to the other.
     */
    private int mPlayForwardOrBackward = 0;
    /**
     * Assigned only through setVideoRecord. callBackH264Data feeds it frames while isRecording is
     * true and it is non-null.
     */
    public CamViewCustomVideoRecord videoRecorder;
    /**
     * Created and started by goTakeVideo for each local recording, then stopped and set to null
     * when that recording ends or the activity is destroyed.
     */
    private CamViewCustomVideoRecord myvideoRecorder;
    private boolean mHWDecode = true;
    /**
     * Cache of record periods for each day shown. A bean is added before its period request goes
     * out, so the 1075 reply for that date finds it in AddDatePeriodBeanList. Beans are never
     * removed, so each day is requested only once per activity instance.
     */
    private ArrayList<DatePeriodBean> mDatePeriodBeanList = new ArrayList<>();
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Serialized by startPlayBack into the record config request.
     */
    private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st() ;
    /**
     * Filled by the 1073 reply. Its DiskInfo.Path later roots the folder passed to
     * RemoteVideoListActivity.
     */
    private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();
    private RelativeLayout top, bottom;
    private LinearLayout layoutConnPrompt;
    private TextView playback_title;
    private TextView datetime_tv;
    private TextView cur_time_tv;
    private View next_day_lay;
    private View prev_day_lay;
    private View center_calendar_lay;
    private Button browse_record_files_btn;
    private ImageButton snapshot_btn;
    private ImageButton record_btn;
    private ImageButton listen_btn;
    private ImageButton land_snapshot_btn;
    private ImageButton land_record_btn;
    private ImageButton land_listen_btn;
    private TimeAxisView time_axis_view_id;
    /**
     * Set to the target second after a seek and reset to -1 by the first frame setVideoData lets
     * through. Any value above zero turns the seek filter on.
     */
    private long mSeek = -1;
    /**
     * Seek bar position when the user started dragging. It is used both for the small-move check
     * and as the reference time in setVideoData's filter.
     */
    private long mSeekCur = -1;
    /**
     * mHandler keeps re-posting the tick only while this is true.
     */
    private boolean mIsRecordingTick = false;
    private int mRecordingTick = 0;
    /**
     * Runs each device reply through P2PMsgHandler. The message what is the reply id and the data
     * holds the JSON text, so parsing and view updates happen on the handler's thread and not on
     * the caller's.
     */
    private ServiceStub mServiceStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String uid, int msgId, String json) {
            Log.d(TAG, "msg:" + msgId);
            Bundle bd = new Bundle();
            Message msg = P2PMsgHandler.obtainMessage();
            msg.what = msgId;
            bd.putString("json", json);
            msg.setData(bd);
            P2PMsgHandler.sendMessage(msg);
        }
    };
    /**
     * Pads a number to at least two digits, so 5 formats as "05" and 12 as "12".
     */
    private DecimalFormat df = new DecimalFormat("00");
    /**
     * Counts 1075 replies since the last 1073 reply. It only appears in the log.
     */
    private int cnt = 0;
    /**
     * Parses the JSON first and drops the message silently if parsing fails. It then acts on three
     * reply ids and ignores all others.
     */
    private Handler P2PMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            int msgid = msg.what;
            String json = bd.getString("json");
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if (null == jsonObject)
                return;
            switch (msgid) {
                // If the card in the device does not begin with the bound ICCID, a dialog is shown
                // whose OK button closes the activity. Nothing happens when no card is bound or
                // the reply carries no ICCID.
                case 1047: // mobile network info
                    JSONStructProtocal.IPCNetMobileNetworkInfo_st mobileNetworkInfoBean = mJSONStructProtocal.new IPCNetMobileNetworkInfo_st();
                    mobileNetworkInfoBean.parseJSON(jsonObject);
                    if (null != mobileNetworkInfoBean.ICCID && mobileNetworkInfoBean.ICCID.length() > 0) {
                        String bindedICCID = mCameraParamsBean.getBindedICCID();
                        if (mCameraParamsBean.isBindedICCID() && null != bindedICCID && bindedICCID.length() > 0) {
                            //已有绑定流量卡了,判断当前设备插拔的卡是不是同一张
                            if (!mobileNetworkInfoBean.ICCID.startsWith(bindedICCID)) {
                                LuUtil.showOnlyOKDialog(PlayBackOnTimeAxisActivity.this, mCameraParamsBean.getName(), "认证失败，请在设备上插入经销商提供的流量卡", new LuUtil.LuConfirmDialogInterface() {
                                    @Override
                                    public void didClickedOK() {
                                        PlayBackOnTimeAxisActivity.this.finish();
                                    }
                                });
                            }
                        }
                    }
                    break;
                case 1073: // record config
                    // The period request is sent only when the config reply parses. The date is
                    // packed as year*10000 + month*100 + day, and one is added to Calendar.MONTH
                    // because it counts from zero.
                    if (mIPCNetRecordCfg_st.parseJSON(jsonObject)) {
                        Calendar curCalendar = (Calendar) mCalendar.clone();
                        int curDateNum = curCalendar.get(Calendar.YEAR) * 10000 + (curCalendar.get(Calendar.MONTH) + 1) * 100 + curCalendar.get(Calendar.DAY_OF_MONTH);
                        Cmds.GetRemoteRecordInfo(mServiceStub, strDID, mVi, curDateNum);
                        // Restarts the reply counter for the new round of period requests.
                        cnt = 0;
                    }
                    break;
                // One reply carries every period of one date. Each period goes into the cached
                // bean for that date, so replies that arrive late or out of order still land on
                // the right day.
                case 1075: // remote record periods of a day
                    try {
                        JSONObject RecInfo = jsonObject.getJSONObject("RecInfo");
                        int vi = RecInfo.getInt("vi");
                        int date = RecInfo.getInt("date");
                        JSONArray periodArr = RecInfo.getJSONArray("period");
                        cnt++;
                        Log.d(TAG, "vi" + vi + " date:" + date + " cnt:" + cnt);
                        for (int i = 0; i < periodArr.length(); i++) {
                            JSONObject subObj = periodArr.getJSONObject(i);
                            int start = subObj.getInt("start");
                            int end = subObj.getInt("end");
                            int type = subObj.getInt("type");
                            AddDatePeriodBeanList(date, type, start, end);
                        }
                        // Redraws only when the reply is for the day currently on the axis.
                        // Periods for other days stay in the cache and are drawn once that day is
                        // selected.
                        if (time_axis_view_id.GetCurPeriodDate() == date) {
                            time_axis_view_id.RedrawAllPeriod();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }


    };
    Bitmap snapshotBmp = null;
    Bitmap bitmap = null;
    Bitmap bmp = null;
    /**
     * Last second sent to SetPlayPos, so the axis cursor and clock text change once per new second
     * and not on every frame.
     */
    private long mPlayedTimePos = 0;

    /**
     * Message id for the recording timer. Frame messages use the what given to setVideoData, which
     * is 0 from callBackH264Data, and fall into the else branch.
     */
    private final int OPERATE_VIDEO_RECORD_TICK = 3;
    /**
     * Runs on the thread that creates the activity. It handles two kinds of message: the
     * one-second recording tick, and decoded frame info from setVideoData.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == OPERATE_VIDEO_RECORD_TICK) {
                if (mIsRecordingTick) {
                    mRecordingTick++;
                    // Worked example: tick 3725 gives hour 1, minute 62 - 60 = 2 and second 5,
                    // which display as "01:02:05".
                    int hour = mRecordingTick / 3600;
                    int minute = mRecordingTick / 60 - hour * 60;
                    int second = mRecordingTick % 60;

                    String strTime = "";
                    if (hour > 9) {
                        strTime += hour + ":";
                    } else {
                        strTime += "0" + hour + ":";
                    }
                    if (minute > 9) {
                        strTime += minute + ":";
                    } else {
                        strTime += "0" + minute + ":";
                    }
                    if (second > 9) {
                        strTime += second;
                    } else {
                        strTime += "0" + second;
                    }

                    record_time_tv.setText(strTime);
                    // The tick re-posts itself only while mIsRecordingTick holds; stopTime also
                    // removes the queued tick, so a quick restart doesn't run two chains.
                    mHandler.sendEmptyMessageDelayed(OPERATE_VIDEO_RECORD_TICK, 1000);
                }
            } else {
                // The first frame after a connect or an axis jump hides the connecting prompt and
                // the pause image and shows the fullscreen button again.
                if (layoutConnPrompt.getVisibility() == View.VISIBLE) {
                    layoutConnPrompt.setVisibility(View.GONE);
                    if (img_pause.getVisibility() == View.VISIBLE) {
                        img_pause.setVisibility(View.GONE);
                    }
                    if (fullscreenBtn.getVisibility() == View.GONE) {
                        fullscreenBtn.setVisibility(View.VISIBLE);
                    }
                }
                // 接收解码之后的数据将其在控件中显示
                Bundle bd = msg.getData();
                // Only a reference to the frame buffer is kept, along with its size.
                videodata = (byte[]) msg.obj;
                nVideoWidth = bd.getInt("width");
                nVideoHeight = bd.getInt("height");
                videoDataLen = bd.getInt("len");
                long time = bd.getLong("time");
                bd.getInt("type");
                // mm holds hours, ss minutes and sa seconds. For example, time 3725 gives 1, 2 and
                // 5 and prints "01:02:05".
                int mm = (int) (time / 3600);
                int ss = (int) ((time / 60) % 60);
                int sa = (int) (time % 60);
                if (mPlayedTimePos != time) {
                    SetPlayPos((int) time);
                    mPlayedTimePos = time;
                }
                String strTime = df.format(mm) + ":" + df.format(ss) + ":" + df.format(sa);

                currenttime.setText(strTime);
                // SeekBar clamps a progress above the max set in findView, so any time past
                // mDuration shows as a full bar.
                playSeekBar.setProgress((int) time);
            }
        }
    };

    /**
     * Order matters here. getDataFromOther must fill strDID and mCameraParamsBean before
     * startPlayBack uses them. requestWindowFeature must come before setContentView. mCalendar
     * must exist before initView reads it. The service registrations and AudioBuffer must be ready
     * before startPlayBack, which sends requests and clears the buffer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDataFromOther();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.playback_timeaxis);
        mCalendar = Calendar.getInstance();
        findView();
        setListener();
        initView();
        mBridgeService.setServiceStub(mServiceStub);
        mBridgeService.setPlayBackVideo(this);
        mBridgeService.setMediaStreamReciver(this);
        AudioBuffer = new CustomBuffer();
        audioPlayer = new AudioPlayer(AudioBuffer);
        startPlayBack(strDID, strFilePath);
        Log.d(TAG, " playback onCreate d");
    }

    /**
     * Seeds the period cache and the axis with today's empty bean, then picks the decode path. The
     * 1073 reply then triggers today's period request, which fills the bean.
     */
    private void initView() {
        datetime_tv.setText(mCalendar.get(Calendar.YEAR) + "/" + (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.DAY_OF_MONTH));
        String curTime = String.format("%d:%02d:%02d", mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND));
        cur_time_tv.setText(curTime);
        DatePeriodBean datePeriodBean = new DatePeriodBean(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH));
        mDatePeriodBeanList.add(datePeriodBean);
        time_axis_view_id.SetDatePeriodBean(datePeriodBean);
        time_axis_view_id.RedrawAllPeriod();


        String androidVersion = Build.VERSION.RELEASE;  // 版本号
        // When RomUtil.isEmui() is true and the Android release is exactly "10", software decoding
        // is forced. Otherwise the mode saved in BridgeService is used.
        if (RomUtil.isEmui() && androidVersion.contentEquals("10")) {
            mHWDecode = false;
        } else {
            mHWDecode = BridgeService.mSelf.getDecodeMode();
        }
        Log.e(TAG, "set decode mode to hw mHWDecode:" + mHWDecode);
        // 0 selects hardware decoding and 1 software, the reverse of the mHWDecode flag.
        NativeCaller.SetSoftDecode(strDID, mHWDecode ? 0 : 1);

        playback_img.setUUID(strDID);
        playback_img.mViIndex = 0;
        playback_img.setDecodeMode(mHWDecode);
        playback_img.startDecode();
        // Placeholder image shown on whichever view matches the decode mode until the first frame
        // arrives. The other view is hidden.
        Bitmap bmpPause = BitmapFactory.decodeResource(getResources(), R.drawable.new_header_icon);
        if (mHWDecode) {
            playback_img.setVisibility(View.VISIBLE);
            playback_img.drawBitmap(bmpPause);
            if (null != showimageview1)
                showimageview1.setVisibility(View.GONE);
        } else {
            playback_img.setVisibility(View.GONE);
            if (null != showimageview1) {
                showimageview1.setImage(bmpPause);
                showimageview1.setVisibility(View.VISIBLE);
                showimageview1.setOnClickListener(this);
                showimageview1.setActivity(PlayBackOnTimeAxisActivity.this);
                showimageview1.setViewTreeObserver();
            }
        }

        // The soft-decode view is handed to playback_img, so frames are drawn there in software
        // mode.
        if (null != showimageview1) {
            playback_img.mVideoViewSoft = showimageview1;
        }

        playback_img.setActivity(this);
        playback_img.setViewTreeObserver();
    }

    /**
     * The second parameter is passed to the native call as a path. Each start also requests the
     * record config and mobile network info, clears mPause, and restarts audio on an empty buffer.
     */
    private void startPlayBack(String devId, String curDate) {
        NativeCaller.IPCNetStartPlayback(devId, curDate);
        // Its 1073 reply is what triggers the record period request for the displayed day.
        Cmds.getAvRecorderConf(mServiceStub, mCameraParamsBean.oldProtocal, strDID, mIPCNetRecordGetCfg_st.toJSONString());
        Cmds.IPCNetGetMobileNetwork(mServiceStub, mCameraParamsBean.getDid());
        mPause = false;
        AudioBuffer.ClearAll();
        audioPlayer.AudioPlayStart();
        btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
    }

    /**
     * Sets mPause so any frames still arriving are dropped, then stops audio and empties the
     * queue.
     */
    private void stopPlayBack(String devId) {
        NativeCaller.IPCNetStopPlayback(devId);
        mPause = true;
        audioPlayer.AudioPlayStop();
        AudioBuffer.ClearAll();
    }

    /**
     * The same RemoteFileOp is sent on every press. Only the local mPause flag and the button
     * image say which way it toggled.
     */
    private void pausePlayBack(String devId) {
        Cmds.RemoteFileOp(mServiceStub, strDID, mVi, "null", 20);
        if (mPause) {
            mPause = false;
            btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
        } else {
            mPause = true;
            btn_play.setBackgroundResource(R.drawable.video_play_play_normal);
        }
    }

    /**
     * Worked steps: when paused, it resumes at step 0. While playing, presses step 0, 1, 2, 3, 4
     * and then wrap to 0. A negative step resets to 0. Each press sends RemoteMediaOp with the new
     * step.
     */
    private void fastForward(String devId) {
        if (mPause) {
            mPause = false;
            btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
            mPlayForwardOrBackward = 0;
        } else if (mPlayForwardOrBackward >= 0) {
            mPlayForwardOrBackward++;
            if (mPlayForwardOrBackward > 4) {
                mPlayForwardOrBackward = 0;
            }
        } else if (mPlayForwardOrBackward < 0) {
            mPlayForwardOrBackward = 0;
        }
        Cmds.RemoteMediaOp(mServiceStub, strDID, mVi, "null", 4, mPlayForwardOrBackward);
    }

    /**
     * Same stepping as fastForward but a different RemoteMediaOp operation value. Because both
     * share mPlayForwardOrBackward, pressing this after two forward presses sends step 3.
     */
    private void fastBackward(String devId) {
        if (mPause) {
            mPause = false;
            btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
            mPlayForwardOrBackward = 0;
        } else if (mPlayForwardOrBackward >= 0) {
            mPlayForwardOrBackward++;
            if (mPlayForwardOrBackward > 4) {
                mPlayForwardOrBackward = 0;
            }
        } else if (mPlayForwardOrBackward < 0) {
            mPlayForwardOrBackward = 0;
        }

        Cmds.RemoteMediaOp(mServiceStub, strDID, mVi, "null", 2, mPlayForwardOrBackward);
    }

    private void setListener() {
        snapshot_btn.setOnClickListener(this);
        record_btn.setOnClickListener(this);
        listen_btn.setOnClickListener(this);

        land_snapshot_btn.setOnClickListener(this);
        land_record_btn.setOnClickListener(this);
        land_listen_btn.setOnClickListener(this);

        browse_record_files_btn.setOnClickListener(this);

        playSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int progress = seekBar.getProgress();
                        Log.d(TAG, "onStopTrackingTouch progress:" + progress);
                        if (progress >= mSeekCur &&
                                progress < mSeekCur + 2) {
                            return;
                        }
                        layoutConnPrompt.setVisibility(View.VISIBLE);
                        // Arms the setVideoData filter, so frames from before the jump are not
                        // shown once the seek has been requested.
                        mSeek = progress;
                        Cmds.RemoteFileSeek(mServiceStub, strDID, mVi, strFilePath, progress * 1000000);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Recorded when the drag begins, so both the small-move check and the
                        // frame filter compare against the position before the drag.
                        mSeekCur = seekBar.getProgress();
                        Log.d(TAG, "onStartTrackingTouch progress:" + seekBar.getProgress());
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                    }
                });

        // exit already finishes the activity, and the second finish call follows it directly.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
                finish();
            }
        });

        btn_play.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                pausePlayBack(strDID);
            }
        });
        // btn_left runs fastForward and btn_right runs fastBackward.
        btn_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fastForward(strDID);
            }
        });

        btn_right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fastBackward(strDID);
            }
        });

        // The axis view handles its own touches and reports the chosen moment through the listener
        // below.
        time_axis_view_id.setOnTouchListener(time_axis_view_id);
        time_axis_view_id.setOnTimeAxisViewListener(new OnTimeAxisViewListener() {
            @Override
            public void OnTimeAxisChanged(int year, int month, int day, int hour, int minute, int second) {
                String curTime = String.format("%d:%02d:%02d", hour, minute, second);
                Log.d(TAG, "set " + curTime);
                cur_time_tv.setText(curTime);
                if (img_pause.getVisibility() == View.VISIBLE) {
                    img_pause.setVisibility(View.GONE);
                }
                if (fullscreenBtn.getVisibility() == View.VISIBLE) {
                    fullscreenBtn.setVisibility(View.GONE);
                }
                if (layoutConnPrompt.getVisibility() != View.VISIBLE) {
                    layoutConnPrompt.setVisibility(View.VISIBLE);
                }
                // Seconds since midnight: 13:05:09 gives 13*3600 + 5*60 + 9 = 47109.
                mPlayPos = hour * 3600 + minute * 60 + second;
                Cmds.DevRecOp(mServiceStub, strDID, mVi, year * 10000 + month * 100 + day, hour * 10000 + minute * 100 + second, 0);
            }
        });


        // Steps the shown day forward one day. Calendar.add rolls the month and year over at their
        // ends. The next button is hidden once the shown day reaches today or later, so the user
        // cannot step past today.
        next_day_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cmds.RemoteFileOp(mServiceStub, strDID, mVi, "null", 6);
                Calendar calendar = Calendar.getInstance();
                mCalendar.add(Calendar.DAY_OF_MONTH, 1);
                if (mCalendar.get(Calendar.YEAR) * 10000 + (mCalendar.get(Calendar.MONTH) + 1) * 100 + mCalendar.get(Calendar.DAY_OF_MONTH) >=
                        calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH)) {
                    next_day_lay.setVisibility(View.GONE);
                }
                datetime_tv.setText(mCalendar.get(Calendar.YEAR) + "/" + (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.DAY_OF_MONTH));
                // A cached bean is reused without a new request. Only a day not yet seen is added
                // and requested, and its periods are drawn when the 1075 reply arrives.
                DatePeriodBean datePeriodBean = GetDatePeriodBeanFromList(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH));
                if (null == datePeriodBean) {
                    datePeriodBean = new DatePeriodBean(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH));
                    int curDateNum = datePeriodBean.GetDateNum();
                    mDatePeriodBeanList.add(datePeriodBean);
                    Cmds.GetRemoteRecordInfo(mServiceStub, strDID, mVi, curDateNum);
                }
                time_axis_view_id.SetDatePeriodBean(datePeriodBean);
                time_axis_view_id.RedrawAllPeriod();
            }
        });

        // Mirrors the next-day handler. Since any earlier day is before today, the next button is
        // always shown again.
        prev_day_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Cmds.RemoteFileOp(mServiceStub, strDID, mVi, "null", 6);
                mCalendar.add(Calendar.DAY_OF_MONTH, -1);
                if (next_day_lay.getVisibility() != View.VISIBLE) {
                    next_day_lay.setVisibility(View.VISIBLE);
                }
                datetime_tv.setText(mCalendar.get(Calendar.YEAR) + "/" + (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.DAY_OF_MONTH));
                DatePeriodBean datePeriodBean = GetDatePeriodBeanFromList(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH));
                if (null == datePeriodBean) {
                    datePeriodBean = new DatePeriodBean(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DAY_OF_MONTH));
                    int curDateNum = datePeriodBean.GetDateNum();
                    mDatePeriodBeanList.add(datePeriodBean);
                    Cmds.GetRemoteRecordInfo(mServiceStub, strDID, mVi, curDateNum);
                }
                time_axis_view_id.SetDatePeriodBean(datePeriodBean);
                time_axis_view_id.RedrawAllPeriod();
            }
        });

        center_calendar_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calendar.MONTH is zero-based, and DatePickerDialog takes and returns the month
                // in the same form.
                int year = mCalendar.get(Calendar.YEAR);
                int month = mCalendar.get(Calendar.MONTH);
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                new DatePickerDialog(PlayBackOnTimeAxisActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        // Dates after today are ignored entirely. The next day button is shown
                        // only for a date strictly before today, and hidden for today.
                        int picked = year * 10000 + (monthOfYear + 1) * 100 + dayOfMonth;
                        int today = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
                        // Both sides use year*10000 + month*100 + day with the month shifted to
                        // 1-based, so comparing the integers orders the dates correctly.
                        if (picked <= today) {
                            mCalendar.set(Calendar.YEAR, year);
                            mCalendar.set(Calendar.MONTH, monthOfYear);
                            mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            if (picked < today && next_day_lay.getVisibility() != View.VISIBLE) {
                                next_day_lay.setVisibility(View.VISIBLE);
                            } else if (picked == today) {
                                next_day_lay.setVisibility(View.GONE);
                            }
                            datetime_tv.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
                            DatePeriodBean datePeriodBean = GetDatePeriodBeanFromList(year, monthOfYear + 1, dayOfMonth);
                            if (null == datePeriodBean) {
                                datePeriodBean = new DatePeriodBean(year, monthOfYear + 1, dayOfMonth);
                                int curDateNum = datePeriodBean.GetDateNum();
                                mDatePeriodBeanList.add(datePeriodBean);
                                Cmds.GetRemoteRecordInfo(mServiceStub, strDID, mVi, curDateNum);
                            }
                            time_axis_view_id.SetDatePeriodBean(datePeriodBean);
                            time_axis_view_id.RedrawAllPeriod();
                        }
                    }
                }, year, month, day).show();
            }
        });
    }

    /**
     * Requests sensor landscape from portrait and portrait from landscape. isPortriat itself is
     * updated only in checkScreenOrigination.
     */
    public void fullscreenBtnAction(View v) {

        setRequestedOrientation(isPortriat ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Portrait and landscape buttons share each case, and their selected states are set together
     * so both layouts stay in step.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.listen_btn:
            case R.id.land_listen_btn:
                // This flag only gates setAudioData. The player itself keeps running either way.
                isListening = !isListening;
                listen_btn.setSelected(isListening);
                land_listen_btn.setSelected(isListening);
                break;
            case R.id.record_btn:
            case R.id.land_record_btn:
                goTakeVideo();
                break;
            case R.id.snapshot_btn:
            case R.id.land_snap_btn:
                shouldSnapshot = true;
                Bitmap bmpbak;
                // Takes the frame the view already holds. A null result shows the failure toast
                // and nothing is saved.
                bmpbak = playback_img.getBitmapFromKeyFrame(mHWDecode);
                if (null != bmpbak) {
                    if (shouldSnapshot) {
                        shouldSnapshot = false;
                        final Bitmap finalBmpbak = bmpbak;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                savePicToSDcard(finalBmpbak);
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PlayBackOnTimeAxisActivity.this, getResources().getString(R.string.ptz_takepic_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
            // The id belongs to browse_record_files_btn. Playback and the view are stopped before
            // the list opens. The folder is DiskInfo.Path, a slash, then four-digit year and
            // two-digit month, then a slash and the two-digit day, with the month shifted from
            // Calendar's zero-based value.
            case R.id.settimg_iv:
                stopPlayBack(strDID);
                playback_img.stop();
                int year = mCalendar.get(Calendar.YEAR);
                int month = mCalendar.get(Calendar.MONTH);
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                String searchDateDir = String.format("%04d%02d/%02d", year, month + 1, day);
                Intent browseDevRecordFiles = new Intent(PlayBackOnTimeAxisActivity.this, RemoteVideoListActivity.class);
                browseDevRecordFiles.putExtra("cameraid", mCameraParamsBean.getDid());
                browseDevRecordFiles.putExtra("path", mIPCNetRecordCfg_st.DiskInfo.Path + "/" + searchDateDir);
                startActivity(browseDevRecordFiles);
                break;
            default:
                break;
        }
    }

    /**
     * Toggles local recording. Stopping cancels the timer, clears both button states, stops and
     * drops myvideoRecorder, and dismisses the popup. Starting sets up the recorder, the popup and
     * the timer.
     */
    private void goTakeVideo() {
        if (isRecording) {
            stopTime();
            Toast.makeText(this, getResources().getString(R.string.ptz_takevideo_end), Toast.LENGTH_LONG).show();
            Log.d(TAG, "stop recording");
            isRecording = false;
            record_btn.setSelected(isRecording);
            land_record_btn.setSelected(isRecording);
            myvideoRecorder.stopRecordVideo(100);
            myvideoRecorder = null;
            if (imagePopupWindow.isShowing()) {
                if (null != imagePopupWindow) {
                    imagePopupWindow.dismiss();//取消时间显示
                }
            }
        } else {
            // videotime is set here so the first frame's duration in callBackH264Data is measured
            // from when recording started.
            myvideoRecorder = new CamViewCustomVideoRecord(this, mCameraParamsBean.getDid());

            isRecording = true;
            Toast.makeText(this, getResources().getString(R.string.ptz_takevideo_begin), Toast.LENGTH_LONG).show();
            Log.d(TAG, "start recording");
            videotime = (new Date()).getTime();
            record_btn.setSelected(isRecording);
            land_record_btn.setSelected(isRecording);
            myvideoRecorder.startRecordVideo(100);
            //显示正在录像的红点、播放图标和累计时间
            LinearLayout customWin = (LinearLayout) getLayoutInflater().inflate(R.layout.record_sign_layout, null);
            image = (ImageView) customWin.findViewById(R.id.record_sign_iv);
            image.setImageResource(R.drawable.red);
            record_time_tv = (TextView) customWin.findViewById(R.id.record_time_tv);
            // Fades between 10% and 100% opacity every 500 ms, reversing each time, with no end.
            AlphaAnimation animation = new AlphaAnimation((float) 0.1, (float) 1.0);
            animation.setDuration(500);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            image.setAnimation(animation);
            animation.start();
            imagePopupWindow = new PopupWindow(customWin, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The popup is pinned to the left edge at x 0. Only the y from calculatePopWindowPos
            // is used, halved in hardware decode mode.
            if (mHWDecode) {
                int[] postions = calculatePopWindowPos(playback_img,
                        customWin);
                imagePopupWindow.showAtLocation(playback_img, Gravity.LEFT | Gravity.TOP, 0, postions[1] / 2);
            } else {
                int[] postions = calculatePopWindowPos(playback_img,
                        customWin);
                imagePopupWindow.showAtLocation(playback_img, Gravity.LEFT | Gravity.TOP, 0, postions[1]);
            }
            startTime();
        }
    }

    /**
     * Stores the recorder passed in. callBackH264Data writes frames to it while isRecording is
     * true.
     */
    @Override
    public void setVideoRecord(Object videoRecord) {
        videoRecorder = (CamViewCustomVideoRecord) videoRecord;
    }

    /**
     * Restarts the counter at zero. The first tick, showing one second, comes one second later.
     */
    private void startTime() {
        mIsRecordingTick = true;
        mRecordingTick = 0;
        mHandler.sendEmptyMessageDelayed(OPERATE_VIDEO_RECORD_TICK, 1000);
    }

    /**
     * Removing the queued tick stops the chain at once, and a later startTime cannot run alongside
     * a leftover tick.
     */
    private void stopTime() {
        mIsRecordingTick = false;
        mHandler.removeMessages(OPERATE_VIDEO_RECORD_TICK);
    }

    /**
     * Returns {x, y} for a window with the content's own size. It goes below the anchor unless the
     * space beneath is smaller than the window. Example: screen height 1920, anchor top 200 and
     * height 600 leave 1120 below, so an 80-high window is placed at y 800, right-aligned at
     * screenWidth - windowWidth.
     */
    private static int[] calculatePopWindowPos(final View anchorView,
                                               final View contentView) {
        final int[] windowPos = new int[2];
        final int[] anchorLoc = new int[2];
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getHeight();
        final int screenHeight = ScreenUtils.getScreenHeight(anchorView.getContext());
        final int screenWidth = ScreenUtils.getScreenWidth(anchorView.getContext());
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // window height
        final int windowHeight = contentView.getMeasuredHeight();
        final int windowWidth = contentView.getMeasuredWidth();
        // judge top or bottom
        final boolean isNeedShowOnTop = (screenHeight - anchorLoc[1]
                - anchorHeight < windowHeight);
        if (isNeedShowOnTop) {
            windowPos[0] = screenWidth - windowWidth;
            windowPos[1] = anchorLoc[1] - windowHeight;
        } else {
            windowPos[0] = screenWidth - windowWidth;
            windowPos[1] = anchorLoc[1] + anchorHeight;
        }
        return windowPos;
    }

    /**
     * Splits seconds into clock fields and moves the axis cursor. For example, 47109 gives 13, 5
     * and 9 and shows "13:05:09".
     */
    private void SetPlayPos(int pos_sec) {
        Log.d(TAG, "pos_sec:" + pos_sec);
        mPlayPos = pos_sec;
        int hour = pos_sec / 3600;
        int minute = (pos_sec % 3600) / 60;
        int second = pos_sec % 60;

        String curTime = String.format("%d:%02d:%02d", hour, minute, second);
        Log.d(TAG, "set " + curTime);
        cur_time_tv.setText(curTime);
        time_axis_view_id.SetCurPos(mPlayPos);
    }

    /**
     * stopPlayBack and the removal of queued messages run on a new thread while finish is called
     * at once, so closing does not wait for the native stop.
     */
    private void exit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopPlayBack(strDID);
                mHandler.removeCallbacksAndMessages(null);
            }
        }).start();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        exit();
        finish();
        super.onBackPressed();
    }

    /**
     * Only in landscape: each ACTION_DOWN toggles the top and bottom bars, using the same isShow
     * flag as onDown. It always returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (isPortriat)
            return false;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                if (isShow) {
                    isShow = false;
                    top.setVisibility(View.GONE);
                    bottom.setVisibility(View.GONE);
                } else {
                    isShow = true;
                    top.setVisibility(View.VISIBLE);
                    bottom.setVisibility(View.VISIBLE);
                }
                break;
        }
        return false;
    }

    /**
     * Must run before anything uses strDID or mCameraParamsBean. The bean is looked up in
     * BridgeService by the camera id extra.
     */
    private void getDataFromOther() {
        Intent data = getIntent();
        strName = data.getStringExtra("camera_name");
        strDID = data.getStringExtra("cameraid");
        mCameraParamsBean = BridgeService.getCameraBean(strDID);
    }

    /**
     * Besides binding views, it sets the title and total time. mDuration 10 prints as "00:00:10"
     * and also becomes the seek bar max.
     */
    private void findView() {

        playback_img = (LiveStreamVideoView) findViewById(R.id.playback_img);
        showimageview1 = (DragImageView) findViewById(R.id.showimageview1);
        img_pause = (ImageView) findViewById(R.id.img_pause);
        fullscreenBtn = (ImageButton) findViewById(R.id.fullscreen_btn);
        layoutConnPrompt = (LinearLayout) findViewById(R.id.layout_connect_prompt);
        playSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);
        currenttime = (TextView) findViewById(R.id.currenttime);
        sumtime = (TextView) findViewById(R.id.sumtime);
        btnBack = (ImageButton) findViewById(R.id.back);

        btn_play = (Button) findViewById(R.id.btn_play);
        btn_right = (Button) findViewById(R.id.btn_right);
        btn_left = (Button) findViewById(R.id.btn_left);

        playback_title = (TextView) findViewById(R.id.playback_title);

        datetime_tv = (TextView) findViewById(R.id.datetime_tv);
        cur_time_tv = (TextView) findViewById(R.id.cur_time_tv);
        next_day_lay = findViewById(R.id.next_day_lay);
        prev_day_lay = findViewById(R.id.prev_day_lay);
        center_calendar_lay = findViewById(R.id.center_calendar_lay);
        browse_record_files_btn = (Button) findViewById(R.id.settimg_iv);

        snapshot_btn = (ImageButton) findViewById(R.id.snapshot_btn);
        record_btn = (ImageButton) findViewById(R.id.record_btn);
        listen_btn = (ImageButton) findViewById(R.id.listen_btn);
        land_snapshot_btn = (ImageButton) findViewById(R.id.land_snap_btn);
        land_record_btn = (ImageButton) findViewById(R.id.land_record_btn);
        land_listen_btn = (ImageButton) findViewById(R.id.land_listen_btn);

        time_axis_view_id = (TimeAxisView) findViewById(R.id.time_axis_view_id);

        if (null != strFilePath)
            playback_title.setText(strFilePath.substring(strFilePath.lastIndexOf("/") + 1));
        int mm = mDuration / 3600;
        int ss = (mDuration / 60) % 60;
        int sa = mDuration % 60;
        String strTime = df.format(mm) + ":" + df.format(ss) + ":" + df.format(sa);

        sumtime.setText(strTime);
        playSeekBar.setMax(mDuration);

        top = (RelativeLayout) findViewById(R.id.top);
        bottom = (RelativeLayout) findViewById(R.id.bottom);
    }

    /**
     * Takes effect only if configuration changes are delivered to the activity. It then swaps the
     * portrait and landscape layouts.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkScreenOrigination(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Portrait clears fullscreen and the no-limits flag, shows the portrait bars and hides the
     * landscape column. The fullscreen button comes back only if the pause image is gone.
     * Landscape sets fullscreen, reverses the visibilities and hides the fullscreen button.
     */
    public void checkScreenOrigination(boolean screenOriginationLandscape) {

        if (!screenOriginationLandscape) {
            Log.d(TAG, "default is landscape false");
            isPortriat = true;
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            findViewById(R.id.linearLayout1).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.land_right_layout).setVisibility(View.GONE);

            if (img_pause.getVisibility() == View.GONE) {
                fullscreenBtn.setVisibility(View.VISIBLE);
            }
        } else {
            Log.d(TAG, "default is landscape true");
            isPortriat = false;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(R.id.linearLayout1).setVisibility(View.GONE);
            findViewById(R.id.bottom_layout).setVisibility(View.GONE);
            findViewById(R.id.land_right_layout).setVisibility(View.VISIBLE);
            fullscreenBtn.setVisibility(View.GONE);
        }
    }


    /**
     * Whether the top and bottom bars are shown. It is shared by onTouchEvent and onDown.
     */
    private boolean isShow = true;
    /**
     * Playback position in seconds since midnight, set by SetPlayPos and by axis changes.
     */
    private int mPlayPos = 0;
    /**
     * Used as the seek bar max and the total time text. Only its declaration assigns it.
     */
    private int mDuration = 10;

    /**
     * Toggles the bars the same way onTouchEvent does, and returns false.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Log.e(TAG, "onDown-------------");
        if (isShow) {
            isShow = false;
            top.setVisibility(View.GONE);
            bottom.setVisibility(View.GONE);
        } else {
            isShow = true;
            top.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    private boolean shouldSnapshot = false;
    private boolean isRecording = false;
    private boolean isListening = false;
    public boolean isH264 = true;

    /**
     * Forwards each frame to setVideoData with what 0. While recording, it passes the frame to
     * videoRecorder with the milliseconds since the previous frame. Frames arriving at t and t +
     * 40 ms give lenInMs 40.
     */
    @Override
    public void callBackH264Data(String did, byte[] h264Buffer, int type, int H264DataLen,
                                 int width, int height, long timestamp) {
        Log.i(TAG, "callBackH264Data len:" + H264DataLen + " buflen:" + h264Buffer.length
                + " width:" + width + " height:" + height + " type:" + type
                + " time:" + timestamp);
        setVideoData(did, h264Buffer, 0, H264DataLen, width, height, type, timestamp);
        if (isRecording) {
            long recordtime;
            Date d = new Date();
            recordtime = d.getTime();
            int lenInMs = (int) (recordtime - videotime);
            videotime = recordtime;
            if (videoRecorder != null) {
                videoRecorder.VideoRecordData(type, h264Buffer, H264DataLen, 0, lenInMs);
            }
        }
    }


    /**
     * Day shown on the axis. The date buttons and picker move it, and the 1073 reply reads a copy
     * of it.
     */
    private Calendar mCalendar;
    /**
     * Wall-clock time of the last recorded frame, used to work out each frame's duration.
     */
    private long videotime = 0;
    private TextView record_time_tv;

    /**
     * Frames are dropped while paused and, after a seek, until the timestamp passes 5 s beyond
     * mSeekCur in the seek's direction. Forward from 100 to 300 drops timestamps below 105.
     * Backward from 300 to 100 drops those above 295. The first frame let through clears mSeek.
     */
    @Override
    public void setVideoData(String did, byte[] videobuffer, int what, int H264DataLen,
                             int width, final int height, int NoUsed, long timestamp) {
        if (mPause)
            return;

        if (mSeek > 0) {
            //对于快进快退，这里采用5秒钟来作为接收数据开始的界限
            if (mSeek > mSeekCur) {
                if (timestamp < mSeekCur + 5)
                    return;
            } else {
                if (timestamp > mSeekCur - 5) {
                    return;
                }
            }
            mSeek = -1;
        }

        // The timestamp is cast to int before being stored as a long, and mHandler reads it back
        // as whole seconds.
        Message msg = new Message();
        Bundle bd = new Bundle();
        bd.putInt("height", height);
        bd.putInt("width", width);
        bd.putInt("len", H264DataLen);
        bd.putLong("time", (int) timestamp);
        bd.putInt("type", NoUsed);
        msg.obj = videobuffer;
        msg.setData(bd);
        msg.what = what;
        mHandler.sendMessage(msg);
        // Rendering goes to playback_img directly. The message only drives the clock, the seek bar
        // and the axis.
        playback_img.setVideoData(did, videobuffer, 1, H264DataLen, width, height, NoUsed);
    }

    /**
     * Chunks are queued only while listening is on and the player reports it is playing. Otherwise
     * they are discarded, not buffered.
     */
    @Override
    public void setAudioData(byte[] pcm, int pcmlen, int mark) {
        if (!isListening)
            return;
        if (!audioPlayer.isAudioPlaying())
            return;
        CustomBufferHead bufHead = new CustomBufferHead();
        CustomBufferData bufData = new CustomBufferData();
        bufHead.length = pcmlen;
        bufHead.startcode = AUDIO_BUFFER_START_CODE;
        bufData.head = bufHead;
        bufData.type = mark;
        bufData.data = pcm;
        AudioBuffer.addData(bufData);
    }

    /**
     * Ends a recording still running, then stops native playback on a new thread. After that it
     * stops the view and audio, closes the database and unregisters this activity's stub and its
     * receiver name from BridgeService.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRecording) {
            stopTime();
            isRecording = false;
            if (null != myvideoRecorder) {
                myvideoRecorder.stopRecordVideo(100);
                myvideoRecorder = null;
            }
            if (null != imagePopupWindow && imagePopupWindow.isShowing()) {
                imagePopupWindow.dismiss();
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                NativeCaller.IPCNetStopPlayback(strDID);
            }
        }).start();
        playback_img.stop();
        if (null != dbUtil) {
            dbUtil.close();
            dbUtil = null;
        }
        audioPlayer.AudioPlayStop();
        AudioBuffer.ClearAll();
        mBridgeService.unbindSetNull(mServiceStub);
        mBridgeService.unbindSetNull("PlayBackActivity");
        Log.d(TAG, "PlayBackActivity  onDestroy()");
    }

    private ImageView image;
    private PopupWindow imagePopupWindow = null;

    /**
     * Second-resolution timestamp, used both as the database query key and as the file name
     * prefix.
     */
    private String getStrDate() {
        String strDate = "";

        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        strDate = sdf.format(d);

        return strDate;
    }

    /**
     * Synchronized so two saves cannot interleave their count and write. The serial is the number
     * of pictures found for this camera and timestamp plus one, so it distinguishes shots within
     * the same second.
     */
    private synchronized void savePicToSDcard(Bitmap mBitmap) {
        String strDate = getStrDate();
        if (null == dbUtil) {
            dbUtil = new DatabaseUtil(PlayBackOnTimeAxisActivity.this);
        }
        dbUtil.open();
        Cursor c = dbUtil.queryVideoOrPictureByDate(strDID, strDate, "picture");
        Log.d(TAG, "takepicture cursor.size:" + c.getCount());
        int seri = c.getCount() + 1;
        Log.d(TAG, "takepicture seri:" + seri);
        Log.d(TAG, "takepicture strDate:" + strDate);
        c.close();
        FileOutputStream fos = null;
        try {
            // App-specific external storage, created on demand.
            File path = getExternalFilesDir("/S680/takepic");
            if (!path.exists()) {
                path.mkdirs();
            }
            // File name: timestamp, underscore, serial, then the camera id and ".jpg".
            File file = new File(path, strDate + "_" + seri + strDID + ".jpg");
            fos = new FileOutputStream(file);
            //设置PIC图片的质量
            if (mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                fos.flush();
                Log.d(TAG, "takepicture success");
                // The picture is recorded through BridgeService and announced with a
                // camera_media_change broadcast that carries the camera id.
                mBridgeService.createVideoOrPic(strDID, "picture", file.getAbsolutePath(), strDate);
                Intent createPicIntent = new Intent("camera_media_change");
                createPicIntent.putExtra("cameraid", strDID);
                sendBroadcast(createPicIntent);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PlayBackOnTimeAxisActivity.this, getResources().getString(R.string.ptz_takepic_ok), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PlayBackOnTimeAxisActivity.this, getResources().getString(R.string.ptz_takepic_fail), Toast.LENGTH_SHORT).show();
                }
            });
            Log.d(TAG, "exception:" + e.getMessage());
            e.printStackTrace();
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
     * Only the decoder stops here. Playback itself is restarted in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        playback_img.stopDecoder();
    }

    /**
     * Re-registers as video sink and media receiver, restarts the decoder, and calls startPlayBack
     * with an empty path. That call again requests the record config and mobile info and clears
     * mPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (null != mBridgeService) {
            mBridgeService.setPlayBackVideo(this);
            mBridgeService.setMediaStreamReciver(this);
            playback_img.startDecode();
            startPlayBack(strDID, "");
        }
        mPause = false;
    }

    /**
     * Times are packed as hhmmss. When start is after end, an end in hour zero that is below 560
     * becomes 240000, so 233000 to 300 becomes 233000 to 240000. Any other reversed pair, such as
     * 233000 to 10000, is dropped. Type 0 goes to common, 1 to move alarm and any other value to
     * sound alarm, for each bean whose date number matches.
     */
    private void AddDatePeriodBeanList(int dateNum, int type, int start, int end) {
        for (DatePeriodBean obj : mDatePeriodBeanList) {
            if (obj.GetDateNum() == dateNum) {
                if (start > end) {
                    Log.e(TAG, "period error! fix it:" + start + "-" + end);
                    if (end / 10000 == 0 && end < 560) {
                        end = 240000;
                        Log.e(TAG, "fix end to " + end);
                    } else {
                        Log.e(TAG, "drop this period!");
                        return;
                    }
                }
                if (type == 0) {
                    obj.AddCommonRecordTimePeriod(start, end);
                } else if (type == 1) {
                    obj.AddMoveAlarmRecordTimePeriod(start, end);
                } else {
                    obj.AddSoundAlarmRecordTimePeriod(start, end);
                }
            }
        }
    }

    /**
     * Returns the first cached bean with this date number, or null when the day has not been
     * requested yet.
     */
    private DatePeriodBean GetDatePeriodBeanFromList(int dateNum) {
        for (DatePeriodBean obj : mDatePeriodBeanList) {
            if (obj.GetDateNum() == dateNum) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Packs the parts as year*10000 + mon*100 + day, with mon 1-based, then searches the same way
     * as the overload above.
     */
    private DatePeriodBean GetDatePeriodBeanFromList(int year, int mon, int day) {
        int dateNum = year * 10000 + mon * 100 + day;
        for (DatePeriodBean obj : mDatePeriodBeanList) {
            if (obj.GetDateNum() == dateNum) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Returns the given id unchanged.
     */
    private String getTime(String did) {
        return did;
    }
}
