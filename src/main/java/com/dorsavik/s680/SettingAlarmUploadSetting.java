/*
 * Lets the user choose which alarm outputs a camera uses: local storage, FTP, email and app push.
 * At creation it copies the upload config held by BridgeService into a local working copy. The
 * buttons change only that copy, and OK writes it back into the shared object and returns result
 * code 100, while back or cancel drops the edits. The toggles keep one rule: app push can be on
 * only while local storage is on. A ServiceStub is registered with BridgeService in onCreate and
 * removed in onDestroy, and it relays incoming device messages to a Handler.
 */
package com.dorsavik.s680;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingAlarmUploadSetting extends Activity implements View.OnClickListener {
	private ProgressDialog progressDialog;
	private ProgressDialog scanDialog;
	private PopupWindow popupWindow;
	private String TAG = "AlarmUploadSet...";
	private Button btnOk;
	private ImageButton btnCancel;

	public Button sdcard_saved_btn;
	public Button alarm_ftp_push_btn;
	public Button alarm_mail_push_btn;
	public Button alarm_app_push_btn;
	private int result;

	private String strDID;
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	JSONStructProtocal.IPCNetAlarmTriggerOperation_st mAlarmTriggerOperation = mJSONStructProtocal.new IPCNetAlarmTriggerOperation_st();
	private boolean successFlag = false;
	private final int END = 1;
	private BridgeService mBridgeService = BridgeService.mSelf;
	/**
	 * Each message is packed into a Message on P2PMsgHandler, with msgId as what and the raw
	 * content under the key "json", so the handler runs on the activity's thread.
	 */
	private ServiceStub mServiceStub = new ServiceStub() {
		@Override
		public void onMessageRecieve(final String did, final int msgId, String content) {
			Log.d(TAG, "msg:" + msgId);
			Bundle mBundle = new Bundle();
			Message mesg = SettingAlarmUploadSetting.this.P2PMsgHandler.obtainMessage();
			mesg.what = msgId;
			mBundle.putString("json", content);
			mesg.setData(mBundle);
			SettingAlarmUploadSetting.this.P2PMsgHandler.sendMessage(mesg);
		}

	};

	/**
	 * Working copy edited by the buttons. Cloud is copied in and out but no button changes it, so
	 * it passes through unchanged.
	 */
	private JSONStructProtocal.IPCNetUploadCfg_st mIPCNetUploadCfg  = mJSONStructProtocal.new IPCNetUploadCfg_st();

	@SuppressLint("HandlerLeak")
	private Handler P2PMsgHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int msgId = msg.what;
			String content = bundle.getString("json");
		    JSONObject json;
			try {
				json = new JSONObject(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is built. If it calls finish, onCreate still continues, because
		// finish does not stop the current method.
		getDataFromOther();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// With a translucent status bar, the content would draw under it. The added view, as tall
		// as the status bar and coloured color_top_bg, fills that area.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup mContentView = (ViewGroup) window.getDecorView();
		View mStatusBarView = new View(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,getStatusBarHeight(this));
		mStatusBarView.setLayoutParams(lp);
		mStatusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		mContentView.addView(mStatusBarView);
		setContentView(R.layout.setting_alarm_upload_setting_activity);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.eth_getparams));
		findView();
		setListener();
		// Must follow findView, because it uses the button fields that findView assigns.
		initView();
		// From here on, device messages for this screen reach mServiceStub until onDestroy
		// unregisters it.
		mBridgeService.setServiceStub(mServiceStub);

	}

	/**
	 * If the dimension is not found, getIdentifier returns 0 and getDimensionPixelOffset then
	 * throws Resources.NotFoundException.
	 */
	private static int getStatusBarHeight(Activity activity) {//通过系统资源获取设备的状态栏高度
		Resources resource = activity.getResources();
		int resourceId = resource.getIdentifier("status_bar_height","dimen", "android");
		Log.e("TAG",resourceId + " -> " + resource.getDimensionPixelOffset(resourceId));
		return resource.getDimensionPixelOffset(resourceId);
	}

	private void initView() {
		// Each button shows btn_enable when its flag is true and btn_disable otherwise.
		sdcard_saved_btn.setBackgroundResource(mIPCNetUploadCfg.Local ? R.drawable.btn_enable : R.drawable.btn_disable);
		alarm_ftp_push_btn.setBackgroundResource(mIPCNetUploadCfg.FTP ? R.drawable.btn_enable : R.drawable.btn_disable);
		alarm_mail_push_btn.setBackgroundResource(mIPCNetUploadCfg.Email ? R.drawable.btn_enable : R.drawable.btn_disable);
		alarm_app_push_btn.setBackgroundResource(mIPCNetUploadCfg.P2P ? R.drawable.btn_enable : R.drawable.btn_disable);
	}


	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}

	private void getDataFromOther() {
		strDID = getIntent().getStringExtra("cameraid");
		// The fields are copied rather than keeping the reference, so toggles do not touch the
		// shared config until OK is pressed.
		JSONStructProtocal.IPCNetUploadCfg_st tmcfgArray = BridgeService.mSelf.getCurIPCNetUploadCfg();
		if (tmcfgArray == null) {
			Log.e(TAG, "tmcfgArray is null!");
			finish();
			return;
		}
		mIPCNetUploadCfg.Cloud = tmcfgArray.Cloud;
		mIPCNetUploadCfg.Email = tmcfgArray.Email;
		mIPCNetUploadCfg.FTP = tmcfgArray.FTP;
		mIPCNetUploadCfg.P2P = tmcfgArray.P2P;
		mIPCNetUploadCfg.Local = tmcfgArray.Local;
	}

	private void setListener() {
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.ok).setOnClickListener(this);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		// Swallows the back key so the progress dialog cannot be dismissed by the user.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		sdcard_saved_btn.setOnClickListener(this);
		alarm_ftp_push_btn.setOnClickListener(this);
		alarm_mail_push_btn.setOnClickListener(this);
		alarm_app_push_btn.setOnClickListener(this);
	}

	private void findView() {
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (ImageButton) findViewById(R.id.back);
		sdcard_saved_btn = (Button)findViewById(R.id.sdcard_saved_btn);
		alarm_ftp_push_btn = (Button)findViewById(R.id.alarm_ftp_push_btn);
		alarm_mail_push_btn = (Button)findViewById(R.id.alarm_mail_push_btn);
		alarm_app_push_btn = (Button) findViewById(R.id.alarm_app_push_btn);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sdcard_saved_btn:
			// Turning local off while app push is on also turns app push off. Example: Local=true
			// and P2P=true, tap here, and both end false with both buttons disabled, plus a tip
			// dialog.
			mIPCNetUploadCfg.Local = !mIPCNetUploadCfg.Local;
			sdcard_saved_btn.setBackgroundResource(mIPCNetUploadCfg.Local ? R.drawable.btn_enable : R.drawable.btn_disable);
			if (mIPCNetUploadCfg.Local==false && mIPCNetUploadCfg.P2P==true) {
				object.p2pipcam.dialog.MessageDialog.showCustomMessageOKNoTitle(this,getResources().getText(R.string.alarm_app_upload_tips).toString());
				mIPCNetUploadCfg.P2P=false;
				alarm_app_push_btn.setBackgroundResource(R.drawable.btn_disable);
			}
			break;
		case R.id.alarm_ftp_push_btn:
			mIPCNetUploadCfg.FTP = !mIPCNetUploadCfg.FTP;
			alarm_ftp_push_btn.setBackgroundResource(mIPCNetUploadCfg.FTP ? R.drawable.btn_enable : R.drawable.btn_disable);
			break;
		case R.id.alarm_mail_push_btn:
			mIPCNetUploadCfg.Email = !mIPCNetUploadCfg.Email;
			alarm_mail_push_btn.setBackgroundResource(mIPCNetUploadCfg.Email ? R.drawable.btn_enable : R.drawable.btn_disable);
			break;
		case R.id.alarm_app_push_btn:
			mIPCNetUploadCfg.P2P = !mIPCNetUploadCfg.P2P;
			alarm_app_push_btn.setBackgroundResource(mIPCNetUploadCfg.P2P ? R.drawable.btn_enable : R.drawable.btn_disable);
			// This is the mirror of the rule above. Example: Local=false and P2P=false, tap here,
			// and P2P becomes true, which forces Local back to true.
			if (mIPCNetUploadCfg.P2P==true && mIPCNetUploadCfg.Local==false) {
				object.p2pipcam.dialog.MessageDialog.showCustomMessageOKNoTitle(this,getResources().getText(R.string.alarm_app_upload_tips).toString());
				mIPCNetUploadCfg.Local=true;
				sdcard_saved_btn.setBackgroundResource(R.drawable.btn_enable);
			}
			break;
		case R.id.back:
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.ok:
			// The config is read again rather than cached, and it is changed in place, so any code
			// holding the same object sees the new values.
			JSONStructProtocal.IPCNetUploadCfg_st tmcfgArray = BridgeService.mSelf.getCurIPCNetUploadCfg();
			if (tmcfgArray == null) {
				Log.e(TAG, "tmcfgArray is null!");
				// END is 1, the value of Toast.LENGTH_LONG.
				Toast.makeText(this,"Error when set timer!", END).show();
				finish();
				break;
			}
			tmcfgArray.Cloud = mIPCNetUploadCfg.Cloud;
			tmcfgArray.Email = mIPCNetUploadCfg.Email;
			tmcfgArray.FTP = mIPCNetUploadCfg.FTP;
			tmcfgArray.P2P = mIPCNetUploadCfg.P2P;
			tmcfgArray.Local = mIPCNetUploadCfg.Local;
			// The caller can tell a saved exit from a cancel by the result code 100.
			setResult(100, new Intent());
			finish();
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	public boolean onTouchEvent(MotionEvent event) {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the same stub instance that onCreate registered.
		mBridgeService.unbindSetNull(mServiceStub);
	}

	public void showToast(String mess) {
		// Here 0 is the value of Toast.LENGTH_SHORT, while the int overload below shows its toast
		// for the long duration.
		Toast.makeText(this, mess, 0).show();
	}

	public void showToast(int mess) {
		Toast.makeText(this, getResources().getString(mess), END).show();
	}

}
