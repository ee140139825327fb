/*
 * Shows and edits a camera's SD-card recording settings: capacity, card status, overwrite, clip
 * duration, stream channel, mode, the recording switch and a per-day schedule. onCreate looks up
 * the camera bean from the "cameraid" extra and builds the views. It then registers mServiceStub
 * with the bridge service and requests the recorder configuration on a background thread. Replies
 * reach mServiceStub and are forwarded as Messages to P2PMsgHandler, where a 1073 reply fills
 * mIPCNetRecordCfg_st and the widgets. Most widget listeners write straight into
 * mIPCNetRecordCfg_st, which setSDCardSchedule sends back when OK is pressed. A progress dialog
 * covers the requests and is dismissed by a reply or by a delayed runnable.
 */
package com.dorsavik.s680;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import object.p2pipcam.adapter.RecorderScheduleListAdapter;
import object.p2pipcam.adapter.TimerDurationListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click, checked-change and item-click interfaces itself, so this one instance
 * handles the buttons and the overwrite checkbox, telling them apart by view id.
 */
public class SettingSDCardActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
	private static final String  TAG="SettingSDCardActivity";
	private TextView tvSdTotal = null;
	private TextView tvSdRemain = null;
	private TextView sdcard_status_tv = null;
	private Button btnFormat = null;
	private CheckBox cbxConverage = null;
	private EditText editRecordLength = null;
	private CheckBox cbxRecordTime = null;
	private ImageButton btnBack = null;
	private ComboBox record_mode_cb;
	private ComboBox mRecordDurationListView;
	private ComboBox stream_channel_cb;
	private CheckBox remote_video_record_enable_cb;
	private String[] mRecorDurationListStr;
	/**
	 * Position picked in stream_channel_cb. It is copied into Ch only when setSDCardSchedule runs,
	 * and each 1073 reply resets it from the device's Ch.
	 */
	private int mRecoCh = 0;
	private Button btnOk = null;
	/**
	 * Delay in milliseconds before runnable may dismiss the loading dialog; a format request
	 * replaces it with 50000.
	 */
	private final int TIMEOUT = 3000;
	private String strDID = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Read by runnable: while false, the delayed run dismisses the progress dialog.
	 */
	private boolean successFlag = false;
	/**
	 * Codes for handler's what field. FAILED shows a failure toast, SUCCESS shows a success toast
	 * and closes the screen, and PARAMS does nothing.
	 */
	private final int FAILED = 0x00;
	private final int SUCCESS = 0x01;
	private final int PARAMS = 0x02;
	private int mSensorIndex = 0;
	/**
	 * Capacities in MB as reported in DiskInfo. While the total is 0 or less, the format button
	 * shows a toast instead of the dialog.
	 */
	private int mTotalCapacity = 0;
	private int mRemainCapacity = 0;
	private int mPackageType = 0;
	/**
	 * Default until a 1073 reply overwrites it with ReserveSize.
	 */
	private int mReserveSize = 100;
	private Button cancel_btn;
	private TextView rec_time_tv;
	private TextView resl_tv;
	private TextView sd_used_percentage_tv;
	private View view;
	

	/**
	 * Read once when the activity object is created, so BridgeService.mSelf must already be set by
	 * then.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;

	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * Request structure for reading the config; Vi and Path are filled before each
	 * getAvRecorderConf call.
	 */
	private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
	/**
	 * Working copy of the recorder config. parseJSON fills it on a 1073 reply, the listeners edit
	 * it, and setSDCardSchedule serializes it.
	 */
	private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();
	private String[] mRecoChListStr;
	private String[] mRecModeList;
	private CheckBox sdcard_more_setting_cb;
	private CameraParamsBean mCameraParamsBean;
	/**
	 * Starts as the bean's root dir and is replaced by DiskInfo.Path on each 1073 reply, so a
	 * refresh after formatting asks for the path the device last reported.
	 */
	private String mStorageRootDir;
	private ImageView capacity_imgview;
	private RecorderScheduleListAdapter mAdapter;
	private ListView mListView;
	/**
	 * Eight rows, indexes 0 to 7, shown by mAdapter; after a config reply, row i mirrors
	 * RecTime[i].
	 */
	private ArrayList<RecorderScheduleListAdapter.RecorderSchedule> mScheduleList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first because the request thread and several handlers need strDID and
		// mCameraParamsBean. Calling finish() here does not stop the rest of onCreate, which is
		// why the thread below checks for a null bean.
		getDataFromOther();

		{
			// Must come before setContentView, because a window feature cannot be requested once
			// content has been added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup mContentView = (ViewGroup) window.getDecorView();
			int statusBarHeight = getStatusBarHeight(SettingSDCardActivity.this);
			// colored view behind the translucent status bar
			view = new View(this);
			view.setLayoutParams(new ViewGroup.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					statusBarHeight));

			view.setBackgroundColor(getResources().getColor(
					R.color.color_top_bg));
			mContentView.addView(view);

			setContentView(R.layout.settingsdcard);

		}

		// The spinner stays up until a reply dismisses it or runnable fires after TIMEOUT ms.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.sdcard_getparams));
		progressDialog.show();

		handler.postDelayed(runnable, TIMEOUT);
		// findView must run after setContentView and before setLister, which attaches listeners to
		// the views that findView looks up.
		findView();
		setLister();
        
		mScheduleList = new ArrayList<>();
		// The adapter must exist before initScheduleList, which creates its rows through
		// mAdapter.new RecorderSchedule().
		mAdapter = new RecorderScheduleListAdapter(SettingSDCardActivity.this, mScheduleList);
		mListView.setAdapter(mAdapter);
		initScheduleList();
		mListView.setOnItemClickListener(this);
		mAdapter.notifyDataSetChanged();
		// The stub is registered before the request is sent, so the reply is routed to this
		// screen.
		mBridgeService.setServiceStub(mServiceStub);
		// The request is sent off the main thread, and its reply arrives through mServiceStub.
		new Thread(new Runnable() {
			public void run() {
				if (mCameraParamsBean == null) {
					return;
				}

				mIPCNetRecordGetCfg_st.Vi = mSensorIndex;
				mIPCNetRecordGetCfg_st.Path = mStorageRootDir;
				Cmds.getAvRecorderConf(mServiceStub,
						mCameraParamsBean.oldProtocal, strDID,
						mIPCNetRecordGetCfg_st.toJSONString());
			}
		}).start();

	}

	/*   
	  * 获取状态栏高度 */
	private   static   int   getStatusBarHeight (Activity   activity)   {
	        // Looks up the platform dimen "status_bar_height" by name and returns its size as an
	        // integer pixel offset.
	        Resources resources   =   activity.getResources();
	        int resourceId   =  resources.getIdentifier("status_bar_height", "dimen", "android");
	        Log.e("TAG",resourceId  + " -> " + resources.getDimensionPixelOffset(resourceId));
	        return   resources.getDimensionPixelOffset(resourceId);
	}
	
	/**
	 * Resets the list to eight default rows, each with both periods from 00:00:00 to 11:59:59,
	 * until a config reply overwrites them.
	 */
	private void initScheduleList() {
		mScheduleList.clear();
		for(int i=0; i< 8; i++) {
		RecorderScheduleListAdapter.RecorderSchedule bean = mAdapter.new RecorderSchedule();
		bean.index= i;
		bean.start1 = "00:00:00";
		bean.start2 = "00:00:00";
		bean.end1 = "11:59:59";
		bean.end2 = "11:59:59";
		mScheduleList.add(bean);
		}
		mAdapter.notifyDataSetChanged();
		setListViewHeightBasedOnChildren(mListView);
		Log.e("mScheduleList", String.valueOf(mScheduleList.size()));
	}

	/**
	 * Reads the camera id from the "cameraid" extra and fetches its bean. If there is no bean, the
	 * activity finishes and mStorageRootDir stays null.
	 */
	private void getDataFromOther() {
		strDID = getIntent().getStringExtra("cameraid");
		Log.i("info", "did:" + strDID);
		mCameraParamsBean = BridgeService.getCameraBean(strDID);
		if (mCameraParamsBean != null) {
			mStorageRootDir = mCameraParamsBean.mStorageRootDir;
		} else {
			finish();
		}
	}

	/**
	 * Wires the listeners and fills the three combo boxes. The duration list starts with a single
	 * placeholder entry until a 1073 reply supplies RecMinsOption.
	 */
	private void setLister() {
		btnBack.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		btnFormat.setOnClickListener(this);
		cbxConverage.setOnCheckedChangeListener(this);
		cbxRecordTime.setOnCheckedChangeListener(this);

		findViewById(R.id.record_time_lay).setOnClickListener(this);
		mRecorDurationListStr = new String[1];
		mRecorDurationListStr[0] = "2";

		mRecordDurationListView.setData(mRecorDurationListStr);
		mRecordDurationListView
				.setListViewOnClickListener(new RecordDurationListClickListener());

		// Position 0 is the master stream and 1 the slave; RecordChannelListClickListener stores
		// the picked position in mRecoCh.
		mRecoChListStr = new String[2];
		mRecoChListStr[0] = getResources().getString(R.string.record_channel_master);
		mRecoChListStr[1] = getResources().getString(R.string.record_channel_slave);
		stream_channel_cb.setData(mRecoChListStr);
		stream_channel_cb
				.setListViewOnClickListener(new RecordChannelListClickListener());

		mRecModeList = new String[2];
		mRecModeList[0] = getResources().getString(R.string.record_mode_auto);
		mRecModeList[1] = getResources().getString(R.string.record_mode_manual);
		record_mode_cb.setData(mRecModeList);
		record_mode_cb
				.setListViewOnClickListener(new ComboBox.ListViewItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// Mode stores the picked position directly, so its values follow the order
						// of mRecModeList: 0 is auto and 1 is manual.
						mIPCNetRecordCfg_st.Mode = position;
					}
				});
		// This checkbox only shows or hides the schedule list.
		sdcard_more_setting_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mListView.setVisibility(View.VISIBLE);
				} else {
					mListView.setVisibility(View.GONE);
				}
			}
		});
        //SD卡录像开关
		remote_video_record_enable_cb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Writes Enable into the config and swaps the switch's background to
						// match.
						mIPCNetRecordCfg_st.Enable = isChecked;
						if(isChecked){
							remote_video_record_enable_cb.setBackgroundResource(R.drawable.btn_enable);
						}else{
							remote_video_record_enable_cb.setBackgroundResource(R.drawable.btn_disable);
						}
						
						// Checks rows 1 to 7. If none is enabled, row 0 follows the switch. For
						// example, if only row 3 is enabled and the switch is toggled, row 0 is
						// left as it was.
						boolean isSelectList = false;
						for (int i = 1; i < 8; i++) {
							RecorderScheduleListAdapter.RecorderSchedule s = mScheduleList.get(i);
							if (mScheduleList.get(i).enable) {
								isSelectList = true;
							}
						}
						
						if (!isSelectList) {
							mScheduleList.get(0).enable = isChecked;
							mAdapter.notifyDataSetChanged();
						}

					}
				});

	}

	@Override
	protected void onPause() {
		// Sets the transition animation before the activity pauses.
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	/**
	 * Binds each widget field to its view in the settingsdcard layout; any field used before this
	 * runs is still null.
	 */
	@SuppressWarnings("static-access")
	private void findView() {
		tvSdTotal = (TextView) this.findViewById(R.id.tv_sd_total);
		tvSdRemain = (TextView) this.findViewById(R.id.tv_sd_remain);
		sdcard_status_tv = (TextView) this.findViewById(R.id.sdcard_status_tv);
		btnFormat = (Button) this.findViewById(R.id.btn_format);
		cbxConverage = (CheckBox) this.findViewById(R.id.cbx_coverage);
		record_mode_cb = (ComboBox) findViewById(R.id.record_mode_cb);
		sdcard_more_setting_cb = (CheckBox) findViewById(R.id.sdcard_more_setting_cb);
		remote_video_record_enable_cb = (CheckBox) findViewById(R.id.remote_video_record_enable_cb);

		editRecordLength = (EditText) this.findViewById(R.id.edit_record_length);
		cbxRecordTime = (CheckBox) this.findViewById(R.id.cbx_record_time);
		btnBack = (ImageButton) this.findViewById(R.id.back);
		btnOk = (Button) this.findViewById(R.id.ok);
		cancel_btn = (Button) this.findViewById(R.id.cancel_btn);
		mRecordDurationListView = (ComboBox) this.findViewById(R.id.record_duration_cb);
		stream_channel_cb = (ComboBox) findViewById(R.id.stream_channel_cb);
	    capacity_imgview = (ImageView) findViewById(R.id.capacity_imgview);
	    mListView = (ListView) findViewById(R.id.record_time_listview);
	    rec_time_tv = (TextView) findViewById(R.id.rec_time_tv);
	    resl_tv = (TextView) this.findViewById(R.id.resl_tv);
	    sd_used_percentage_tv = (TextView) findViewById(R.id.sd_used_percentage_tv);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters mServiceStub so that later replies no longer reach this destroyed activity.
		mBridgeService.unbindSetNull(mServiceStub);
	};

	@Override
	public void onClick(View sourceView) {
		switch (sourceView.getId()) {
		case R.id.back:
		case R.id.cancel_btn:{
			this.finish();
			break;
		}
		case R.id.btn_format:
			// A total capacity of 0 or less, which is also the value before any config reply, is
			// treated as no card inserted.
			if (mTotalCapacity <= 0) {
				showToast(R.string.sdcard_no_inserted_format_faile);
				break;
			}
			showFormatDialog();
			break;
		case R.id.ok:
			// Sends the edited config; the screen closes only after a 1071 reply whose ret is 0 or
			// 100.
			setSDCardSchedule();
			break;
		case R.id.record_time_lay:{
			Intent intent = new Intent(SettingSDCardActivity.this,SettingTimerActivity.class);
			intent.putExtra("cameraid", strDID);
			// Hands the RecTime array to the bridge service before opening the timer screen;
			// onActivityResult matches request code 100.
			mBridgeService.setCurTimerSetting(mIPCNetRecordCfg_st.RecTime);
			startActivityForResult(intent, 100);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Asks for confirmation before formatting; cancel only closes the dialog.
	 */
	void showFormatDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.sdcard_formatsd)
				.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Replaces the pending timeout with a 50000 ms one so the spinner
								// stays up while the card formats; the 1508 branch dismisses it.
								handler.removeCallbacks(runnable);
								handler.postDelayed(runnable, 50000);
								progressDialog.show();
								Cmds.IPCNetFormatDisk(mServiceStub,
										mCameraParamsBean.did);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Builds and sends the set request. Vi is fixed at 0 and Ch takes mRecoCh, while the other
	 * fields already hold the listeners' edits.
	 */
	private void setSDCardSchedule() {
		mIPCNetRecordCfg_st.Vi = 0;
		mIPCNetRecordCfg_st.Ch = mRecoCh;
		boolean hasEnable = false;
		// hasEnable becomes true at the first non-null RecTime entry that is enabled and has at
		// least one period.
		for (JSONStructProtocal.IPCNetTimerCfg_st recTime : mIPCNetRecordCfg_st.RecTime) {
			if (recTime != null && recTime.Enable
					&& recTime.Period.size() > 0) {
				hasEnable = true;
				break;
			}
		}
		// no enabled day with a period: record every day, all day
		if (!hasEnable) {
			if (mIPCNetRecordCfg_st.RecTime[0] != null) {
				mIPCNetRecordCfg_st.RecTime[0].Enable = true;
				mIPCNetRecordCfg_st.RecTime[0].Day = 0;
				mIPCNetRecordCfg_st.RecTime[0].Period.clear();
			}
			// Entry 0 becomes an enabled Day 0 entry holding a single period, from Start 0 to End
			// 235959.
			IPCNetPeriod_st period = new IPCNetPeriod_st();
			period.Start = 0;
			period.End = 235959;
			mIPCNetRecordCfg_st.RecTime[0].Period.add(period);
		}
		// Sent without showing the progress dialog; P2PMsgHandler still dismisses the dialog if it
		// happens to be showing.
		Cmds.setAvRecorderConf(mServiceStub, strDID,
				mIPCNetRecordCfg_st.toJSONString());
	}

	/**
	 * Stores the picked list position, not a minute count, in RecMins; positions index
	 * RecMinsOption, as the clamp in the 1073 branch relies on.
	 */
	private class RecordDurationListClickListener implements
			ComboBox.ListViewItemClickListener {
		@Override
		public void onItemClick(int i) {
			mIPCNetRecordCfg_st.RecMins = i;
		}
	}

	private class RecordChannelListClickListener implements ComboBox.ListViewItemClickListener {
		@Override
		public void onItemClick(final int i) {
			// Remembers the channel. If the bean's first video input has a resolution at index i,
			// it is shown as width x height, for example 1920x1080.
			mRecoCh = i;
			
			 if(mCameraParamsBean.mIPCNetSysInfo != null
			 && mCameraParamsBean.mIPCNetSysInfo.video_input[0] != null
			 && mCameraParamsBean.mIPCNetSysInfo.video_input[0].Resl != null
			 && mCameraParamsBean.mIPCNetSysInfo.video_input[0].Resl[i] != null){
				 
	 			resl_tv.setText(mCameraParamsBean.mIPCNetSysInfo.video_input[0].Resl[i].width
	 				+ "x" + mCameraParamsBean.mIPCNetSysInfo.video_input[0].Resl[i].height);
			 }	
		}
	}

	/**
	 * Acts only on the overwrite checkbox, writing AutoDel and swapping its background;
	 * cbxRecordTime is registered here too but falls through to default.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		case R.id.cbx_coverage: {
			mIPCNetRecordCfg_st.AutoDel = isChecked;
			if(mIPCNetRecordCfg_st.AutoDel){
				cbxConverage.setBackgroundResource(R.drawable.btn_enable);
			}else{
				cbxConverage.setBackgroundResource(R.drawable.btn_disable);
			}
			 
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Timeout guard posted by onCreate and showFormatDialog. Unless successFlag has been set, it
	 * dismisses the progress dialog, so the spinner is removed even when no reply comes.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (!successFlag) {
				successFlag = false;
				progressDialog.dismiss();
			}
		}
	};
	/**
	 * Created during activity construction, so it runs the timeout runnable and these messages on
	 * the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FAILED:
				showToast(R.string.sdcard_set_failed);
				break;
			case SUCCESS:
			    showToast(R.string.sdcard_set_success);
				finish();
				break;
			case PARAMS:
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Called by the bridge service for each reply. It packs only the type and the JSON text into a
	 * Message, so parsing and UI changes happen in P2PMsgHandler rather than on the calling
	 * thread.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		public void onMessageRecieve(String did, int type, String jsonString) {
			Log.d(TAG, "msg:" + type);
			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = type;
			bd.putString("json", jsonString);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	/**
	 * Rebuilds the schedule label. If RecTime[0].Enable is set, the every-day text is shown;
	 * otherwise the names of enabled entries with Day 1 to 7 are joined with commas.
	 */
	private void updateTimeUI(){
		
		Log.d(TAG, "everyday:" + mIPCNetRecordCfg_st.RecTime[0].Enable);
		if (mIPCNetRecordCfg_st.RecTime[0].Enable) {
			rec_time_tv.setText(R.string.str_every_day);
		} else {
			// Each match adds a leading comma, which substring(1) drops: Mon and Wed give
			// ",Mon,Wed", which becomes "Mon,Wed". If no day is enabled, the label keeps its old
			// text.
			String dayString = "";
			boolean hasSetDay = false;
			for (JSONStructProtocal.IPCNetTimerCfg_st isRec : mIPCNetRecordCfg_st.RecTime) {
				Log.d(TAG, "day:" + isRec.Day + " enable:" + isRec.Enable);
				if (isRec.Day == 1) {
					if (isRec.Enable) {
						dayString += "," + getString(R.string.str_mon);
						hasSetDay = true;
					}
				} else if (isRec.Day == 2) {
					if (isRec.Enable) {
						dayString += "," + getString(R.string.str_tue);
						hasSetDay = true;
					}
				} else if (isRec.Day == 3) {
					if (isRec.Enable) {
						dayString += "," + getString(R.string.str_wed);
						hasSetDay = true;
					}
				} else if (isRec.Day == 4) {
					if (isRec.Enable) {
						dayString += "," + getString(R.string.str_thu);
						hasSetDay = true;
					}
				} else if (isRec.Day == 5) {
					if (isRec.Enable) {
						dayString += "," + getString(R.string.str_fri);
						hasSetDay = true;
					}
				} else if (isRec.Day == 6) {
					if (isRec.Enable) {
						dayString += "," + getString(R.string.str_sat);
						hasSetDay = true;
					}
				} else if (isRec.Day == 7) {
					if(isRec.Enable){
						dayString += "," + getString(R.string.str_sun);
						hasSetDay = true;
					}
				}
			}
			if (hasSetDay) {
				String daystr = dayString.substring(1);
				rec_time_tv.setText(daystr);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 100 with result 100 refreshes the label; any other result leaves it
		// unchanged.
		if(requestCode == 100 && resultCode ==100){
			Log.d(TAG, "update timer setting!");
			updateTimeUI();
		}
	}
	/**
	 * Does nothing before Lollipop or when there is no adapter. Otherwise it measures each row
	 * with unspecified specs, then sets the list height to a fixed 650dp scaled by density and
	 * rounded; at density 3.0 that is 1950 px.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		RecorderScheduleListAdapter listAdapter = (RecorderScheduleListAdapter) listView
				.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// fixed height of 650dp
		params.height = (int) (650 * getResources().getDisplayMetrics().density + 0.5f);
		listView.setLayoutParams(params);
	}

	/**
	 * Converts pixels to dp with rounding: 100 px at density 2.0 gives 50.5, which truncates to
	 * 50.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	};

	/**
	 * Bound to the looper of the thread that creates the activity, so every branch below can touch
	 * views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler P2PMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			int type = msg.what;
			String jsonString = bd.getString("json");
			JSONObject jsonObject = null;

			// Text that does not parse as JSON is logged and the message is dropped.
			try {
				jsonObject = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObject == null) {
				return;
			}

			switch (type) {
			case 1508: {

				// ret stays -1 if the key is missing, which counts as failure; both 0 and 100
				// count as success.
				int ret = -1;
				try {
					ret = jsonObject.getInt("ret");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (ret == 0 || ret == 100) {
					
					
					showToast(R.string.sdcard_format_successfully);
					// After a successful format, the config is requested again so the screen can
					// refresh capacity and status.
					mIPCNetRecordGetCfg_st.Vi = mSensorIndex;
					mIPCNetRecordGetCfg_st.Path = mStorageRootDir;
					Cmds.getAvRecorderConf(mServiceStub,
							mCameraParamsBean.oldProtocal, strDID,
							mIPCNetRecordGetCfg_st.toJSONString());
				} else {
					Toast.makeText(
							SettingSDCardActivity.this,
							SettingSDCardActivity.this.getResources().getString(
									R.string.setting_failed), Toast.LENGTH_LONG)
							.show();
				}
				break;
			}
			case 1073: {
				// parseJSON fills the working config. When it returns false no widget changes, but
				// the dialog is still dismissed below.
				if (mIPCNetRecordCfg_st.parseJSON(jsonObject)) {
					
					Log.d(TAG, "mIPCNetRecordCfg_st.parseJSON -----------------> ");
					
					cbxConverage.setChecked(mIPCNetRecordCfg_st.AutoDel);
					
					if(mIPCNetRecordCfg_st.AutoDel){
						cbxConverage.setBackgroundResource(R.drawable.btn_enable);
					}else{
						cbxConverage.setBackgroundResource(R.drawable.btn_disable);
				    }
					
					mTotalCapacity = mIPCNetRecordCfg_st.DiskInfo.Total;
					tvSdTotal.setText(mTotalCapacity + "MB");
					
					mRemainCapacity = mIPCNetRecordCfg_st.DiskInfo.Free;
					tvSdRemain.setText(mRemainCapacity + "MB");
					int percentage = 0;
	
					if (mTotalCapacity != 0) {
						// Used share as a whole percent, clamped to 0..100: Total 8000 MB and Free
						// 6000 MB give 2000 * 100 / 8000 = 25.
						percentage = (mTotalCapacity - mRemainCapacity) * 100 / mTotalCapacity;
					}
	                
					percentage = percentage > 100 ? 100: percentage;
					percentage = percentage < 0 ? 0: percentage;
					
					sd_used_percentage_tv.setText(percentage +"%");
	                
					mStorageRootDir = mIPCNetRecordCfg_st.DiskInfo.Path;

					int tips = R.string.sdcard_no_inserted;
					// Status 1 maps to inserted, -1 to mount error and 2 to full; any other value
					// keeps the not-inserted text.
					switch (mIPCNetRecordCfg_st.DiskInfo.Status) {
					case 1:
						tips = R.string.sdcard_inserted;
						break;
					case -1:
						tips = R.string.sdcard_status_mount_error;
						break;
					case 2:
						tips = R.string.sdcard_status_full;
					default:
						break;
					}
					sdcard_status_tv.setText(tips);
					// Each option becomes an "N min" label, so 5 gives "5 min"; this list replaces
					// the one-entry placeholder set in setLister.
					mRecorDurationListStr = new String[mIPCNetRecordCfg_st.RecMinsOption.length];
					for (int i = 0; i < mIPCNetRecordCfg_st.RecMinsOption.length; i++) {
						mRecorDurationListStr[i] = mIPCNetRecordCfg_st.RecMinsOption[i] + " min";
					}
					Log.e("mRecorDurationListStr", Arrays.toString(mRecorDurationListStr));
					// RecMins is a list position, so a value past the end is pulled back to the
					// last option: with three options, a device value of 5 becomes 2.
					if (mIPCNetRecordCfg_st.RecMins >= mIPCNetRecordCfg_st.RecMinsOption.length) {// 防止设备超过list数组
						mIPCNetRecordCfg_st.RecMins =  mIPCNetRecordCfg_st.RecMinsOption.length - 1;
					}
					mRecordDurationListView.setData(mRecorDurationListStr);
					mRecordDurationListView.setCurPos(mIPCNetRecordCfg_st.RecMins);
					mRecordDurationListView.notifyDataSetChanged();

					
					mRecoCh = mIPCNetRecordCfg_st.Ch;
					stream_channel_cb.setCurPos(mRecoCh);
					
					record_mode_cb.setCurPos(mIPCNetRecordCfg_st.Mode);

					// Only the first min(RecTime.length, 8) rows are filled. A row is enabled when
					// its entry has any period, and the entry's first two periods fill start1/end1
					// and start2/end2 through TimerDurationListAdapter.text.
					int len = mIPCNetRecordCfg_st.RecTime.length;
					if (mScheduleList.size() < len) {
						len = mScheduleList.size();
					}
					for (int i = 0; i < len; i++) {
						// RecTime那一天，就填充对应的一栏
						mScheduleList.get(i).enable = mIPCNetRecordCfg_st.RecTime[i].Period
								.size() > 0;
						IPCNetPeriod_st period1;
						if (mIPCNetRecordCfg_st.RecTime[i].Period.size() > 0) {
							period1 = mIPCNetRecordCfg_st.RecTime[i].Period
									.get(0);
							mScheduleList.get(i).start1 = TimerDurationListAdapter.text(period1.Start);
							mScheduleList.get(i).end1 = TimerDurationListAdapter.text(period1.End);
						}
                        IPCNetPeriod_st period2;
						if (mIPCNetRecordCfg_st.RecTime[i].Period.size() > 1) {
							period2 = mIPCNetRecordCfg_st.RecTime[i].Period
									.get(1);
							mScheduleList.get(i).start2 = TimerDurationListAdapter.text(period2.Start);
							mScheduleList.get(i).end2 = TimerDurationListAdapter.text(period2.End);
						}
					}
					Log.e("mScheduleList", mScheduleList.toString());
					mAdapter.notifyDataSetChanged();
					
					
					mPackageType = mIPCNetRecordCfg_st.PackageType;
					mReserveSize = (int) mIPCNetRecordCfg_st.ReserveSize;
					
					remote_video_record_enable_cb.setChecked(mIPCNetRecordCfg_st.Enable);
					
					if(mIPCNetRecordCfg_st.Enable){
						remote_video_record_enable_cb.setBackgroundResource(R.drawable.btn_enable);
					}else{
						remote_video_record_enable_cb.setBackgroundResource(R.drawable.btn_disable);
				    }
					
					// The used part of the bar spans width * used / Total pixels. For a 400 px
					// image with Total 8000 and Free 6000, used is 2000 and rightX is 100, and the
					// rest is drawn in LightGray.
					int used = mIPCNetRecordCfg_st.DiskInfo.Total - mIPCNetRecordCfg_st.DiskInfo.Free;
					
					// capacity bar: used part in top-bar color, rest in light gray
					Bitmap bitmap = Bitmap.createBitmap(capacity_imgview.getWidth(), capacity_imgview.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas  = new Canvas(bitmap);
					Paint paint = new Paint();
					paint.setStrokeWidth(10);
					paint.setColor(getResources().getColor(R.color.color_top_bg));
					float rightX = (int) (((float) (capacity_imgview.getWidth() * used))/  mIPCNetRecordCfg_st.DiskInfo.Total);
					canvas.drawRect(0, 0, rightX , capacity_imgview.getHeight(), paint);
                    
					paint.setColor(getResources().getColor(R.color.LightGray));
                    canvas.drawRect(rightX, 0, capacity_imgview.getWidth() , capacity_imgview.getHeight(), paint);
                   
                    
                    capacity_imgview.setImageBitmap(bitmap);
					 
					 updateTimeUI();
					 
				}
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				break;
			}
			case 1071: {
				try {
					// When ret is 0 or 100, the sent config is stored as JSON in the camera bean,
					// a toast confirms, and the screen closes; any other value only shows the
					// failure toast.
					int ret = jsonObject.getInt("ret");
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (ret == 0 || ret == 100) {
						mCameraParamsBean.mRecordInfoJson = new JSONObject(mIPCNetRecordCfg_st.toJSONString());
						Toast.makeText(
								SettingSDCardActivity.this,
								SettingSDCardActivity.this.getResources().getString(
										R.string.setting_ok), Toast.LENGTH_LONG)
								.show();
						finish();
					} else {
						Toast.makeText(
								SettingSDCardActivity.this,
								SettingSDCardActivity.this.getResources().getString(
										R.string.setting_failed),
								Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case 1079: {
				try {
					// Dismisses the progress dialog; any JSONException from reading the keys is
					// caught and logged.
					int ret = jsonObject.getInt("ret");
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					JSONObject obj = jsonObject.getJSONObject("rfop");
					if (obj != null) {
						int op = obj.getInt("op");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			default:
				break;
			}
		}
	};
}
