/*
 * Shows and edits a camera's motion-detection alarm settings and its recording switch over the P2P
 * bridge. onCreate looks the camera up by the "cameraid" extra, registers mServiceStub with
 * BridgeService and then requests the alarm and recorder configs. Replies reach the stub, are
 * re-posted to P2PMsgHandler and are parsed into mIPCNetMoveAlarmCfg and mIPCNetRecordCfg_st. The
 * UI edits mIPCNetMoveAlarmCfg in place; the OK and one-click buttons send it with
 * Cmds.IPCNetSetAlarm and then open a dialog that sends the recorder Enable flag. The stub is
 * registered before the first request so replies reach this screen, and onDestroy unregisters it.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAlarmActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener, View.OnTouchListener, AdapterView.OnItemClickListener {

	private String TAG = "SettingAlermActivity";
	private boolean successFlag = false;
	/**
	 * Delay in milliseconds before the loading dialog is dismissed by runnable if no alarm reply
	 * has closed it first.
	 */
	private final int TIMEOUT = 3000;
	private final int ALERMPARAMS = 3;
	private final int UPLOADTIMETOOLONG = 4;
	/**
	 * Captured once when the activity is constructed, so BridgeService.mSelf must already be set
	 * by then.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private String strDID;
	private String cameraName;
	private TextView tvCameraName;
	private final int MINLEN = 100;
	private GestureDetector gt = new GestureDetector(this);
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * Working copy of the alarm config: filled by the 1069 reply, edited by every control on this
	 * screen, and serialized as a whole when the OK or one-click buttons send it.
	 */
	private JSONStructProtocal.IPCNetMdAlarmCfg_st mIPCNetMoveAlarmCfg = mJSONStructProtocal.new IPCNetMdAlarmCfg_st();
	private JSONStructProtocal.IPCNETPrePointList_st mIPCNETPrePointList_st = mJSONStructProtocal.new IPCNETPrePointList_st();
	private JSONStructProtocal.IPCNetRecordGetCfg_st mIPCNetRecordGetCfg_st = mJSONStructProtocal.new IPCNetRecordGetCfg_st();
	/**
	 * Recorder config filled by the 1073 reply; the two confirmation dialogs change only its
	 * Enable flag before sending it back.
	 */
	private JSONStructProtocal.IPCNetRecordCfg2_st mIPCNetRecordCfg_st = mJSONStructProtocal.new IPCNetRecordCfg2_st();
	private String[] mCamChList;
	private CameraParamsBean mCameraParamsBean;
	/** 指示需要显示的摄像头通道  */
	private ComboBox mAlarmAreaChannelCb;
	private TextView tvSensitivity;
	private View mAlarmAreaSelectionBtn;
	private ImageView imgSensitiveDrop;

	/** 其它控件 */
	private Button btnOk;
	private ImageButton btnCancel;
	private Button cancel_btn;
	private Button alarm_more_detail_btn;		/* 隐藏更多布防选项 */
	private View alarm_more_detail_lay;		/* 显示更多布防选项 */
	private Button alarm_one_click_btn;			/* 一键开启 */
	private Button alarm_cbx_move_btn;
	private MyGestureDetector mydetector;

	private GestureDetector mGustureDetector;
	private PopupWindow sensitivePopWindow;
	private ProgressDialog progressDialog;

	private ServiceStub mServiceStub = new ServiceStub() {
		// Builds a Message whose what is the device message type and whose Bundle carries the JSON
		// and device id. The message is posted to P2PMsgHandler, which belongs to the thread that
		// created the activity, so parsing and UI updates happen there and not on the caller's
		// thread.
		public void onMessageRecieve(String did, int msgType, String json) {

			Log.d(TAG, "msg:" + msgType);

			// 收到信息后发送到消息队列处理
			Bundle b = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = msgType;
			b.putString("json", json);
			b.putString("uuid", did);
			msg.setData(b);
			P2PMsgHandler.sendMessage(msg);
		};
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				showToast(R.string.alerm_set_failed);
				break;
			case 1:
				finish();
				break;

			case UPLOADTIMETOOLONG:
				break;
			default:
				break;
			}
		}
	};

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Closes the loading spinner after TIMEOUT so the screen is not stuck behind it when
			// the device does not answer; the back key is blocked while the dialog shows, so this
			// and the 1069 reply are the ways it closes.
			if ( !successFlag) {
				progressDialog.dismiss();
			}
		}
	};

	/**
	 * Holds one 0/1 flag per detection cell. The area handlers use only the first 6 × 32 = 192
	 * entries; the rest stay 0.
	 */
	int[] Area = new int[32 * 8];
	Runnable settingRunnable = new Runnable() {
		@Override
		public void run() {
			if ( !successFlag) {
				successFlag = false;
				showToast(R.string.alerm_set_failed);
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The status bar is made translucent so the layout can draw under it, and a view of the
		// status-bar height in the top-bar color is added to the decor view to fill that strip.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// 1.API19或4.4屏幕半透明状效果
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorViewGroup = (ViewGroup) window.getDecorView();
		View statusBarView = new View(this);
		statusBarView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				getStatusBarHeight(this)));
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorViewGroup.addView(statusBarView);
		// If no camera matches the id, getDataFromOther has already called finish, and the early
		// return skips the layout, listeners and network requests.
		getDataFromOther();
		if (mCameraParamsBean == null) {
			return;
		}
		setContentView(R.layout.settingalarm);
		progressDialog = new ProgressDialog(SettingAlarmActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.alerm_getparams));
		progressDialog.show();
		// Queued before the requests are sent, so the timeout starts counting while both replies
		// are still pending.
		mHandler.postDelayed(runnable, TIMEOUT);
		findView();
		setListener();
		tvCameraName.setText(cameraName+"  "+this.getResources().getString(R.string.setting_alarm));
		mydetector = new MyGestureDetector();
		mGustureDetector = new GestureDetector(this, mydetector);

		// Must precede both Cmds calls; otherwise the device replies would not be routed to this
		// screen's stub.
		mBridgeService.setServiceStub(mServiceStub);
		Log.d(TAG, "onServiceConnected -> getMoveAlarmSetting");
		Cmds.IPCNetGetAlarm(mServiceStub, strDID);
		Cmds.getAvRecorderConf(mServiceStub, mCameraParamsBean.oldProtocal, strDID, mIPCNetRecordGetCfg_st.toJSONString());
	}

	/**
	 * Reads the platform's "status_bar_height" dimension from the android package and returns it
	 * in pixels.
	 */
	private static int getStatusBarHeight(Activity activity) {
		Resources resources = activity.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelOffset(resourceId);
		return height;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector before normal dispatch, so gestures are seen
		// even when a child view consumes the event.
		mGustureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private void setListener() {
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		alarm_more_detail_btn.setOnClickListener(this);
		alarm_one_click_btn.setOnClickListener(this);
		findViewById(R.id.alarm_one_click_disable_btn).setOnClickListener(this);
		imgSensitiveDrop.setOnClickListener(this);
		findViewById(R.id.alarm_time_setting_lay).setOnClickListener(this);
		findViewById(R.id.trigger_op_lay).setOnClickListener(this);
		mAlarmAreaSelectionBtn.setOnClickListener(this);
		alarm_cbx_move_btn.setOnClickListener(this);
		mAlarmAreaChannelCb.setListViewOnClickListener(new CamChItemClickListener());
		// Returning true for KEYCODE_BACK consumes it, so the user cannot cancel the loading
		// dialog by hand.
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
	 * Asks, after arming, how the device should record. Either button sends mIPCNetRecordCfg_st
	 * with Enable set to true or false and shows a success toast right after sending, without
	 * waiting for a reply.
	 */
	public void showConfirmCloseRecord() {
		final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okcanceldialogview_vertical);

		((TextView) lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_notice);
		((TextView) lDialog.findViewById(R.id.dialog_message)).setText("布防成功，报警录像已开启，您希望设备录像如何工作？");
		((Button) lDialog.findViewById(R.id.ok)).setText("一直录像且标记报警");
		((Button) lDialog.findViewById(R.id.cancel)).setText("报警才录像");
		
		((Button) lDialog.findViewById(R.id.cancel )).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 取消
				lDialog.dismiss();
				mIPCNetRecordCfg_st.Enable = false;
				Cmds.setAvRecorderConf(mServiceStub, strDID, mIPCNetRecordCfg_st.toJSONString());
				showToast(R.string.global_operate_succeed);
			}
		});
		((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 确定
				lDialog.dismiss();
				mIPCNetRecordCfg_st.Enable = true;
				Cmds.setAvRecorderConf(mServiceStub, strDID, mIPCNetRecordCfg_st.toJSONString());
				showToast(R.string.global_operate_succeed);
			}
		});
		lDialog.show();
	}


	
	/**
	 * Same flow as showConfirmCloseRecord but shown after disarming; the chosen button again
	 * decides the recorder Enable flag sent to the device.
	 */
	public void showConfirmCloseRecordWhenCloseAlarm() {
		final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.r_okcanceldialogview_vertical);

		((TextView) lDialog.findViewById(R.id.dialog_title)).setText(R.string.str_notice);
		((TextView) lDialog.findViewById(R.id.dialog_message)).setText("撤防成功，是否需要为设备开启录像功能？");
		((Button) lDialog.findViewById(R.id.ok)).setText("开启录像");
		((Button) lDialog.findViewById(R.id.cancel)).setText("关闭录像");
		
		((Button) lDialog.findViewById(R.id.cancel )).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 取消
				lDialog.dismiss();
				mIPCNetRecordCfg_st.Enable = false;
				Cmds.setAvRecorderConf(mServiceStub, strDID, mIPCNetRecordCfg_st.toJSONString());
				showToast(R.string.global_operate_succeed);
			}
		});
		((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 确定
				lDialog.dismiss();
				mIPCNetRecordCfg_st.Enable = true;
				Cmds.setAvRecorderConf(mServiceStub, strDID, mIPCNetRecordCfg_st.toJSONString());
				showToast(R.string.global_operate_succeed);
			}
		});
		lDialog.show();
	}

	
	
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.alarm_one_click_btn:	/* 一键开启 */
			// One-click arming replaces the whole config with fixed defaults rather than editing
			// what the device returned.
			mIPCNetMoveAlarmCfg.Enable = true;
			mIPCNetMoveAlarmCfg.Type = "md";
			// Each day gets a fresh timer entry, so any periods read earlier are dropped; only
			// Week[0] is then enabled, with one period from 0 to 235959.
			for (int i = 0; i < mIPCNetMoveAlarmCfg.Week.length; i++) {
				mIPCNetMoveAlarmCfg.Week[i] = mJSONStructProtocal.new IPCNetTimerCfg_st();
				mIPCNetMoveAlarmCfg.Week[i].Day = i;
			}
			mIPCNetMoveAlarmCfg.Week[0].Enable = true;
			mIPCNetMoveAlarmCfg.Week[0].Day = 0;
			IPCNetPeriod_st p = new IPCNetPeriod_st();
			p.End = 235959;
			p.Start = 0;
			mIPCNetMoveAlarmCfg.Week[0].Period.add(p);
			// 所有区域位全部置位
			for (int i = 0; i < mIPCNetMoveAlarmCfg.md.Area.BitMask.length; i++) {
				mIPCNetMoveAlarmCfg.md.Area.BitMask[i] = -1;
			}
			// Sensitivity 1 and channel 0 are forced here, along with recording and snapshot
			// settings, before the config is sent.
			mIPCNetMoveAlarmCfg.md.Sensitive = 1;
			mIPCNetMoveAlarmCfg.md.Vi = 0;
			mIPCNetMoveAlarmCfg.Operation.RecCfg.Enable = true;
			mIPCNetMoveAlarmCfg.Operation.RecCfg.RecTime = 60;
			mIPCNetMoveAlarmCfg.Operation.RecCfg.PreRecTime = 15;
			mIPCNetMoveAlarmCfg.Operation.RecCfg.UploadCfg.Local = true;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.Enable = true;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.PicNum = 1;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.Interval = 50;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.UploadCfg.Local = true;
			mIPCNetMoveAlarmCfg.Operation.SnapCfg.UploadCfg.P2P = true;
			Cmds.IPCNetSetAlarm(mServiceStub, strDID, mIPCNetMoveAlarmCfg.toJSONString());
			
			showConfirmCloseRecord();
			
			break;
		case R.id.alarm_one_click_disable_btn:	/* 一键关闭布防 */
			// Only the Enable flag changes; area, schedule and trigger settings are sent back as
			// they were.
			mIPCNetMoveAlarmCfg.Enable = false;
			Cmds.IPCNetSetAlarm(mServiceStub, strDID, mIPCNetMoveAlarmCfg.toJSONString());
			
			showConfirmCloseRecordWhenCloseAlarm();
			
			break;
		case R.id.alarm_cbx_move_btn:	/* 移动侦测开关 */
			// Toggles only the local copy and shows or hides the settings block; nothing reaches
			// the device until OK is pressed.
			mIPCNetMoveAlarmCfg.Enable = !mIPCNetMoveAlarmCfg.Enable;
			if (mIPCNetMoveAlarmCfg.Enable) {
				findViewById(R.id.alarm_setting_lay).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.alarm_setting_lay).setVisibility(View.GONE);
			}
			alarm_cbx_move_btn.setBackgroundResource(mIPCNetMoveAlarmCfg.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
			break;
		case R.id.alarm_more_detail_btn:
			if(alarm_more_detail_lay.getVisibility()== View.VISIBLE) {
				alarm_more_detail_lay.setVisibility(View.GONE);
				alarm_more_detail_btn.setText(R.string.str_more_setting);
			} else {
				alarm_more_detail_lay.setVisibility(View.VISIBLE);
				alarm_more_detail_btn.setText(R.string.str_shrink_up);
			}			
			break;
		case R.id.alarm_time_setting_lay:
			Intent t = new Intent(this, SettingTimerActivity.class);
			t.putExtra("cameraid", strDID);
			// The week schedule is handed to BridgeService for the timer screen; onActivityResult
			// reads nothing back for request 100.
			mBridgeService.setCurTimerSetting(mIPCNetMoveAlarmCfg.Week);
			startActivityForResult(t, 100);
			break;
		case R.id.alerm_cancel:
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.alarm_area_selection_btn:
		{
			// Expands the first six 32-bit mask words into Area, bit j of word i going to index
			// i*32+j. Example: BitMask[1] = 5 sets Area[32] = 1, Area[33] = 0 and Area[34] = 1.
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 32; j++) {
					if ((mIPCNetMoveAlarmCfg.md.Area.BitMask[i] & (1 << j)) != 0) {
						Area[i * 32 + j] = 1;
					} else {
						Area[i * 32 + j] = 0;
					}
				}
			}
	
			Intent t1 = new Intent(this, AlarmAreaSelectionActivity.class);
			t1.putExtra("cameraid", strDID);
			t1.putExtra("camera_alarm_area", Area);
			t1.putExtra("camera_alarm_sen", mIPCNetMoveAlarmCfg.md.Sensitive);
			startActivityForResult(t1, 200);

			break;
		}
		case R.id.alarm_ok:
				Log.e(TAG, "alarm Enable:" + mIPCNetMoveAlarmCfg.Enable + " alarm rec enable:" + mIPCNetMoveAlarmCfg.Operation.RecCfg.Enable + " rec enable:" + mIPCNetRecordCfg_st.Enable);
				Cmds.IPCNetSetAlarm(mServiceStub, strDID, mIPCNetMoveAlarmCfg.toJSONString());
				
				// The follow-up dialog depends on the Enable state being sent: arming asks how to
				// record, disarming asks whether to keep recording.
				if (mIPCNetMoveAlarmCfg.Enable) {
					showConfirmCloseRecord();
				}
				else
					showConfirmCloseRecordWhenCloseAlarm();
				
			break;
		case R.id.trigger_op_lay:
			Intent t3 = new Intent(this, SettingAlarmTriggerOpActivity.class);
			t3.putExtra("cameraid", strDID);
			// The trigger-operation screen gets the Operation object through BridgeService;
			// request 105 is not read in onActivityResult.
			mBridgeService.setAlarmTriggerOperation(mIPCNetMoveAlarmCfg.Operation);
			startActivityForResult(t3, 105);
			break;
		case R.id.alerm_img_sensitive_drop:
		{
			// Stops a second popup from opening while one is already showing.
			if (sensitivePopWindow != null && sensitivePopWindow.isShowing()) {
				return;
			}
			LayoutInflater inflater = LayoutInflater.from(this);
			LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.alermsensitivepopwindow, null);
			TextView sensitive10 = (TextView)layout.findViewById(R.id.sensitive_10);
			TextView sensitive9 = (TextView)layout.findViewById(R.id.sensitive_9);
			TextView sensitive8 = (TextView)layout.findViewById(R.id.sensitive_8);
			TextView sensitive7 = (TextView)layout.findViewById(R.id.sensitive_7);
			TextView sensitive6 = (TextView)layout.findViewById(R.id.sensitive_6);
			TextView sensitive5 = (TextView)layout.findViewById(R.id.sensitive_5);
			TextView sensitive4 = (TextView)layout.findViewById(R.id.sensitive_4);
			TextView sensitive3 = (TextView)layout.findViewById(R.id.sensitive_3);
			TextView sensitive2 = (TextView)layout.findViewById(R.id.sensitive_2);
			TextView sensitive1 = (TextView)layout.findViewById(R.id.sensitive_1);
			// The items use this activity as listener, so their taps come back into this switch
			// under the sensitive_N cases below.
			sensitive10.setOnClickListener(this);
			sensitive9.setOnClickListener(this);
			sensitive8.setOnClickListener(this);
			sensitive7.setOnClickListener(this);
			sensitive6.setOnClickListener(this);
			sensitive5.setOnClickListener(this);
			sensitive4.setOnClickListener(this);
			sensitive3.setOnClickListener(this);
			sensitive2.setOnClickListener(this);
			sensitive1.setOnClickListener(this);
			// The popup is 160 px wide and is placed 120 px left of and 10 px below the
			// sensitivity text.
			sensitivePopWindow = new PopupWindow(layout, 160, ViewGroup.LayoutParams.WRAP_CONTENT);
			sensitivePopWindow.showAsDropDown(tvSensitivity, -120, 10);
		}
			break;
		// Each sensitivity case closes the popup, shows the chosen level and stores it in
		// md.Sensitive; the device gets it only when the config is next sent.
		case R.id.sensitive_1:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(1));
			mIPCNetMoveAlarmCfg.md.Sensitive = 1;
			break;
		case R.id.sensitive_2:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(2));
			mIPCNetMoveAlarmCfg.md.Sensitive = 2;
			break;
		case R.id.sensitive_3:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(3));
			mIPCNetMoveAlarmCfg.md.Sensitive = 3;
			break;
		case R.id.sensitive_4:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(4));
			mIPCNetMoveAlarmCfg.md.Sensitive = 4;
			break;
		case R.id.sensitive_5:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(5));
			mIPCNetMoveAlarmCfg.md.Sensitive = 5;
			break;
		case R.id.sensitive_6:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(6));
			mIPCNetMoveAlarmCfg.md.Sensitive = 6;
			break;
		case R.id.sensitive_7:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(7));
			mIPCNetMoveAlarmCfg.md.Sensitive = 7;
			break;
		case R.id.sensitive_8:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(8));
			mIPCNetMoveAlarmCfg.md.Sensitive = 8;
			break;
		case R.id.sensitive_9:
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(9));
			mIPCNetMoveAlarmCfg.md.Sensitive = 9;
			break;
		case R.id.sensitive_10:
			Log.d(TAG, "10");
			sensitivePopWindow.dismiss();
			tvSensitivity.setText(String.valueOf(10));
			mIPCNetMoveAlarmCfg.md.Sensitive = 10;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the area screen (request 200) returning result code 2 changes the config here.
		if (requestCode == 200 && resultCode == 2) {
			int[] area = data.getIntArrayExtra("camera_alarm_area");
			if (area != null) {
				// Every mask word is cleared first, so any word past the first six ends up 0 after
				// a selection.
				for (int i = 0; i < mIPCNetMoveAlarmCfg.md.Area.BitMask.length; i++) {
					mIPCNetMoveAlarmCfg.md.Area.BitMask[i] = 0;
				}
				// Packs Area back into bits and needs the returned array to hold at least 192
				// entries. Example: area[33] == 1 sets bit 1 of BitMask[1], so that word becomes
				// 2.
				for (int i = 0; i < 6; i++) {
					for (int j = 0; j < 32; j++) {
						if (area[i * 32 + j] == 1) {
							mIPCNetMoveAlarmCfg.md.Area.BitMask[i] = mIPCNetMoveAlarmCfg.md.Area.BitMask[i] | (1 << j);
						}
					}
				}
			}
			data.getIntExtra("camera_alarm_ch", -1);
			int sen = data.getIntExtra("camera_alarm_sen", -1);
			// The -1 default means the extra was absent, and the current sensitivity is then kept.
			if (sen >= 0) {
				mIPCNetMoveAlarmCfg.md.Sensitive = sen;
			}
			
		}
	}

	private void setTimeOut() {
		successFlag = false;
		mHandler.postAtTime(settingRunnable, TIMEOUT);
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		// A tap anywhere the detector sees closes the sensitivity popup; returning false leaves
		// the event to normal handling.
		if (sensitivePopWindow != null && sensitivePopWindow.isShowing()) {
			sensitivePopWindow.dismiss();
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent event) {
		// Closes the popup when a view that has this listener is touched; false lets the view
		// still handle the touch.
		if (sensitivePopWindow != null && sensitivePopWindow.isShowing()) {
			sensitivePopWindow.dismiss();
			Log.d(TAG, "onTouchEvent 2");
		}
		
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches no view consumed reach gt, whose listener is this activity, so onDown can close
		// the popup.
		return gt.onTouchEvent(ev);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long and) {

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Unregisters the stub so device replies stop reaching this destroyed screen's handler.
		mBridgeService.unbindSetNull(mServiceStub);
		

		if (sensitivePopWindow != null && sensitivePopWindow.isShowing()) {
			sensitivePopWindow.dismiss();
		}

		// Removes the pending timeout so it cannot touch the dialog after the activity is gone.
		mHandler.removeCallbacks(runnable);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}


	
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int msg) {
		Toast.makeText(this, getResources().getString(msg), Toast.LENGTH_SHORT).show();
	}
		/**
	 * find view
	 */
	private void findView() {

		/* 查找控件 */

		alarm_more_detail_btn = (Button) findViewById(R.id.alarm_more_detail_btn);
		alarm_one_click_btn = (Button) findViewById(R.id.alarm_one_click_btn);
		alarm_more_detail_lay = findViewById(R.id.alarm_more_detail_lay);
		alarm_cbx_move_btn = (Button) findViewById(R.id.alarm_cbx_move_btn);
		mAlarmAreaChannelCb = (ComboBox) findViewById(R.id.alarm_area_channel);
		// The channel combo box is filled from mCamChList, which getDataFromOther builds before
		// findView runs.
		mAlarmAreaChannelCb.setData(mCamChList);
		tvSensitivity = (TextView)findViewById(R.id.alerm_tv_sensitivity);
		mAlarmAreaSelectionBtn = findViewById(R.id.alarm_area_selection_btn);
		imgSensitiveDrop = (ImageView)findViewById(R.id.alerm_img_sensitive_drop);
		btnOk = (Button) findViewById(R.id.alarm_ok);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		btnCancel = (ImageButton) findViewById(R.id.alerm_cancel);

		tvCameraName = (TextView) findViewById(R.id.tv_camera_setting);
	}

	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Reads both start x positions and then defers to the default fling handling.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {
			e1.getX();
			e2.getX();
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	/** 通道下拉框的选择监听 */
	public class CamChItemClickListener implements ComboBox.ListViewItemClickListener {
		/**
		 * 响应选择后的动作
		 * 
		 * @param pos
		 *            根据控件定制的显示数据，点击数据所在的索引号
		 */
		public void onItemClick(int pos) {
			// The selected list index becomes the config's Vi value; with the one-entry channel
			// list it is always 0.
			mIPCNetMoveAlarmCfg.md.Vi = pos;
		}
	}
	/**
	 * 获取传入的摄像头参数
	 */
	private void getDataFromOther() {
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		cameraName = intent.getStringExtra("camera_name");
		// Looks the camera up through the bridge service by the id passed in the intent; null
		// means the id is unknown and the screen closes.
		mCameraParamsBean = BridgeService.mSelf.getCamera(strDID);
		if (mCameraParamsBean == null) {
			Toast.makeText(this, R.string.unknow_error, Toast.LENGTH_LONG).show();
			finish();
		}
		// Builds a single entry, "0", so the channel box offers only channel 0.
		mCamChList = new String[1];
		for (int i = 0; i < mCamChList.length; i++) {
			mCamChList[i] = "" + i;
		}
	}

	@Override
	protected void onPause() {
		// Sets the transition animation before the activity leaves the foreground.
		this.overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();

	}

	/**
	 * 更新显示数据
	 */
	private void updateDataToUI() {
		// 布防开关
		alarm_cbx_move_btn.setBackgroundResource(mIPCNetMoveAlarmCfg.Enable ? R.drawable.btn_enable : R.drawable.btn_disable);
		mAlarmAreaChannelCb.setCurPos(mIPCNetMoveAlarmCfg.md.Vi);
		// Values below 1 are raised to 1 before display, so the popup's 1–10 range starts from a
		// valid value.
		if (mIPCNetMoveAlarmCfg.md.Sensitive < 1) {
			mIPCNetMoveAlarmCfg.md.Sensitive = 1;
		}
		tvSensitivity.setText("" + mIPCNetMoveAlarmCfg.md.Sensitive);
		boolean tmcfgIsValid = false;
		// A schedule counts as usable once any non-null day has a period with a nonzero bound
		// whose start differs from its end. Examples: 0–0 and 100–100 do not count, while 0–235959
		// does.
		for (int i = 0; i < mIPCNetMoveAlarmCfg.Week.length; i++) {
			if (mIPCNetMoveAlarmCfg.Week[i] != null) {
				for (IPCNetPeriod_st t : mIPCNetMoveAlarmCfg.Week[i].Period) {
					Log.d(TAG, "week" + i + " " + t.Start + "-" + t.End);
					if (t.Start > 0 || t.End > 0) {
						if (t.Start != t.End) {
							tmcfgIsValid = true;
							break;
						}
					}
				}
				if (tmcfgIsValid) {
					break;
				}
			}
		}
		Log.e(TAG, "------------tmcfgIsValid:" + tmcfgIsValid);
		// 如果不可用，则设置为全天可用
		if (!tmcfgIsValid) {
			mIPCNetMoveAlarmCfg.Week[0].Enable = true;
			mIPCNetMoveAlarmCfg.Week[0].Day = 0;
			IPCNetPeriod_st p = new IPCNetPeriod_st();
			p.End = 235959;
			p.Start = 0;
			mIPCNetMoveAlarmCfg.Week[0].Period.add(p);
		}

	}

	private Handler P2PMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int msgType = msg.what;
			String json = b.getString("json");
			b.getString("uuid");

			// A reply that fails to parse is logged and dropped, so no case below sees a null
			// object.
			JSONObject result = null;
			try {
				result = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (result == null) {
				return;
			}
			switch (msgType) {
			case 1067:{
				// 设置成功后缓存当前报警配置
				try {
					// A "ret" of 0 means the last set was accepted; the current working copy is
					// then stored on the camera bean as mMotionAlarmJson.
					if (result.getInt("ret") == 0) {
						String strJSONObject = mIPCNetMoveAlarmCfg.toJSONString();
						mCameraParamsBean.mMotionAlarmJson = new JSONObject(strJSONObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
			case 1069: {
				// 获取报警消息
				if (progressDialog.isShowing()) {
					// The alarm config reply ends the loading state before the config is parsed
					// and shown.
					progressDialog.dismiss();
				}
				mIPCNetMoveAlarmCfg.parseJSON(result);
				updateDataToUI();
				break;
			}
			case ( 1073): {// 获取录像配置
				// Saved only so the confirmation dialogs can send it back with a new Enable flag;
				// nothing is displayed from it.
				mIPCNetRecordCfg_st.parseJSON(result);

				break;
			}
			case 1477: {// 获取预置位设置信息
				// Recreated if null so parseJSON always has an object to fill.
				if (mIPCNETPrePointList_st == null) {
					mIPCNETPrePointList_st = mJSONStructProtocal.new IPCNETPrePointList_st();
				}
				mIPCNETPrePointList_st.parseJSON(result);
				break;
			}
			}
		}
	};
}
