/*
 * Plays back a remote camera's recordings, identified by the device id from the intent, against a
 * 24-hour time axis for one day at a time. onCreate registers a ServiceStub and this activity with
 * BridgeService, starts native playback and asks for the recorder config. Replies reach
 * P2PMsgHandler on the UI thread: a parsed 1073 reply triggers a record-info request for the shown
 * day, and each 1075 reply fills that day's DatePeriodBean and redraws the axis. Frames arrive in
 * callBackH264Data off the UI thread and go to mHandler, which draws them and moves the time
 * labels, seek bar and axis cursor. Audio is queued in a CustomBuffer that AudioPlayer reads, and
 * the day buttons, date picker, axis and seek bar send further Cmds requests.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import fenzhi.nativecaller.NativeCaller;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.DatePeriodBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.AudioPlayer;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.CustomAudioRecorder;
import object.p2pipcam.utils.CustomBuffer;
import object.p2pipcam.utils.CustomBufferData;
import object.p2pipcam.utils.CustomBufferHead;
import object.p2pipcam.utils.OnTimeAxisViewListener;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.TimeAxisView;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayBackOnTimeAxisActivityOld extends Activity implements
		View.OnTouchListener, View.OnClickListener,
		GestureDetector.OnGestureListener, VideoAudioDataCallback
{
	private final String TAG = "PlayBackOnTimeAxisOld";
	/**
	 * Day currently shown on the axis. The day buttons and the date picker move it, and the 1073
	 * reply turns it into the yyyymmdd number for the record-info request.
	 */
	private Calendar mCalendar;

	/**
	 * Set by callBackH264Data after it allocates the first bmp, so later frames only reallocate
	 * when the width changes.
	 */
	public boolean isCreate = false;

	/**
	 * Read once when the activity object is built. onCreate and onDestroy call into it directly.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;

	private String strName;
	private String strDID;

	/**
	 * Passed as the playback file name and the seek path. Its text after the last '/' becomes the
	 * title, which for "/" is the empty string.
	 */
	private String strFilePath = "/";

	private final int VIDEO = 0;

	/**
	 * Filled by mHandler from each frame message before the frame is drawn.
	 */
	private byte videodata[] = null;
	private int videoDataLen = 0;
	private int nVideoWidth = 0;
	private int nVideoHeight = 0;

	private String videotime;

	private GestureDetector gt = new GestureDetector(this);
	private ImageButton btnBack;
	private ImageView playImg;
	private ImageView img_pause;
	private LinearLayout layoutConnPrompt;
	private TextView currenttime;
	private TextView sumtime;
	private TextView showtftime;

	private TextView datetime_tv;
	private TimeAxisView time_axis_view_id;
	private Button browse_record_files_btn;
	private TextView cur_time_tv;
	private ImageButton snapshot_btn;
	private ImageButton record_btn;
	private ImageButton listen_btn;
	private View next_day_lay, prev_day_lay;
	private View center_calendar_lay;

	private Button btn_left, btn_right, btn_play;
	private boolean isPlaySeekBar = false;
	private SeekBar playSeekBar;
	private TextView playback_title;
	/**
	 * Channel index sent as the vi argument of every remote command. Nothing shown changes it from
	 * 0.
	 */
	private int mVi = 0;

	private CustomAudioRecorder customAudioRecorder = null;
	/**
	 * Shared queue: setAudioData adds packets and AudioPlayer reads them. Start, stop and
	 * onDestroy clear it so no stale audio plays.
	 */
	private CustomBuffer AudioBuffer = null;
	private AudioPlayer audioPlayer = null;

	/**
	 * True after a stop and flipped by the pause button. While true, incoming frames and audio are
	 * dropped.
	 */
	private boolean mPause = false;
	/**
	 * Speed step sent with RemoteMediaOp. It runs 0 to 4 and wraps from 4 back to 0.
	 */
	private int mPlayForwardOrBackward = 0;
	/**
	 * Cache of one DatePeriodBean per viewed day, looked up by its yyyymmdd number. A bean is
	 * added before its record-info request goes out so that the 1075 reply finds a bean to fill.
	 */
	private ArrayList<DatePeriodBean> mDatePeriodBeanList = new ArrayList<DatePeriodBean>();
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * Request struct serialized into the recorder-config request. The reply is parsed into the
	 * next field, whose DiskInfo.Path later roots the file-browser path.
	 */
	private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
	private JSONStructProtocal.IPCNetRecordCfg_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg_st();
	/**
	 * Forwards each service message into P2PMsgHandler, carrying the id in what and the JSON text
	 * under "json", so handling runs on the handler's thread.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(String did, int msgId, String arg2) {
			Log.d(TAG, "msg:" + msgId);
			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = msgId;
			bd.putString("json", arg2);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	/**
	 * Pads to two digits, so 5 formats as "05" and 12 as "12".
	 */
	private DecimalFormat df = new DecimalFormat("00");
	private RelativeLayout bottom;
	private RelativeLayout top;
	private LinearLayout fl_playback;

	private CameraParamsBean mCameraParamsBean;

	/**
	 * Counts 1075 replies since the last 1073 reply and is used only in the log line.
	 */
	private int cnt = 0;
	private Handler P2PMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			int msgId = msg.what;
			String json = bd.getString("json");
			JSONObject json_info = null;
			try {
				json_info = new JSONObject(json);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// Text that fails to parse leaves json_info null, and the message is dropped.
			if (json_info == null) {
				return;
			}
			switch (msgId) {
			// The 1075 reply holds RecInfo with vi, a yyyymmdd date and a period array. Each
			// entry's start, end and type go to the bean cached for that date.
			case 1075:
				try {
					JSONObject jsonObject = json_info.getJSONObject("RecInfo");
					int vi = jsonObject.getInt("vi");
					int date = jsonObject.getInt("date");
					JSONArray jsonArray = jsonObject.getJSONArray("period");
					cnt++;
					Log.d(TAG, "vi" + vi + " date:" + date + " cnt:" + cnt);

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						int start = obj.getInt("start");
						int end = obj.getInt("end");
						int type = obj.getInt("type");

						AddDatePeriodBeanList(date, type, start, end);
					}
					// 只有当前显示的日期才重绘
					if (time_axis_view_id.GetCurPeriodDate() == date) {
						time_axis_view_id.RedrawAllPeriod();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				break;
			// When the 1073 reply parses, record periods are requested for the shown day. Calendar
			// months are zero-based, so month index 0 and day 9 contribute 109 to the date number.
			case 1073:
				if (mIPCNetRecordCfg_st.parseJSON(json_info)) {
					int date;
					Calendar cal = mCalendar;
					date = cal.get(Calendar.YEAR) * 10000
							+ (cal.get(Calendar.MONTH)+1) * 100
							+ cal.get(Calendar.DATE);
					Cmds.GetRemoteRecordInfo(mServiceStub, strDID, mVi, date);
					cnt = 0;
				}
				break;
			default:
				break;
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The intent data and mCalendar must be set before findView, setListener and initView read
		// them. The audio buffer and player must exist before startPlayBack clears and starts
		// them.
		super.onCreate(savedInstanceState);
		getDataFromOther();
		// Must come before setContentView, because window features cannot be requested after the
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		setContentView(R.layout.playback_timeaxis);
		mCalendar = Calendar.getInstance();
		findView();
		setListener();
		initView();
		Log.d(TAG, " playback onCreate d");

		// The stub is registered before startPlayBack so that the reply to the config request
		// reaches this screen.
		mBridgeService.setServiceStub(mServiceStub);
		mBridgeService.setPlayBackVideo(this);
		mBridgeService.setMediaStreamReciver(this);
		AudioBuffer = new CustomBuffer();
		audioPlayer = new AudioPlayer(AudioBuffer);

		startPlayBack(strDID, strFilePath);
	}

	/**
	 * Shows today's date and time and seeds the cache with today's bean, which the first 1075
	 * reply fills.
	 */
	private void initView()
	{
		datetime_tv.setText(mCalendar.get(Calendar.YEAR) + "/"
				+ (mCalendar.get(Calendar.MONTH) + 1) + "/"
				+ mCalendar.get(Calendar.DATE));
		String timeString = String.format("%d:%02d:%02d",
				mCalendar.get(Calendar.HOUR_OF_DAY),
				mCalendar.get(Calendar.MINUTE), mCalendar.get(Calendar.SECOND));
		cur_time_tv.setText(timeString);
		DatePeriodBean d = new DatePeriodBean(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH) + 1,
				mCalendar.get(Calendar.DATE));
		mDatePeriodBeanList.add(d);
		time_axis_view_id.SetDatePeriodBean(d);
		time_axis_view_id.RedrawAllPeriod();
	}

	/**
	 * Starts native playback and requests the recorder config, whose reply chains into the
	 * record-info request. It then unpauses, drops queued audio, starts the audio player and shows
	 * the playing icon.
	 */
	private void startPlayBack(String did, String filename)
	{
		NativeCaller.IPCNetStartPlayback(did, filename);
		Cmds.getAvRecorderConf(mServiceStub,
				true,
				strDID,
				mIPCNetRecordGetCfg_st.toJSONString());
		mPause = false;
		AudioBuffer.ClearAll();
		audioPlayer.AudioPlayStart();
		btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
	}

	/**
	 * Sends RemoteFileOp with op 6 and the name "null". It marks playback paused so callbacks drop
	 * data, then stops and empties the audio path.
	 */
	private void stopPlayBack(String did)
	{
		String fileName = "null";
		Cmds.RemoteFileOp(mServiceStub,
				strDID,
				mVi,
				fileName,
				6);
		mPause = true;
		audioPlayer.AudioPlayStop();
		AudioBuffer.ClearAll();
	}

	/**
	 * Sends op 20 on every press and flips mPause locally. The pressed icon means playing and the
	 * normal icon means paused.
	 */
	private void pausePlayBack(String did)
	{
		String fileName = "null";
		Cmds.RemoteFileOp(mServiceStub,
				strDID,
				mVi,
				fileName,
				20);
		if (mPause) {
			mPause = false;
			btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
		}
		else {
			mPause = true;
			btn_play.setBackgroundResource(R.drawable.video_play_play_normal);
		}
	}

	/**
	 * A paused stream resumes at step 0. Otherwise the step advances, so four presses from 0 give
	 * 4 and a fifth gives 0, and a negative step resets to 0. The step is then sent with op 4.
	 */
	private void fastForward(String did)
	{
		if (mPause) {
			mPause = false;
			btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
			mPlayForwardOrBackward = 0;
		}
		else if (mPlayForwardOrBackward >= 0) {
			mPlayForwardOrBackward++;
			if (mPlayForwardOrBackward > 4) {
				mPlayForwardOrBackward = 0;
			}
		}
		else if (mPlayForwardOrBackward < 0) {
			mPlayForwardOrBackward = 0;
		}
		String fileName = "null";
		Cmds.RemoteMediaOp(mServiceStub,
				strDID,
				mVi,
				fileName,
				4,
				mPlayForwardOrBackward);
	}

	/**
	 * Uses the same stepping as fastForward but sends op 2.
	 */
	private void fastBackward(String did)
	{
		if (mPause) {
			mPause = false;
			btn_play.setBackgroundResource(R.drawable.video_play_play_pressed);
			mPlayForwardOrBackward = 0;
		}
		else if (mPlayForwardOrBackward >= 0) {
			mPlayForwardOrBackward++;
			if (mPlayForwardOrBackward > 4) {
				mPlayForwardOrBackward = 0;
			}
		}
		else if (mPlayForwardOrBackward < 0) {
			mPlayForwardOrBackward = 0;
		}
		String fileName = "null";
		Cmds.RemoteMediaOp(mServiceStub,
				strDID,
				mVi,
				fileName,
				2,
				mPlayForwardOrBackward);
	}

	private void setListener()
	{
		snapshot_btn.setOnClickListener(this);
		record_btn.setOnClickListener(this);
		listen_btn.setOnClickListener(this);
		browse_record_files_btn.setOnClickListener(this);
		// Seek bar units are seconds: the max is mDuration and the progress comes from each
		// frame's t. Releasing within two seconds after the drag start is ignored, so from 100 a
		// release at 101 sends nothing while 102 sends 102,000,000.
		playSeekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						int setTime = seekBar.getProgress();
						Log.d(TAG, "onStopTrackingTouch progress:" + setTime);
						if (setTime >= mSeekCur &&
								setTime < mSeekCur + 2) {
							return;
						}
						// The connect prompt stays until mHandler receives the next frame, and
						// mSeek arms the frame filter in callBackH264Data.
						layoutConnPrompt.setVisibility(View.VISIBLE);
						mSeek = setTime;

						Cmds.RemoteFileSeek(mServiceStub,
								strDID,
								mVi,
								strFilePath,
								setTime * 1000 * 1000);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Start position of the drag, used both by the ignore window above and by
						// the post-seek frame filter.
						mSeekCur = seekBar.getProgress();
						Log.d(TAG,
								"onStartTrackingTouch progress:"
										+ seekBar.getProgress());
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});
		// The back button runs exit and then finish.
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
		// The axis view handles its own touches and reports the chosen time through the listener
		// below.
		time_axis_view_id.setOnTouchListener(time_axis_view_id);
		time_axis_view_id.setOnTimeAxisViewListener(
				new OnTimeAxisViewListener() {
					// The chosen time becomes seconds of day, so 1:02:03 gives 3723. DevRecOp gets
					// the date as yyyymmdd and the time as hhmmss, so 1:02:03 is sent as 10203
					// with op 0.
					@Override
					public void OnTimeAxisChanged(int year, int month, int day,
							int hour, int minute, int second) {
						String timeString = String.format("%d:%02d:%02d", hour,
								minute, second);
						Log.d(TAG, "set " + timeString);
						cur_time_tv.setText(timeString);
						if (img_pause.getVisibility() == View.VISIBLE) {
							img_pause.setVisibility(View.GONE);
						}
						if (layoutConnPrompt.getVisibility() != View.VISIBLE) {
							layoutConnPrompt.setVisibility(View.VISIBLE);
						}
						mPlayPos = hour * 3600 + minute * 60 + second;
						Cmds.DevRecOp(mServiceStub,
								strDID,
								mVi,
								year * 10000 + month * 100 + day,
								hour * 10000 + minute * 100 + second,
								0);
					}
				});
		// Sends op 6 first to stop the current file, then moves one day forward. The next-day
		// control is hidden once the shown day reaches today. The yyyymmdd sums compare correctly
		// because month and day each fit in two digits.
		next_day_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fileName = "null";
				Cmds.RemoteFileOp(mServiceStub, strDID, mVi, fileName,
						6);
				Calendar tmpCalendar = Calendar.getInstance();
				mCalendar.add(Calendar.DATE, 1);
				if (mCalendar.get(Calendar.YEAR) * 10000
						+ (mCalendar.get(Calendar.MONTH) + 1) * 100
						+ mCalendar.get(Calendar.DATE) >= tmpCalendar
							.get(Calendar.YEAR) * 10000
						+ (tmpCalendar.get(Calendar.MONTH) + 1) * 100
						+ tmpCalendar.get(Calendar.DATE)) {
					next_day_lay.setVisibility(View.GONE);
				}
				datetime_tv.setText(mCalendar.get(Calendar.YEAR) + "/"
						+ (mCalendar.get(Calendar.MONTH) + 1) + "/"
						+ mCalendar.get(Calendar.DATE));
				DatePeriodBean d = GetDatePeriodBeanFromList(mCalendar
						.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH) + 1,
						mCalendar.get(Calendar.DATE));
				// A day viewed for the first time is cached and its periods requested. A cached
				// day is redrawn from what is already stored.
				if (d == null) {
					d = new DatePeriodBean(
							mCalendar.get(Calendar.YEAR),
							mCalendar.get(Calendar.MONTH) + 1,
							mCalendar.get(Calendar.DATE));
					int date = d.GetDateNum();
					mDatePeriodBeanList.add(d);
					Cmds.GetRemoteRecordInfo(mServiceStub, strDID, mVi, date);
				}
				time_axis_view_id.SetDatePeriodBean(d);
				time_axis_view_id.RedrawAllPeriod();
			}
		});
		// Moves one day back after the same op 6 stop. The result is always before today, so the
		// next-day control is shown again.
		prev_day_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fileName = "null";
				Cmds.RemoteFileOp(mServiceStub, strDID, mVi, fileName,
						6);
				mCalendar.add(Calendar.DATE, -1);
				if (next_day_lay.getVisibility() != View.VISIBLE) {
					next_day_lay.setVisibility(View.VISIBLE);
				}
				datetime_tv.setText(mCalendar.get(Calendar.YEAR) + "/"
						+ (mCalendar.get(Calendar.MONTH) + 1) + "/"
						+ mCalendar.get(Calendar.DATE));
				DatePeriodBean d = GetDatePeriodBeanFromList(mCalendar
						.get(Calendar.YEAR),
						mCalendar.get(Calendar.MONTH) + 1,
						mCalendar.get(Calendar.DATE));
				if (d == null) {
					d = new DatePeriodBean(
							mCalendar.get(Calendar.YEAR),
							mCalendar.get(Calendar.MONTH) + 1,
							mCalendar.get(Calendar.DATE));
					int date = d.GetDateNum();
					mDatePeriodBeanList.add(d);
					Cmds.GetRemoteRecordInfo(mServiceStub, strDID, mVi, date);
				}
				time_axis_view_id.SetDatePeriodBean(d);
				time_axis_view_id.RedrawAllPeriod();
			}
		});

		center_calendar_lay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the shown day. Its month is zero-based like Calendar's,
				// hence the +1 when building date numbers.
				int mYear = mCalendar.get(mCalendar.YEAR);
				int mMonth = mCalendar.get(mCalendar.MONTH);
				int mDay = mCalendar.get(mCalendar.DAY_OF_MONTH);
				DatePickerDialog datePickerDialog =
						new DatePickerDialog(PlayBackOnTimeAxisActivityOld.this,
								new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view,
											int year,
											int month, int dayOfMonth) {
										Calendar tmpCalendar = Calendar
												.getInstance();
										int myDate = year * 10000
												+ (month + 1) * 100
												+ dayOfMonth;
										int lastDate = tmpCalendar
												.get(Calendar.YEAR) * 10000
												+ (tmpCalendar.get(Calendar.MONTH) + 1) * 100
												+
												tmpCalendar
														.get(Calendar.DATE);
										// A day after today is rejected and nothing changes.
										if (myDate > lastDate) {
											return;
										}
										mCalendar.set(Calendar.YEAR, year);
										mCalendar.set(Calendar.MONTH, month);
										mCalendar.set(Calendar.DATE,
												dayOfMonth);
										// The next-day control is re-shown only for a date
										// strictly before today, and hidden for today.
										if (myDate < lastDate &&
												next_day_lay.getVisibility() != View.VISIBLE) {
											next_day_lay
													.setVisibility(View.VISIBLE);
										}
										if (myDate == lastDate) {
											next_day_lay.setVisibility(View.GONE);
										}
										datetime_tv.setText(year + "/"
												+ (month + 1) + "/"
												+ dayOfMonth);
										DatePeriodBean d = GetDatePeriodBeanFromList(
												year, month + 1, dayOfMonth);
										if (d == null) {
											d = new DatePeriodBean(year,
													month + 1, dayOfMonth);
											int date = d.GetDateNum();
											mDatePeriodBeanList.add(d);
											Cmds.GetRemoteRecordInfo(
													mServiceStub,
													strDID,
													mVi,
													date);
										}
										time_axis_view_id.SetDatePeriodBean(d);
										time_axis_view_id.RedrawAllPeriod();
									}
								},
								mYear, mMonth, mDay);
				datePickerDialog.show();
			}
		});

	}

	/**
	 * Only the browse button is handled. It opens the file list at DiskInfo.Path plus "/" and a
	 * "%04d%02d/%02d" date, so month index 2 and day 5 end the path with "03/05". DiskInfo.Path
	 * comes from the parsed 1073 reply.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settimg_iv:
			int mYear = mCalendar.get(mCalendar.YEAR);
			int mMonth = mCalendar.get(mCalendar.MONTH);
			int mDay = mCalendar.get(mCalendar.DAY_OF_MONTH);
			String date = String.format("%04d%02d/%02d", mYear, mMonth + 1,
					mDay);
			Intent intent2 = new Intent(PlayBackOnTimeAxisActivityOld.this,
					RemoteVideoListActivity.class);
			intent2.putExtra("cameraid", mCameraParamsBean.getDid());
			intent2.putExtra("path", mIPCNetRecordCfg_st.DiskInfo.Path + "/" + date);

			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/**
	 * Turns seconds of day into h:mm:ss, so 3723 shows 1:02:03, and moves the axis cursor there.
	 */
	private void SetPlayPos(int pos_sec) {
		Log.d(TAG, "pos_sec:" + pos_sec);
		mPlayPos = pos_sec;
		int hour = mPlayPos / 3600;
		int minute = mPlayPos % 3600 / 60;
		int second = mPlayPos % 60;

		String timeString = String.format("%d:%02d:%02d", hour, minute, second);
		Log.d(TAG, "set " + timeString);
		cur_time_tv.setText(timeString);
		time_axis_view_id.SetCurPos(mPlayPos);
	}

	/**
	 * Runs stopPlayBack on a worker thread, then discards frame messages still pending in
	 * mHandler.
	 */
	private void exit()
	{
		new Thread(
				new Runnable() {
					public void run()
					{
						stopPlayBack(strDID);
						mHandler.removeCallbacksAndMessages(null);
					}
				}).start();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops playback through exit before the default back handling runs.
	 */
	@Override
	public void onBackPressed()
	{
		exit();
		finish();
		super.onBackPressed();
	}

	/**
	 * Whether the top and bottom bars are visible. Both onTouchEvent and onDown flip it.
	 */
	private boolean isShow = true;// 显示

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (isPortriat) {// 竖屏时不处理，只在横屏时切换控件的显示和隐藏
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {// 手指按下时

			if (isShow) {
				isShow = false;
				top.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
			} else {
				isShow = true;
				top.setVisibility(View.VISIBLE);
				bottom.setVisibility(View.VISIBLE);
			}
		}

		return false;
	}

	/**
	 * Reads the "camera_name" and "cameraid" extras and looks up the camera's parameters by that
	 * id.
	 */
	private void getDataFromOther() {
		Intent intent = getIntent();
		strName = intent.getStringExtra("camera_name");
		strDID = intent.getStringExtra("cameraid");
		mCameraParamsBean = BridgeService.getCameraBean(strDID);
	}

	private void findView() {
		// The shared layout's playback_img is the newer screen's texture view: the frames this
		// screen draws as bitmaps go to its image view.
		playImg = (ImageView) findViewById(R.id.showimageview1);
		playImg.setVisibility(View.VISIBLE);
		findViewById(R.id.playback_img).setVisibility(View.GONE);
		img_pause = (ImageView) findViewById(R.id.img_pause);
		layoutConnPrompt = (LinearLayout) findViewById(R.id.layout_connect_prompt);
		playSeekBar = (SeekBar) findViewById(R.id.playback_seekbar);
		currenttime = (TextView) findViewById(R.id.currenttime);
		sumtime = (TextView) findViewById(R.id.sumtime);
		showtftime = (TextView) findViewById(R.id.showvideotimetf);
		showtftime.setText(getTime(videotime));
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
		time_axis_view_id = (TimeAxisView) findViewById(R.id.time_axis_view_id);
		fl_playback = (LinearLayout) findViewById(R.id.fl_playback);

		// The title is the text after the last '/' of the file path.
		if (strFilePath != null) {
			String strshow = strFilePath.substring(strFilePath.lastIndexOf("/") + 1);
			playback_title.setText(strshow);
		}
		// Formats mDuration seconds, so 10 shows 00:00:10. That value is also the seek bar max,
		// which keeps progress in seconds.
		int hour = mDuration / 3600;
		int minute = mDuration / 60 % 60;
		int second = mDuration % 60;
		String strAllTime = df.format(hour) + ":" + df.format(minute) + ":"
				+ df.format(second);
		sumtime.setText(strAllTime);
		playSeekBar.setMax(mDuration);

		top = (RelativeLayout) findViewById(R.id.top);
		bottom = (RelativeLayout) findViewById(R.id.bottom);
	}

	/**
	 * isPortriat is toggled on each call rather than read from newConfig. Landscape goes full
	 * screen. Portrait clears full screen, resets the playback layout and shows both bars.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		isPortriat = !isPortriat;

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			final WindowManager.LayoutParams attrs = getWindow()
					.getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

			fl_playback.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			if (top.getVisibility() != View.VISIBLE) {
				top.setVisibility(View.VISIBLE);
			}
			if (bottom.getVisibility() != View.VISIBLE) {
				bottom.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Last second passed to SetPlayPos, so the axis and time label change once per second instead
	 * of on every frame.
	 */
	private int mPlayedTimePos = 0;
	/**
	 * Written by callBackH264Data on the callback thread and by mHandler on the UI thread.
	 */
	Bitmap	bmp = null;
	/**
	 * Built during activity construction, so it runs on the main thread and may touch views. The
	 * first frame after a connect or seek hides the prompt.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (layoutConnPrompt.getVisibility() == View.VISIBLE) {
				layoutConnPrompt.setVisibility(View.GONE);
				if (img_pause.getVisibility() == View.VISIBLE) {
					img_pause.setVisibility(View.GONE);
				}

			}

			Bundle bd = msg.getData();
			videodata = (byte[]) msg.obj;
			nVideoWidth = bd.getInt("width");
			nVideoHeight = bd.getInt("height");
			videoDataLen = bd.getInt("len");

			// t is the frame timestamp cut to int seconds, and it drives the labels, the seek bar
			// and the axis.
			int sec = bd.getInt("t");
			int hour = sec / 3600;
			int minute = sec / 60 % 60;
			int second = sec % 60;
			if (mPlayedTimePos != sec) {
				SetPlayPos(sec);
				mPlayedTimePos = sec;
			}
			String nowTime = df.format(hour) + ":" + df.format(minute) + ":"
					+ df.format(second);
			currenttime.setText(nowTime);
			playSeekBar.setProgress(sec);

			switch (msg.what)
			{
			// Raw pixels are copied into bmp, which is (re-)created here at the frame size in RGB_565
			// when it does not match, two bytes per pixel. A 640x360 frame therefore needs 460,800 bytes.
			case 1:
				// 原始像素数据
				if (nVideoHeight == 0 || nVideoWidth == 0){
					Log.e(TAG, "无效数据");
					return;
				}
				ByteBuffer Y = ByteBuffer.wrap(videodata);
				Bitmap frame = bmp;
				if (null == frame || frame.getWidth() != nVideoWidth
						|| frame.getHeight() != nVideoHeight) {
					frame = Bitmap.createBitmap(nVideoWidth, nVideoHeight, Bitmap.Config.RGB_565);
					bmp = frame;
				}
				frame.copyPixelsFromBuffer(Y);
				playImg.setImageBitmap(frame);
				break;
			// Compressed image data is decoded with BitmapFactory. Data that does not decode is
			// dropped and the previous image stays on screen.
			case 2:
				bmp = BitmapFactory.decodeByteArray(videodata, 0, videoDataLen);
				Log.i(TAG, "bmp:" + bmp);
				if (null == bmp) {
					return;
				}
				playImg.setImageBitmap(bmp);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Left empty; frames come through callBackH264Data.
	 */
	@Override
	public void setVideoData(String did, byte[] data, int datatype, int framno,
			int width, int height, int framcnt, long t) {
	}

	/**
	 * Adds a period to every cached bean with this date, and does nothing if none matches. When
	 * start > end and end is 10000 or more, the period is dropped; 220000 to 13000 is dropped. A
	 * smaller end is taken as past midnight and clamped, so 233000 to 1500 becomes 233000 to
	 * 240000.
	 */
	private void AddDatePeriodBeanList(int date, int type, int start, int end) {
		for (DatePeriodBean d : mDatePeriodBeanList) {
			if (d.GetDateNum() != date) {
				continue;
			}
			if (start > end) {
				Log.e(TAG, "period error! fix it");
				if (end / 10000 != 0) {
					Log.e(TAG, "drop this period!");
					return;
				}
				end = 240000;
				Log.e(TAG, "fix end to " + end);
			}
			// Type 0 is stored as a common period, type 1 as a move-alarm period and any other
			// type as a sound-alarm period.
			if (type == 0) {
				d.AddCommonRecordTimePeriod(start, end);
			}
			else if (type == 1) {
				d.AddMoveAlarmRecordTimePeriod(start, end);
			}
			else {
				d.AddSoundAlarmRecordTimePeriod(start, end);
			}
		}
	}

	private DatePeriodBean GetDatePeriodBeanFromList(int date) {
		for (DatePeriodBean d : mDatePeriodBeanList) {
			if (d.GetDateNum() != date) {
				continue;
			}
			return d;
		}
		return null;
	}

	/**
	 * Builds the yyyymmdd number from a one-based month and returns the first cached bean with it,
	 * or null.
	 */
	private DatePeriodBean GetDatePeriodBeanFromList(int year, int month,
			int day) {
		int date = year * 10000 + month * 100 + day;
		for (DatePeriodBean d : mDatePeriodBeanList) {
			if (d.GetDateNum() != date) {
				continue;
			}
			return d;
		}
		return null;
	}

	/**
	 * Only landscape lets onTouchEvent toggle the bars.
	 */
	private boolean isPortriat = true;// 默认竖屏

	private int mDuration = 10;
	/**
	 * Current playback position in seconds of day.
	 */
	private int mPlayPos = 0;
	private String getTime(String time) {
		return time;
	}

	Bitmap bitmap = null;

	/* 此处回调不在UI线程，不能在此处理UI操作 */
	@Override
	public void callBackH264Data(String did, byte[] h264Data, int type,
			int size, int width, int height, long timestamp) {
		// Frames arriving while paused are discarded before any bitmap work.
		if (mPause)
			return;
		// The first frame allocates bmp at its size. Later frames reallocate it when the width
		// changes.
		if (isCreate) {
			if (null != bmp && width != bmp.getWidth()) {
				isCreate = true;
				bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			}
		}
		else {
			isCreate = true;
			bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		}

		// After a seek, frames are dropped until the timestamp moves at least 5 past mSeekCur in
		// the seek direction; from 100 toward 200, frames with t below 105 are skipped. mSeek then
		// returns to -1.
		if (mSeek > 0) {
			if (mSeek > mSeekCur) {
				if (timestamp < mSeekCur + 5)
					return;
			}
			else {
				if (timestamp > mSeekCur - 5)
					return;
			}
			mSeek = -1;
		}

		Message msg = new Message();
		Bundle bd = new Bundle();
		bd.putInt("height", height);
		bd.putInt("width", width);
		bd.putInt("len", size);
		bd.putInt("t", (int)timestamp);
		msg.obj = h264Data;
		msg.setData(bd);

		// Type 1 goes to mHandler's raw-pixel branch, and any other type to the decode branch.
		if (type == 1) {
			msg.what = 1;
		}
		else {
			msg.what = 2;
		}
		mHandler.sendMessage(msg);
	}

	@Override
	public void setAudioData(byte[] pcm, int len, int time) {
		if (mPause)
			return;
		if (audioPlayer.isAudioPlaying() == false)
			return;
		CustomBufferHead head = new CustomBufferHead();
		CustomBufferData c_data = new CustomBufferData();
		head.length = len;
		head.startcode = AUDIO_BUFFER_START_CODE;
		c_data.head = head;
		c_data.type = time;
		c_data.data = pcm;
		AudioBuffer.addData(c_data);
	}

	/**
	 * Native stop runs on a worker thread, then the audio path stops and both the stub and the
	 * "PlayBackActivity" registration are removed from the service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		new Thread(new Runnable() {
			@Override
			public void run() {
				NativeCaller.IPCNetStopPlayback(strDID);
			}
		}).start();

		audioPlayer.AudioPlayStop();
		AudioBuffer.ClearAll();
		mBridgeService.unbindSetNull(mServiceStub);
		mBridgeService.unbindSetNull("PlayBackActivity");
		Log.d(TAG, "PlayBackActivity  onDestroy()");
	}

	/**
	 * Start code written into every queued audio packet header.
	 */
	private static final int AUDIO_BUFFER_START_CODE = 0xFF00FF;

	/**
	 * Toggles the bars the same way as onTouchEvent but without the portrait check.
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

	/**
	 * This and the remaining gesture callbacks do nothing and return false, leaving each event
	 * unconsumed.
	 */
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

	/**
	 * Target second of a pending seek, or -1 when none is pending. mSeekCur holds the progress
	 * when the drag began.
	 */
	private long mSeek = -1;
	private long mSeekCur = -1;

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}
}
