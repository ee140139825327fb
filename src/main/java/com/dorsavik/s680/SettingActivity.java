/*
 * Shows the settings screen for one camera. The camera's id arrives in the "cameraid" intent
 * extra, and its cached parameters come from BridgeService. onCreate builds a list of
 * DeviceAttrBean rows, registers mServiceStub with the bridge service, and requests device and
 * mobile network information on a worker thread. Replies arrive in onMessageRecieve and are posted
 * to P2PMsgHandler on the main thread. There they update the package-private detail strings, and
 * updateSettingListItem refreshes the rows. Row taps go through onItemClick to sub-settings
 * activities or dialogs, header buttons share, rename, delete or go back, and onDestroy
 * unregisters the stub.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import object.p2pipcam.adapter.DeviceAttributeListAdapter;
import object.p2pipcam.adapter.DeviceListAdapter;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity implements AdapterView.OnItemClickListener,View.OnClickListener {
	/**
	 * Row id of the version entry. Like the private DEV_ constants below, it identifies a row by
	 * meaning, not by list position, and both onItemClick and getDevAttrStr switch on it.
	 */
	public static final int DEV_UPDATE_SETTING = 9;
	private static final String TAG = "SettingActivity";
	private ListView mListView;
	
	/**
	 * Row ids stored in DeviceAttrBean.id. Each must stay distinct from the others, including
	 * DEV_UPDATE_SETTING (9) above, because dispatch and text lookup both switch on the id alone.
	 */
	private final int DEV_MAIL = 0;
	private final int DEV_FTP = 1;
	private final int DEV_SDCard = 2;
	private final int DEV_ALARM = 3;
	private final int DEV_WIFI = 4;
	private final int DEV_NETWORK = 5;
	private final int DEV_W3G4G = 6;
	private final int DEV_USER = 7;
	private final int DEV_DATETIME = 8;
	
	
	private final int DEV_CPU = 10;
	private final int DEV_DSP = 11;
	private final int DEV_MODEL = 12;
	private final int DEV_SENSOR = 13;
	private final int DEV_ONVIF = 14;
	private final int DEV_GB28181 = 15;
	private final int DEV_KERNEL = 16;
	private final int DEV_OS     = 18;
	private final int DEV_SUB_DEV  = 20;

	private final int DEV_OSD       = 21;
	private final int DEV_LED       = 22;
	private final int DEV_REBOOT    = 23;
	private final int DEV_MODIFY_P2P_PWD = 24;
	private final int DEV_RESOTRE_FACTORY_SETTING = 25;
	private final int DEV_AUDIO = 26;
	private final int DEV_VIDEO_ENCODE = 27;
	private final int DEV_NETWORK_STRATEGY = 28;
	private final int DEV_4G_CHARGE = 29;
	private final int DEV_CAM_TRACK = 30;

	/**
	 * Request code passed to startActivityForResult for the sensor, LED and user screens.
	 * onActivityResult refreshes the list only for this code.
	 */
	private final int RESULT_CODE = 200;
	private Button del_dev_btn;
	private View name_setting_lay,share_lay;
	private TextView dev_id_tv,dev_name_tv;
	private TextView tvCameraName;
	private ImageButton back;
	private ImageButton optimize;
	/**
	 * Copied from the cached bean in getDataFromOther. The extras passed to sub-activities reuse
	 * these copies rather than rereading the bean.
	 */
	private String strDID, cameraName, user, pwd;

	/**
	 * Shared with BridgeService through getCameraBean. The 1095 handler writes mDevModel back into
	 * it, and password and ICCID checks read from it.
	 */
	private CameraParamsBean mCameraParamsBean;
	/**
	 * listItems backs mAdapter. listItems2 is read only when the click comes from a view whose id
	 * is advence_settinglist.
	 */
	private List<DeviceAttrBean> listItems,listItems2;
	DeviceAttributeListAdapter mAdapter;

	/**
	 * One row of the settings list: a title, a detail line, a DEV_ id used for dispatch, and an
	 * icon resource that is 0 when the three-argument constructor is used.
	 */
	public class DeviceAttrBean {
		public String name;
		public String info;
		public int id;
		public int icon_res_id;

		public DeviceAttrBean(String n, String i, int id) {
			this.name=n;
			this.info=i;
			this.id=id;
			icon_res_id = 0;
		}
		public DeviceAttrBean(int icon_res_id, String n, String i, int id) {
			this.name=n;
			this.info=i;
			this.id=id;
			this.icon_res_id=icon_res_id;
		}
	}
	/**
	 * Read from the bean once in getDataFromOther. The value 2 selects the full list in
	 * updateSettingListItem; any other value gives at most the charge row.
	 */
	private int status;
	private DatabaseUtil dbUtil = null;
	/**
	 * Captured from the static instance when the activity object is constructed, so the service
	 * must already exist by then.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	/**
	 * Request struct shared between changeCameraPassWord and the 1023 reply. The reply reads
	 * Passwd back from it, so the new password is held here until the device answers.
	 */
	private JSONStructProtocal.IPCNetUserInfo_st mIPCNetUserInfo_st = mJSONStructProtocal.new IPCNetUserInfo_st();
	/**
	 * Does no UI work itself. It packs the JSON text into a Bundle under "json" and posts it with
	 * the same what code to P2PMsgHandler, which runs on the thread that created it.
	 */
	private ServiceStub mServiceStub = new ServiceStub(){
		@Override
		public void onMessageRecieve(String did, int what, String result){
			Log.d(TAG, "msg:" + what);
			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = what;
			bd.putString("json", result);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}
	};

	/**
	 * Set to true by the local delete confirmation before the screen finishes.
	 */
	private boolean isDismiss = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDataFromOther();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// With a translucent status bar the content draws underneath it. A view of the status
		// bar's height, painted in the top colour, is therefore added to the decor view to fill
		// that strip.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View statusView = new View(this);
		ViewGroup.LayoutParams layoutPa = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
		statusView.setLayoutParams(layoutPa);
		statusView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusView);
		setContentView(R.layout.device_attribute);

		initData();
		findView();
		name_setting_lay.setOnClickListener(this);
		share_lay.setOnClickListener(this);
		del_dev_btn.setOnClickListener(this);
		mAdapter=new DeviceAttributeListAdapter(this, listItems);        
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		// a camera that has not been online yet has sent no system information
		mAdapter.setDevVersion(mCameraParamsBean.mIPCNetSysInfo == null ? null : mCameraParamsBean.mIPCNetSysInfo.sys_ver);
		dev_id_tv.setText(strDID);
		dev_name_tv.setText(cameraName);
		setListViewHeight(mListView);
		// Registered before the requests below are sent, so their replies reach this screen's
		// stub.
		mBridgeService.setServiceStub(mServiceStub);

		// Both requests are sent off the main thread. Their replies come back through mServiceStub
		// and are handled by the matching cases in P2PMsgHandler.
		new Thread(new Runnable(){
			@Override
			public void run() {
				Cmds.getDevInfo(mServiceStub, strDID);

				Cmds.IPCNetGetMobileNetwork(mServiceStub, strDID);
			}
		}).start();
	}

	/**
	 * Looks up the platform dimension named status_bar_height and returns it in pixels. It relies
	 * on the platform defining that resource: getIdentifier returns 0 otherwise, and the pixel
	 * lookup would then throw.
	 */
	private static int getStatusBarHeight(Activity activity) {
		Resources r = activity.getResources();
		int id = r.getIdentifier("status_bar_height", "dimen", "android");
		Log.e("TAG", id + " -> " + r.getDimensionPixelOffset(id));
		return r.getDimensionPixelOffset(id);
	}

	/**
	 * Opens the database, decodes the file whose path is in the first row of queryFirstpic for the
	 * id, then closes both cursor and database. With no row, or a file BitmapFactory cannot
	 * decode, the default header icon is returned instead.
	 */
	public Drawable getFristPic(String uid) {
		Bitmap bitmap = null;
		dbUtil.open();
		Cursor cursor = dbUtil.queryFirstpic(uid);
		if (cursor.moveToNext()) {
			String filepath = cursor.getString(cursor
					.getColumnIndex("filepath"));
			bitmap = BitmapFactory.decodeFile(filepath);
		}
		cursor.close();
		dbUtil.close();
		if (bitmap == null) {
			return getResources().getDrawable(R.drawable.new_header_icon);
		} else {
			return new BitmapDrawable(bitmap);
		}
	}

	/**
	 * After confirmation, removes the camera from the local database only and then closes the
	 * screen. The delete button instead uses the Context overload, which deletes through the
	 * bridge service.
	 */
	private void showDelSureDialog(String did) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
		builder.setMessage(R.string.del_alert);
		builder.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.i("info", "@@@@@@@@@__did" + strDID);
						dbUtil.open();
						dbUtil.deleteCamera(did);
						dbUtil.close();
						isDismiss= true;
						setBackData();
					}
				});
		builder.setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * 获取外部传入的参数
	 */
	private void getDataFromOther() {
		// BridgeService must already hold a bean for this id. Otherwise the field reads below fail
		// on a null bean before any view exists.
		Intent intent = getIntent();
		strDID = intent.getStringExtra("cameraid");
		mCameraParamsBean = BridgeService.getCameraBean(strDID);
		cameraName = mCameraParamsBean.name;
		user = mCameraParamsBean.user;
		pwd =  mCameraParamsBean.pwd;
		status = mCameraParamsBean.getStatus();
	}

	private void initData() {
		// The database helper must exist before getFristPic or the local delete use it.
		// updateSettingListItem then takes its build branch, since listItems is still null.
		dbUtil = new DatabaseUtil(this);
		updateSettingListItem();
	}

	/**
	 * Maps a row id to its detail text, mostly the strings filled in by the 1095 report. Ids
	 * without a case, such as DEV_REBOOT, DEV_AUDIO or DEV_4G_CHARGE, get an empty string.
	 */
	private String getDevAttrStr(int id) {
		switch (id) {
			case DEV_MAIL:
				return mail;
			case DEV_FTP:
				return ftp;
			case DEV_SDCard:
				return storage;
			case DEV_ALARM:
				return alarm;
			case DEV_CPU:
				return cpu;
			case DEV_DSP:
				return dsp;
			case DEV_SENSOR:
				return sensor;
			case DEV_MODEL:
				return model;
			case DEV_ONVIF:
				return onvif;
			case DEV_GB28181:
				return gb28181;
			case DEV_KERNEL:
				return Kern;
			case DEV_WIFI:
				return wifi;
			case DEV_NETWORK:
				return eth;
			case DEV_W3G4G:
				return mobile;
			case DEV_DATETIME:
				// Until a device time has been received, shows the phone's own time. The fields
				// are unpadded, so 9:05:07 appears as 9:5:7.
				String date = this.datetime;
				if (date == null) {
					TimeZone tz = TimeZone.getDefault();
					// The raw offset in milliseconds is divided by 720000 before formatting. For
					// example, an offset of +8 hours is 28800000 / 720000 = 40.
					int rawOffset = tz.getRawOffset()/720000;
					Calendar cal = Calendar.getInstance();
					int y = cal.get(Calendar.YEAR);
					int d = cal.get(Calendar.DAY_OF_MONTH);
					date = ""+ y +"/" + (cal.get(Calendar.MONTH)+1) + "/" + d + "  " + cal.get(Calendar.HOUR_OF_DAY)+":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "  " +  (SettingDateActivity.getTimeZoneString(rawOffset));
				}
	    		return date;
			case DEV_OS:
				return OSver;
			case DEV_OSD:
				return osd_tips;
			case DEV_UPDATE_SETTING:
				// Prefers the version from the latest 1095 report. Before one arrives, it reads
				// app_ver from the cached system info, which must then be present.
				String s = app_ver == null ? mCameraParamsBean.mIPCNetSysInfo.app_ver : app_ver;
				return s;
			case DEV_USER:
				// Builds two lines: the device name, then the camera id, each after its localized
				// label.
				String s1 = getResources().getString(R.string.operation_add_device_name) + ":" + mCameraParamsBean.name + "\n";
				s1 += getResources().getString(R.string.camera_id)+ ":" +mCameraParamsBean.did;
				return s1;
		}
		return "";
	}
	/**
	 * 更新设置列表内容
	 */
	private void updateSettingListItem() {
		Resources res = getResources();
		if (listItems == null || listItems.size() == 0) {
			if(listItems == null){
				listItems = new ArrayList<DeviceAttrBean>();
			}
			// Full list only when status is 2, added in display order. Rows titled "blank" with id
			// 0 are inserted between groups, and the charge row appears only when the bean reports
			// 4G charge support.
			if(status == 2){
		
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_password, res.getString(R.string.user_chg_passwd), this.getDevAttrStr(DEV_MODIFY_P2P_PWD),  DEV_MODIFY_P2P_PWD));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_sd,     res.getString(R.string.setting_sdcard), this.getDevAttrStr(DEV_SDCard),   DEV_SDCard));
		        listItems.add(new DeviceAttrBean(R.drawable.set_icon_police,   res.getString(R.string.setting_alarm),  this.getDevAttrStr(DEV_ALARM),   DEV_ALARM));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_cam_track, "追踪设置", this.getDevAttrStr(DEV_CAM_TRACK), DEV_CAM_TRACK));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_audio, res.getString(R.string.setting_audio), this.getDevAttrStr(DEV_AUDIO), DEV_AUDIO));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_time, "blank", "blank", 0));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_osd,     res.getString(R.string.setting_osd),    this.getDevAttrStr(DEV_OSD),   DEV_OSD));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_time,     res.getString(R.string.setting_time),  this.getDevAttrStr(DEV_DATETIME),   DEV_DATETIME));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_time, "blank", "blank", 0));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_encoder, res.getString(R.string.setting_video_encode), this.getDevAttrStr(DEV_VIDEO_ENCODE), DEV_VIDEO_ENCODE));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_time, "blank", "blank", 0));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_network_strategy, res.getString(R.string.setting_network_strategy), this.getDevAttrStr(DEV_NETWORK_STRATEGY), DEV_NETWORK_STRATEGY));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_ethernet, res.getString(R.string.setting_ethernet), this.getDevAttrStr(DEV_NETWORK), DEV_NETWORK));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_wifi,     res.getString(R.string.setting_wifi),  this.getDevAttrStr(DEV_WIFI),   DEV_WIFI));			
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_mobile_network, res.getString(R.string.setting_3g4g), this.getDevAttrStr(DEV_W3G4G), DEV_W3G4G));
				if(mCameraParamsBean.support4GCharge()){
					listItems.add(new DeviceAttrBean(R.drawable.set_icon_mobile_network, res.getString(R.string.setting_4g_charge), this.getDevAttrStr(DEV_4G_CHARGE), DEV_4G_CHARGE));
				}
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_time, "blank", "blank", 0));
				// The version row uses the constructor without an icon, so its icon_res_id is 0.
				listItems.add(new DeviceAttrBean(res.getString(R.string.setting_version),  this.getDevAttrStr(DEV_UPDATE_SETTING), DEV_UPDATE_SETTING));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_restart, res.getString(R.string.reboot),  this.getDevAttrStr(DEV_REBOOT), DEV_REBOOT));
				listItems.add(new DeviceAttrBean(R.drawable.set_icon_factory_reset, res.getString(R.string.restore_copy_factory_settings),  this.getDevAttrStr(DEV_RESOTRE_FACTORY_SETTING), DEV_RESOTRE_FACTORY_SETTING));        
			}else{
				// With any other status, the list holds only the charge row, and only when a
				// custom ICCID is known. If no ICCID is known the list stays empty, and the next
				// call takes the build branch again.
				if(mCameraParamsBean.getCustomICCID() != null){
					listItems.add(new DeviceAttrBean(R.drawable.set_icon_mobile_network, res.getString(R.string.setting_4g_charge), this.getDevAttrStr(DEV_4G_CHARGE), DEV_4G_CHARGE));
				}
			}
		}else{
			// Row order and count stay fixed on this path; only the detail texts change, taken
			// from the current field values.
			for(DeviceAttrBean info:listItems){
				info.info = this.getDevAttrStr(info.id);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 查找控件
	 */
	private void findView() {
		mListView = (ListView) findViewById(R.id.settinglist);
		tvCameraName = (TextView) findViewById(R.id.tv_camera_setting);
		back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);

		name_setting_lay = findViewById(R.id.name_setting_lay);
		share_lay = findViewById(R.id.share_lay);


		dev_id_tv = (TextView) findViewById(R.id.dev_id_tv);
		dev_name_tv = (TextView) findViewById(R.id.dev_name_tv);

		optimize = (ImageButton)findViewById(R.id.optimize);
		optimize.setOnClickListener(this);

		del_dev_btn = (Button) findViewById(R.id.del_dev_btn);
	}
	
	/**
	 * Detail texts shown until a 1095 report overwrites each one from its Dev.Info key. datetime
	 * and app_ver start null, so getDevAttrStr falls back to phone time and cached system info.
	 */
	String model = "IPC201601201815";
	String cpu = "Hi3518E (ARM9@Max. 440MHz)";
	String dsp = "H.264(720P@25fps)+JPEG(720P@3fs)";
	String sensor = "OV9712+(720P@30fps)";
	String wifi = "RTL8188ETV(AP&STA Coexistence)";
	String eth  = "RTL8201F(100Mbps)";
	String mobile = "ME3760_V2(4G)";
	String datetime = null;
	String OSver = "iCamera-1.68";
	String Kern = "Linux-3.08";
	String osd_tips = "OSD Supported";
	String onvif = "Support 2.4 and Partially 2.6";
	String gb28181 = "0.1";
	String mail = "Ver3.16";
	String ftp   = "Ver1.26";
	String storage = "Tatol:128GB Availble:61GB(128GB Supported)";
	String alarm = "Ver6.03";
	String app_ver;

	/**
	 * Counts taps on the optimize button; onClick acts only once it exceeds 5.
	 */
	private int mTryTimes = 0;
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Resolves the tapped row's DEV_ id from whichever list raised the click, then dispatches
		// on it. Most rows start a sub-activity with the camera id, and usually the name, as
		// extras. Sensor and LED use startActivityForResult so that a result of 1 refreshes the
		// list.
		int _id = parent.getId() == R.id.advence_settinglist ? listItems2.get(position).id : listItems.get(position).id;
		switch(_id)
		{
		case DEV_SENSOR: {
			Intent intent = new Intent(this, SettingSensorActivity.class);
			intent.putExtra("cameraid", strDID);
			startActivityForResult(intent, RESULT_CODE);
		}
		break;
		case DEV_MODIFY_P2P_PWD:{
			// The password change dialog. Its checkbox toggles visible text, and its OK handler
			// validates every field before anything is sent.
			final Dialog lDialog = new Dialog(SettingActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
			lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);

			((TextView) lDialog.findViewById(R.id.dialog_title)).setText(R.string.user_chg_passwd);
			((TextView) lDialog.findViewById(R.id.dialog_message)).setVisibility(View.GONE);

			((EditText) lDialog.findViewById(R.id.old_pwd_et)).setTypeface(Typeface.DEFAULT);
			((EditText) lDialog.findViewById(R.id.new_pwd_et)).setTypeface(Typeface.DEFAULT);
			((EditText)lDialog.findViewById(R.id.new_pwd_confirm_et)).setTypeface(Typeface.DEFAULT);

			((CheckBox)lDialog.findViewById(R.id.dev_show_passwd_cb)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						EditText et1 = ((EditText) lDialog.findViewById(R.id.old_pwd_et));
						et1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						// Changing the input type can move the cursor, so each field puts it back
						// at the end of its text.
						et1.setSelection(et1.getText().length());

						EditText et2 = ((EditText) lDialog.findViewById(R.id.new_pwd_et));
						et2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						et2.setSelection(et2.getText().length());
						
						EditText et3 = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et));
						et3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						et3.setSelection(et3.getText().length());
					}else{
						EditText et1 = ((EditText) lDialog.findViewById(R.id.old_pwd_et));
						et1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						et1.setTypeface(Typeface.DEFAULT);
						et1.setSelection(et1.getText().length());

						EditText et2 = ((EditText) lDialog.findViewById(R.id.new_pwd_et));
						et2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						et2.setTypeface(Typeface.DEFAULT);
						et2.setSelection(et2.getText().length());
						
						EditText et3 = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et));
						et3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						et3.setTypeface(Typeface.DEFAULT);
						et3.setSelection(et3.getText().length());
					}
				}
				
			});

			((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
			((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(
					new View.OnClickListener() { 
						@Override 
						public void onClick(View v) { 
							lDialog.dismiss(); 
						} 
					}); 
			((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(
					new View.OnClickListener() { 
						@Override 
						public void onClick(View v) { 
							// Checks stop at the first failure, with a toast. The old password
							// must equal the stored one, the new one needs at least 6 characters
							// and must pass isValidPasswd, and the confirmation must be non-empty
							// and identical. For example, a 5-character new password such as abc12
							// is rejected before the confirmation is read.
							if(((EditText) lDialog.findViewById(R.id.old_pwd_et)).getText().toString().contentEquals(mCameraParamsBean.getPwd()) == false){
								Toast.makeText(getApplicationContext(), getString(R.string.p2p_status_wrongpwd), Toast.LENGTH_LONG).show();
								return;
							}
							String new_pwd = ((EditText) lDialog.findViewById(R.id.new_pwd_et)).getText().toString();

							if(new_pwd.length() <  6 || !SettingUserActivity.isValidPasswd(new_pwd)){
								Toast.makeText(getApplicationContext(), getString(R.string.new_pwd_notice), Toast.LENGTH_LONG).show();
								return;
							}
							String new_pwd_confirm = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).getText().toString();
							if(new_pwd_confirm.length() <= 0){
								Toast.makeText(getApplicationContext(), getString(R.string.new_pwd_confirm_hint), Toast.LENGTH_LONG).show();
								return;
							}
							if(new_pwd.contentEquals(new_pwd_confirm) == false){
								Toast.makeText(getApplicationContext(), getString(R.string.two_pwd_is_no_the_same), Toast.LENGTH_LONG).show();
								return;
							}
							// The dialog closes as soon as the request is sent. Success or failure
							// is reported later by the 1023 reply.
							changeCameraPassWord(mCameraParamsBean.getPwd(), mCameraParamsBean.name,mCameraParamsBean.did, mCameraParamsBean.user,new_pwd);
							lDialog.dismiss(); 

						} 
					}); 
			lDialog.show();
			break;
		}
		case DEV_AUDIO:{
			Intent intent = new Intent(this, SettingAudioActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);
		}
		break;
		case DEV_CAM_TRACK: {
			Intent intent = new Intent(this, SettingCamTrackActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);
		}
		break;
		case DEV_OSD:{
			// Cameras flagged oldProtocal get the legacy OSD screen; all others get the current
			// one.
			if(mCameraParamsBean.oldProtocal){
				Intent intent = new Intent(this, SettingOSDActivityOld.class);
				intent.putExtra("cameraid", strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			}else{
				Intent intent = new Intent(this, SettingOSDActivity.class);
				intent.putExtra("cameraid", strDID);
				intent.putExtra("camera_name", cameraName);
				startActivity(intent);
			}
		}
		break;
		case DEV_NETWORK_STRATEGY:
		{
			Intent i = new Intent(this, SettingNetworkStrategyActivity.class);
			i.putExtra("camera_name", cameraName);
			i.putExtra("cameraid", strDID);
			startActivity(i);
		}
		break;
		case DEV_VIDEO_ENCODE: {
			Intent intent = new Intent(this, SettingImgEncodeActivity.class);
			intent.putExtra("cameraid", strDID);
			intent.putExtra("camera_name", cameraName);
			startActivity(intent);
		}
		break;
		case DEV_LED: {
			Intent intent = new Intent(this, SettingLEDActivity.class);
			intent.putExtra("cameraid", strDID);
			startActivityForResult(intent, RESULT_CODE);
		}
		break;
		case DEV_REBOOT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
			builder.setMessage(R.string.reboot_alert);
			builder.setPositiveButton(R.string.str_ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The toast appears as soon as the reboot command is sent, without
							// waiting for any reply.
							Cmds.IPCNetRebootDevice(mServiceStub, strDID);
							Toast.makeText(getApplicationContext(), getString(R.string.rebooting_now), Toast.LENGTH_LONG).show();
						}
					}
			);
			builder.setNegativeButton(R.string.str_cancel, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}
			);
			builder.show();
		}
		break;
		case DEV_RESOTRE_FACTORY_SETTING: {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
			builder.setMessage(R.string.return_factory_alert);
			builder.setPositiveButton(R.string.str_ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// As with reboot, the command is sent and the toast shown at once,
							// with no reply awaited.
							Cmds.IPCNetRestoreToFactorySetting(mServiceStub, strDID);
							Toast.makeText(getApplicationContext(), getString(R.string.restore_factory_settings_rebooting), Toast.LENGTH_LONG).show();
						}
					}
			);
			builder.setNegativeButton(R.string.str_cancel, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}
			);
			builder.show();
		}
		break;
		case DEV_MAIL:
		{
			Intent i = new Intent(this,SettingMailActivity.class);
			i.putExtra("cameraid", strDID);
			i.putExtra("camera_name", cameraName);
			startActivity(i);
		}
		break;
		case DEV_FTP:
		{
			Intent i = new Intent(this, SettingFtpActivity.class);
			i.putExtra("cameraid", strDID);
			i.putExtra("camera_name", cameraName);
			startActivity(i);
		}
		break;
		case DEV_SDCard:
			if(mCameraParamsBean.oldProtocal){
				Intent sdcard = new Intent(this, SettingSDCardActivity.class);
				sdcard.putExtra("cameraid", strDID);
				sdcard.putExtra("camera_name", cameraName);
				startActivity(sdcard);
			}else{
				Intent sdcard = new Intent(this, SettingSDCardActivity.class);
				sdcard.putExtra("cameraid", strDID);
				sdcard.putExtra("camera_name", cameraName);
				startActivity(sdcard);
			}
			break;
		case DEV_ALARM: {
			if(mCameraParamsBean.oldProtocal){
				Intent alarm = new Intent(this,SettingAlarmActivity.class);
				alarm.putExtra("cameraid", strDID);
				alarm.putExtra("camera_name", cameraName);
				startActivity(alarm);
			}else{
				Intent alarm = new Intent(this,SettingAlarmActivity.class);
				alarm.putExtra("cameraid", strDID);
				alarm.putExtra("camera_name", cameraName);
				startActivity(alarm);
			}
		}
		break;
		case DEV_WIFI: {
			Intent wifi = new Intent(this,SettingWifiActivity.class);
			wifi.putExtra("cameraid", strDID);
			wifi.putExtra("camera_name", cameraName);
			startActivity(wifi);
		}
		break;
		case DEV_NETWORK: {
			Intent network = new Intent(this,SettingEthernetActivity.class);
			network.putExtra("cameraid", strDID);
			network.putExtra("camera_name", cameraName);
			startActivity(network);
		}
		break;
		case DEV_W3G4G: {
			Intent i = new Intent(this,SettingMobileNetworkActivity.class);
			i.putExtra("cameraid", strDID);
			startActivity(i);
		}
		break;
		case DEV_USER:{
			Intent i = new Intent(this,AddDeviceActivity.class);
			// Passes camera_option 2 together with the name, id and credentials copied in
			// getDataFromOther.
			i.putExtra("camera_option", 2);
			i.putExtra("camera_name", cameraName);
			i.putExtra("cameraid", strDID);
			i.putExtra("camera_user", user);
			i.putExtra("camera_pwd", pwd);
			startActivity(i);
		}
		break;
		case DEV_DATETIME:{
			Intent i = new Intent(this,SettingDateActivity.class);
			i.putExtra("cameraid", strDID);
			i.putExtra("camera_name", cameraName);
			startActivity(i);        	
		}
		break;
		case DEV_UPDATE_SETTING:{
			Intent i = new Intent(this,FirmwareVersionActivity.class);
			i.putExtra("camera_name", cameraName);
			i.putExtra("cameraid", strDID);
			startActivity(i);
		}
		break;        
		case DEV_4G_CHARGE:{
			will4GChargeAction();
		}
		break;
		default:
			break;
		}

	}


	/**
	 * Opens the recharge page (PrivacyActivity with type 3) for the SIM to charge, and requires
	 * the user to be logged in to the server first. Empty ICCID strings are treated as absent.
	 * With no ICCID at all, only a notice is shown.
	 */
	private void will4GChargeAction(){
		if(!BridgeService.mSelf.getUserStatus()) {
			LuUtil.showOnlyOKDialog(this, getString(R.string.str_notice), "请先登录服务器", null);
			return;
		}
		String customICCID = mCameraParamsBean.getCustomICCID();
		if(customICCID != null && customICCID.length() == 0){
			customICCID = null;
		}
		String bindedICCID = mCameraParamsBean.getBindedICCID();
		if(bindedICCID != null && bindedICCID.length() == 0){
			bindedICCID = null;
		}

		final String chargeBaseurl = mCameraParamsBean.chargeBaseurl();
		// The user is asked to choose only when both ICCIDs are known and the custom one neither
		// equals nor starts with the bound one. Otherwise the bound card wins, then the custom
		// card. For example, bound 8986 and custom 89860012 match by prefix, so the bound card is
		// charged without asking.
		if(customICCID != null && bindedICCID != null && !customICCID.equals(bindedICCID) && !customICCID.startsWith(bindedICCID)){
			final String finalBindedICCID = bindedICCID;
			final String finalCustomICCID = customICCID;
			LuUtil.showCustomConfirmDialog(this, getString(R.string.str_notice), 
					"系统检测到设备出厂时的流量卡与设备上插入的流量卡不一致，请问您要给哪个卡充值？注意：如果您没有使用设备出厂时的流量卡，可能影响设备功能的正常使用。", 
					"设备自带流量卡", 
					"第三方流量卡", 
					new LuUtil.LuCustomDialogInterface(){
						@Override
						public void didClickedIndex(int index){
							// Index 0 is the first button, the device's own card, so it charges
							// the bound ICCID; any other index charges the custom ICCID.
							if(index == 0){
								Intent i = new Intent(SettingActivity.this,PrivacyActivity.class);
								i.putExtra("type", 3);
								i.putExtra("iccid", finalBindedICCID);
								i.putExtra("url", chargeBaseurl);
								startActivity(i);
							}else{
								Intent i = new Intent(SettingActivity.this,PrivacyActivity.class);
								i.putExtra("type", 3);
								i.putExtra("iccid", finalCustomICCID);
								i.putExtra("url", chargeBaseurl);
								startActivity(i);
							}
						}
					});
		}else if(bindedICCID != null){
			Intent i = new Intent(this,PrivacyActivity.class);
			i.putExtra("type", 3);
			i.putExtra("iccid", bindedICCID);
			i.putExtra("url", chargeBaseurl);
			startActivity(i);
		}else if(customICCID != null){
			Intent i = new Intent(this,PrivacyActivity.class);
			i.putExtra("type", 3);
			i.putExtra("iccid", customICCID);
			i.putExtra("url", chargeBaseurl);
			startActivity(i);
		}else{
			LuUtil.showOnlyOKDialog(this, getString(R.string.str_notice), "未检测到4G卡，或者设备不支持4G网络", null);
		}


	}
	/**
	 * Sends the change to the device. The locally stored credentials are updated on a worker
	 * thread only once the device accepts the change (1023 with ret 0).
	 */
	private void changeCameraPassWord(String oldPwd, final String devname,
			final String uuid, final String username, final String newpwd) {

		// Only the operation and the new password are set on the shared struct before it is
		// serialized. The 1023 case later reads Passwd back from this same object.
		mIPCNetUserInfo_st.Op = "Change";
		mIPCNetUserInfo_st.Passwd = newpwd;

		Cmds.setSetUserInfo(mServiceStub, mCameraParamsBean.getDid(), mIPCNetUserInfo_st.toJSONString());

	}
	/**
	 * 返回后的事件处理
	 */
	public void setBackData() {
		// Closes the screen. The back key, the back button and the local delete all end here.
		Log.i("info", "back\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffdOK");
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the initial press. Repeated key events fall through to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setBackData();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			setBackData();
			break;
		case R.id.name_setting_lay :{
			Intent i = new Intent(this,SettingUserActivity.class);
			i.putExtra("cameraid", strDID);
			startActivityForResult(i, RESULT_CODE);
		}
		break;        
		case R.id.share_lay:{   
			shareDev();
			break;
		}
		case R.id.del_dev_btn:
			// Uses the Context overload, which deletes through the bridge service and waits for
			// its result.
			showDelSureDialog(SettingActivity.this);
			break;
		case R.id.optimize:
		{
			// Taps 1 to 5 do nothing. From the sixth tap on, each tap clears the list and rebuilds
			// it from current bean data, then notifies the adapter, because the build branch does
			// not.
			mTryTimes++;
			if(mTryTimes > 5){
				listItems.clear();
				updateSettingListItem();
				mAdapter.notifyDataSetChanged();
			}
		}
		break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the stub so that replies no longer reach this destroyed screen's handler.
		mBridgeService.unbindSetNull(mServiceStub);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "requestCode:" + requestCode + " resultCode:" + resultCode);
		switch(requestCode){
		case RESULT_CODE:
		{
			// Sub-screens signal a change with result code 1; any other result leaves the rows
			// untouched.
			if(resultCode == 1){
				updateSettingListItem();
				mAdapter.notifyDataSetChanged();
			}
		}
		break;
		
		default:
			break;
		}
	}

	/**
	 * Sets the ListView's height to the sum of all row heights plus the dividers between them, so
	 * every row is laid out at once. For example, 3 rows of 120 px with 2 px dividers give 360 + 2
	 * * 2 = 364.
	 */
	public void setListViewHeight(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}
	/**
	 * After confirmation, deletes through the bridge service on a background thread. A result of
	 * 200 counts as success and closes the screen. Any other value shows a failure toast and keeps
	 * the screen open.
	 */
	public void showDelSureDialog(final Context context) {  
		Log.i("SettingActivity","showDelSureDialog!!!!!!!!!");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);  
		builder.setMessage(R.string.del_alert);  
		builder.setPositiveButton(R.string.str_ok,  
				new android.content.DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
						new AsyncTask<Void, Void, Integer>() {
							// Records whether the loading dialog was shown, which happens only
							// while the user is logged in. onPostExecute and onCancelled close it
							// only in that case.
							boolean bShowLoading=false;
							@Override
							protected void onPreExecute() {
								super.onPreExecute();

								if (BridgeService.mSelf.getUserStatus()) {
									bShowLoading = true;
									LuDialog.getInstance().showLoading(SettingActivity.this, null);	
								}
							}

							@Override
							protected Integer doInBackground(Void... params) {
								// Runs off the main thread; the returned integer is the only
								// signal of success that onPostExecute checks.
								return mBridgeService.deleteCamera(mCameraParamsBean.getDid());
							}

							@Override
							protected void onPostExecute(Integer result) {
								super.onPostExecute(result);
								if (bShowLoading) {
									LuDialog.getInstance().close();
								}
								if (result == 200) {
									Toast.makeText(
													SettingActivity.this,
													getResources().getString(
															R.string.delete_camera_succeed),
													Toast.LENGTH_LONG).show();
									finish();
								} else {
									Toast.makeText(
													SettingActivity.this,
													getResources().getString(
															R.string.delete_camera_failed),
													Toast.LENGTH_LONG).show();
								}
							}

							@Override
							protected void onCancelled() {
								super.onCancelled();
								if (bShowLoading) {
									LuDialog.getInstance().close();
								}
							}
						}.execute();

					}  
				});  
		builder.setNegativeButton(R.string.str_cancel,  
				new android.content.DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int which) {  
					}  
				});  
		builder.show();  
	}

	/**
	 * Shows a dialog with the camera id as title and a 200 px QR code of it. If the QR code cannot
	 * be generated, the method returns without showing the dialog.
	 */
	private void shareDev(){
		CameraParamsBean bean = mCameraParamsBean;

		final Dialog lDialog = new Dialog(SettingActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		lDialog.setContentView(R.layout.qrcodedialogview);
		((TextView) lDialog.findViewById(R.id.dialog_title)).setText(bean.did);
		try {
			Bitmap bitmap = DeviceListAdapter.createQRCode(bean.did, 200);
			((ImageView) lDialog.findViewById(R.id.qrcode_img)).setBackgroundDrawable(new BitmapDrawable(bitmap));
		} catch (WriterException e) {
			e.printStackTrace();
			return;
		}
		Button b = ((Button) lDialog.findViewById(R.id.share_qrcode_btn));
		b.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		b.getPaint().setAntiAlias(true);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraParamsBean b = mCameraParamsBean;

				// Writes a new QR image as <id>.jpg in the external cache directory at JPEG
				// quality 100, then hands its absolute path to the share helper. If the file
				// cannot be opened, nothing is shared.
				File pic = getExternalCacheDir();
				File savePicPath = new File(pic, b.did + ".jpg");

				FileOutputStream fos;
				try {
					fos = new FileOutputStream(savePicPath);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
					return;
				}
				Bitmap bitmap = null;
				try {
					bitmap = DeviceListAdapter.createQRCode(b.did, 200);
				} catch (WriterException e) {
					e.printStackTrace();
				}
				boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				try {
					// Flushes only after a successful compress, but closes the stream either way.
					if (isSuccess) {
						fos.flush();
					}
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				ArrayList<String> filePaths = new ArrayList<String>();
				filePaths.add(savePicPath.getAbsolutePath());
				LuUtil.shareImages(SettingActivity.this, filePaths, "");
			}
		});
		b = ((Button) lDialog.findViewById(R.id.copy_id_btn));
		b.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		b.getPaint().setAntiAlias(true);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraParamsBean bean = mCameraParamsBean;
				ClipboardManager mClipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				// Copies the id with surrounding whitespace trimmed, then confirms with a short
				// toast.
				mClipboardManager.setText(bean.did.trim());
				Toast.makeText(SettingActivity.this, SettingActivity.this.getResources().getString(R.string.str_copy_done), Toast.LENGTH_SHORT).show();
			}
		});
		((Button) lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
		((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) { 
				lDialog.dismiss(); 
			} 
		});
		lDialog.show();                             
	}

	/**
	 * Created while the activity is constructed on the main thread, so it handles replies there.
	 * Each reply is parsed as JSON and dropped if parsing fails. Codes other than 1095, 1023 and
	 * 1047 are ignored.
	 */
	private Handler P2PMsgHandler = new Handler() {  
		public void handleMessage(Message msg) { 
			Bundle bd = msg.getData();
			int what = msg.what;
			String result = bd.getString("json");
			JSONObject json = null;

			try {
				json = new JSONObject(result);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}

			if(json == null)
				return;

			switch(what){
			case 1095:{ // device info report
				try {
					// Most keys are read with getString or getInt. A missing required key throws
					// and skips the rest of this block, including the list refresh, while fields
					// set before it keep their new values.
					JSONObject devInfo = json.getJSONObject("Dev.Info");
					if(devInfo != null){
						model = devInfo.getString("Model");
						mCameraParamsBean.mDevModel = model;
						cpu = devInfo.getString("CPU");
						dsp = devInfo.getString("DSP");
						sensor = devInfo.getString("Sensor");
						wifi = devInfo.getString("Wifi");
						eth  = devInfo.getString("Eth");
						mobile = devInfo.getString("Mobile");
						JSONObject dateInfo = devInfo.getJSONObject("Date");
						JSONObject timeInfo = devInfo.getJSONObject("Time");
						int zone = devInfo.getInt("TimeZone");

						// The device's date and time fields are set in a London-zone calendar.
						// Formatting through a SimpleDateFormat with the default zone leaves that
						// format's calendar holding the same instant in phone time, whose fields
						// are then read. The zone suffix comes from the device's TimeZone value.
						TimeZone tz = TimeZone.getTimeZone("Europe/London");
						Calendar mCal = Calendar.getInstance(tz);
						mCal.set(dateInfo.getInt("Year"), dateInfo.getInt("Mon") - 1, dateInfo.getInt("Day"), 
								timeInfo.getInt("Hour"), timeInfo.getInt("Min"), timeInfo.getInt("Sec"));  
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
						TimeZone timeZone = TimeZone.getDefault();
						sdf.setTimeZone(timeZone);
						sdf.format(mCal.getTime());
						mCal = sdf.getCalendar();
						datetime = ""+ mCal.get(Calendar.YEAR) +"/" + (mCal.get(Calendar.MONTH)+1) + "/" + mCal.get(Calendar.DATE) + "  " + mCal.get(Calendar.HOUR_OF_DAY)+":" + mCal.get(Calendar.MINUTE) + ":" + mCal.get(Calendar.SECOND) + " " +  SettingDateActivity.getTimeZoneString(zone);
						onvif = devInfo.getString("Onvif");
						gb28181 = devInfo.getString("GB28181");
						mail = devInfo.getString("Mail");
						ftp = devInfo.getString("FTP");
						storage = devInfo.getString("Storage");
						alarm = devInfo.getString("Alarm");
						// Each optional key has its own try, and a missing key keeps the previous
						// value. When both keys of a pair are present, the later read wins: AppVer
						// over Firm, and SysVer over OSver.
						try{
							OSver = devInfo.getString("OSver");
						} catch (JSONException e) {
						}
						Kern = devInfo.getString("Kern");
						
						try{
							app_ver = devInfo.getString("Firm");
						} catch (JSONException e) {
						}
						try{
							app_ver = devInfo.getString("AppVer");
						} catch (JSONException e) {
						}
						try{
							OSver = devInfo.getString("SysVer");
						} catch (JSONException e) {
						}

						// Rows already exist at this point, so this rewrites their texts and
						// notifies the adapter.
						updateSettingListItem();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			}

			case 1023: // password change result
			{
				try {
					int ret = json.getInt("ret");    	
					if(ret == 0){
						final String devname = mCameraParamsBean.name;
						final String uuid = mCameraParamsBean.did;
						final String username = mCameraParamsBean.user;
						// The stored record is rewritten with the bean's current name, id and
						// user, plus the password that changeCameraPassWord placed in the shared
						// struct.
						final String newpwd = mIPCNetUserInfo_st.Passwd;
						new Thread(new Runnable() {

							public void run() {
								mBridgeService.updataCamera(mCameraParamsBean.getDid(), devname,
										uuid, username, newpwd);
							}
						}).start();
						Toast.makeText(getApplicationContext(), getString(R.string.user_set_success), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(getApplicationContext(), getString(R.string.user_set_failed), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}    		                        
			}
			break;
			case 1047:{ // mobile network info report
				// Parsed into a new struct on each report, so no ICCID state is kept between
				// reports.
				JSONStructProtocal.IPCNetMobileNetworkInfo_st mMobileNetInfoProtocal = mJSONStructProtocal.new IPCNetMobileNetworkInfo_st();
				mMobileNetInfoProtocal.parseJSON(json);
				// When the device reports an ICCID and the camera is bound to a non-empty one, the
				// reported value must start with the bound value. Otherwise a notice is shown
				// whose OK closes this screen. For example, bound 8986 accepts 89860012 but not
				// 89870012.
				if(mMobileNetInfoProtocal.ICCID != null && mMobileNetInfoProtocal.ICCID.length() > 0){
					String bindedString = mCameraParamsBean.getBindedICCID();
					if(mCameraParamsBean.isBindedICCID() && bindedString != null && bindedString.length() > 0){
						if(!mMobileNetInfoProtocal.ICCID.startsWith(bindedString)){
							LuUtil.showOnlyOKDialog(SettingActivity.this, mCameraParamsBean.getName(), "认证失败，请在设备上插入经销商提供的流量卡", new LuUtil.LuConfirmDialogInterface(){
								@Override
								public void didClickedOK() {
									finish();
								}
							});
						}
					}
				}
				break;
			}
			}
		}  
	};
}
