/*
 * Shows the cameras held by BridgeService as a list and starts the per-camera actions from it:
 * live view, password change, settings, playback, deletion, switching the motion alarm config and
 * 4G top-up. The list is reloaded from the service in onStart. It is redrawn whenever a
 * "camera_status_change" broadcast arrives, which also refreshes the online/total count in the
 * title. Live view goes through willPlayDeviceVideo, which connects first when a camera's status
 * is not 2. It then goes through startCameraViewer, which may put up a weak-password notice before
 * startCameraViewerActivity runs. The viewer is started with request code 2, and onActivityResult
 * uses that code to turn the frame the service hands back into a new list thumbnail.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fenzhi.nativecaller.NativeCaller;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

import object.p2pipcam.adapter.DeviceListAdapter;
import object.p2pipcam.adapter.DeviceListAdapter.CameraListItem;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.IPCNetPeriod_st;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.dialog.MainSettingDialog;
import object.p2pipcam.dialog.MessageDialog;
import object.p2pipcam.utils.FzFragment;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragmentPage extends FzFragment implements
		View.OnClickListener {
	private final String TAG = "DeviceFragmentPage";
	public static final int DEVFRAG_REFRESH_ONE_ITEM = 104;
	private ListView cameraListView = null;
	private ImageButton imgAddCamera = null;
	public DeviceListAdapter listAdapter = null;

	private TextView mTitleTextview = null;

	public static final int g_addDeviceActivityRequestCode = 201;

	private String downloadurl = null;
	private static final String UPDATE_SAVENAME = "update.apk";
	public int mOrientation = 0;
	private String ver = null;
	private View mView = null;
	/**
	 * Read from the static BridgeService.mSelf when the fragment object is built, so the service
	 * instance must already exist at that point or every later call through this field fails.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	/**
	 * Created and registered in onCreate, unregistered in onDestroy, so it listens for the whole
	 * fragment lifetime rather than only while the view exists.
	 */
	private MyStatusBroadCast mStatusBroadCast;
	
	/**
	 * Used by mWorkHandler for messages 0, 1 and 2, so it must be assigned before any of those
	 * messages is sent.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Runs the delayed connection check that willPlayDeviceVideo posts six seconds after a connect
	 * attempt.
	 */
	private Handler statusHandler = new Handler();
	private int fileLength; // 记录保存文件的大小
	/**
	 * Percentage shown by mWorkHandler message 1, for example 42 gives the downloaded text
	 * followed by "42%".
	 */
	private int downlaodLength = 0;

	private View device_list_layout;
	private View no_device_notice_layout;

	private RelativeLayout ipcammain;
	private ImageButton ptz_multi_screen;
	private Button add_device_btn;
	/**
	 * Kept as a field so onClick can dismiss the settings menu when its root view (R.id.root) is
	 * tapped.
	 */
	private MainSettingDialog  dialog3;
	private MainActivity mActivity;
	
	/**
	 * Static handle to the latest instance, set each time onCreateView runs.
	 */
	public static DeviceFragmentPage mSelf;
	
	/**
	 * The receiver is registered on the host activity here, before any view exists, and it touches
	 * listAdapter and mTitleTextview, which are only set in onCreateView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStatusBroadCast = new MyStatusBroadCast();
		IntentFilter filter = new IntentFilter(
				"camera_status_change");
		getActivity().registerReceiver(mStatusBroadCast, filter);
		Log.d(TAG, "............onCreate....");
	}

	/**
	 * Inflates and wires the layout only once; later calls return the cached mView, which
	 * onDestroyView has detached from its old parent so it can be attached again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mSelf = this;
		Log.d(TAG, "onCreateView");
		mOrientation = getResources().getConfiguration().orientation;
		if (mView == null)
        {
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself.
			mView = inflater.inflate(R.layout.main, container,false);
			mActivity = (MainActivity) getActivity();
			// Registers this page with the bridge service before the list is filled.
			mBridgeService.setDeviceFragmentPage(this);
			findView(mView);
            setControlListener();
            // The adapter is built after findView because cameraListView must already be looked up
            // to receive it.
            listAdapter = new DeviceListAdapter(getActivity(), this);
            cameraListView.setAdapter(listAdapter);
        }
		return mView;
	}


	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "...........onStart");
		DemoApplication.g_enableNotification = true;
		// Reloading in onStart rebuilds the list from the service each time the page becomes
		// visible again.
		getCameraList();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "...........onResume");
	}

	private void findView(View view) {
		device_list_layout = view.findViewById(R.id.device_list_layout);
		no_device_notice_layout = view.findViewById(R.id.no_device_notice_layout);

		ipcammain = (RelativeLayout) view.findViewById(R.id.ipcammain);
		imgAddCamera = (ImageButton) view.findViewById(R.id.imgAddDevice);
		ptz_multi_screen = (ImageButton) view.findViewById(R.id.ptz_multi_screen);
		add_device_btn = (Button) view.findViewById(R.id.add_device_btn);
		cameraListView = (ListView) view.findViewById(R.id.listviewCamera);
		mTitleTextview = (TextView) view.findViewById(R.id.title_textview);
	}
	private void refreshAllCamera(){
		BridgeService.mSelf.refreshAllCamera();
	}
	
	/**
	 * Switches between the list layout and the "no device" notice according to the service's
	 * camera count, and feeds every camera into the adapter.
	 */
	public void getCameraList() {
		Log.d(TAG, "getCameraList ........1" + "11");
		ArrayList<CameraParamsBean> array = mBridgeService.getCameraList();
		Log.d(TAG, "getCameraList ........2" + "22"+ "..." + array.size());
		// With zero cameras the adapter is left as it is; only the visible layout changes.
		if (array.size() <= 0) {
			device_list_layout.setVisibility(View.GONE);
			no_device_notice_layout.setVisibility(View.VISIBLE);
		}else {
			device_list_layout.setVisibility(View.VISIBLE);
			no_device_notice_layout.setVisibility(View.GONE);
			// restoreDeviceList runs before the cameras are added again; one notifyDataSetChanged
			// after the loop redraws the whole list.
			listAdapter.restoreDeviceList();
			for (CameraParamsBean camera : array) {
				Log.d(TAG, "getCameraList ........3 "+camera.did);
				listAdapter.addCamera(camera);
			}
			listAdapter.notifyDataSetChanged();
		}
		
	}

	/*
	 * 跳转到添加摄像机页面
	 */
	private void showAddActivity() {
		// Request code 201 is not one of the cases onActivityResult acts on, so returning from
		// this screen changes nothing here.
		Intent addCameraIntent = new Intent(getActivity(),
				AddDeviceSelectionActivity.class);
		this.startActivityForResult(addCameraIntent,
				g_addDeviceActivityRequestCode);
	}

	/**
	 * String.matches needs the whole string to match: either digits then letters then any letters
	 * or digits, or letters then digits then any letters or digits. For example, "abc123" and
	 * "1a2b" pass, while "abcdef", "123456" and "ab_12" fail.
	 */
	private boolean isValidPasswd(String passwd){
		String pwdkey = "^(\\d+[A-Za-z]+[A-Za-z0-9]*)|([A-Za-z]+\\d+[A-Za-z0-9]*)$";
		return passwd.matches(pwdkey);
	}

	/**
	 * Looks up the platform dimension "status_bar_height" by name. If the platform has no such
	 * resource, getIdentifier returns 0 and the pixel lookup throws Resources.NotFoundException.
	 */
	private static int getStatusBarHeight(Activity context) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		int height = resources.getDimensionPixelOffset(resourceId);
		Log.e("TAG",resourceId + " -> " +height);
		return height;
	}
	
	/**
	 * Opens the viewer for list item index with view index vi. A weak stored password first shows
	 * a notice from which the user can change the password or continue to the viewer.
	 */
	private void startCameraViewer(int index,int vi) {
		Log.e(TAG,"startCameraViewer:vi:" + vi);
		final CameraParamsBean cpb;
		CameraListItem item = listAdapter.getItemContent(index);
		cpb = item.cpb;
		if (item == null || cpb == null) {
			return;
		}
		
		// The notice appears while the per-device preference "notice_modify_pwd_<did>" is still
		// true (it defaults to true) and the password is shorter than 6 characters or fails
		// isValidPasswd. For example, "888888" is 6 long but has no letter, so it triggers the
		// notice.
		if (PrefUtils.getBoolean(getActivity(),"notice_modify_pwd_" + cpb.did,true)
				&& (cpb.pwd.length() < 6 || ! isValidPasswd(cpb.pwd))) {
			// This full-screen translucent theme together with FLAG_TRANSLUCENT_STATUS lets the
			// dialog draw under the system status bar.
			final Dialog pwdNoticeDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
			
			Window window = pwdNoticeDialog.getWindow();
			//设置系统栏透明
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			ViewGroup decorView = (ViewGroup) window.getDecorView();
			//设置状态栏颜色
			View statusBarView = new View(getActivity());
			ViewGroup.LayoutParams params =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					getStatusBarHeight(getActivity()));
			statusBarView.setLayoutParams(params);
			statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
			// The added view is as tall as the status bar and coloured color_top_bg, so the bar
			// area shows the app's top colour rather than whatever lies under the translucent bar.
			decorView.addView(statusBarView );

			pwdNoticeDialog.setContentView(R.layout.r_okcanceleditpwddialogview);
			
			((TextView)pwdNoticeDialog.findViewById(R.id.dialog_title)).setText(R.string.str_pwd_too_short);
			((TextView)pwdNoticeDialog.findViewById(R.id.dialog_message)).setText(R.string.str_pwd_too_short_notice);
			CheckBox neverShowAgain = (CheckBox)pwdNoticeDialog.findViewById(R.id.dev_show_passwd_cb);
			neverShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					// Stores the inverse of the tick, so ticking "never notice again" writes false
					// and the condition above stops showing the notice for this device.
					PrefUtils.setBoolean(getActivity(), "notice_modify_pwd_" + cpb.did, ! checked);
				}
			});
			neverShowAgain.setText(R.string.never_notice_again);
			// The notice reuses the password-change layout, so all three input fields are hidden
			// and only the message, the checkbox and the buttons remain.
			pwdNoticeDialog.findViewById(R.id.new_pwd_et).setVisibility(View.GONE);
			pwdNoticeDialog.findViewById(R.id.new_pwd_confirm_et).setVisibility(View.GONE);
			pwdNoticeDialog.findViewById(R.id.old_pwd_et).setVisibility(View.GONE);
			
			Button chgpwd = ((Button)pwdNoticeDialog.findViewById(R.id.ok));
			chgpwd.setText(R.string.user_chg_passwd);
			// Replaces the notice with a second dialog built from the same layout, this time with
			// the three password fields visible. The notice is dismissed, and the viewer is not
			// opened on this path.
			chgpwd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Dialog lDialog = new Dialog(mActivity,android.R.style.Theme_Translucent_NoTitleBar);
					Window window = lDialog.getWindow();
					//设置系统栏透明
					window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
					ViewGroup decorView = (ViewGroup) window.getDecorView();
					//设置状态栏颜色
					View statusBarView = new View(getActivity());
					ViewGroup.LayoutParams params =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							getStatusBarHeight(getActivity()));
					statusBarView.setLayoutParams(params);
					statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
					decorView.addView(statusBarView );
					lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);
					
					((TextView) lDialog.findViewById(R.id.dialog_title)).setText(R.string.user_chg_passwd);
					((TextView) lDialog.findViewById(R.id.dialog_message)).setVisibility(View.GONE);
					((EditText) lDialog.findViewById(R.id.old_pwd_et)).setTypeface(Typeface.DEFAULT);
					((EditText) lDialog.findViewById(R.id.new_pwd_et)).setTypeface(Typeface.DEFAULT);
					((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).setTypeface(Typeface.DEFAULT);
					((CheckBox)lDialog.findViewById(R.id.dev_show_passwd_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton arg0, boolean checked) {
							// The checkbox switches all three fields between visible and masked
							// text. The cursor is placed back at the end of each field after its
							// input type changes.
							if(checked)
							{
								EditText e = (EditText) lDialog.findViewById(R.id.old_pwd_et);
								e.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
								e.setSelection(e.getText().length());
								e = (EditText) lDialog.findViewById(R.id.new_pwd_et);
								e.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
								e.setSelection(e.getText().length());
								e = (EditText) lDialog.findViewById(R.id.new_pwd_confirm_et);
								e.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
								e.setSelection(e.getText().length());
							}else{
								// A password input type makes EditText use a monospace font, so
								// the default typeface is set again to keep the fields looking the
								// same in both states.
								EditText e = (EditText) lDialog.findViewById(R.id.old_pwd_et);
								e.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
								e.setSelection(e.getText().length());
								e.setTypeface(Typeface.DEFAULT);
								e = (EditText) lDialog.findViewById(R.id.new_pwd_et);
								e.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
								e.setSelection(e.getText().length());
								e.setTypeface(Typeface.DEFAULT);
								e = (EditText) lDialog.findViewById(R.id.new_pwd_confirm_et);
								e.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
								e.setTypeface(Typeface.DEFAULT);
								e.setSelection(e.getText().length());
							}
						}
					});
					((Button) lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
					((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							lDialog.dismiss();							
						}
					});
					((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The checks run in order and stop at the first failure, each with its
							// own toast: the old password must equal the stored one, the new one
							// must be at least 6 characters and pass isValidPasswd, the
							// confirmation must not be empty, and both new entries must match.
							String oldpwd = ((EditText) lDialog.findViewById(R.id.old_pwd_et)).getText().toString();
							if (! oldpwd.contentEquals(cpb.pwd)) {
								Toast.makeText(mActivity, getString(R.string.p2p_status_wrongpwd), Toast.LENGTH_SHORT).show();
								return;
							}
							
							String pwd1 = ((EditText) lDialog.findViewById(R.id.new_pwd_et)).getText().toString();
							if (pwd1.length() < 6 || ! isValidPasswd(pwd1)) {
								Toast.makeText(mActivity, getString(R.string.new_pwd_notice), Toast.LENGTH_SHORT).show();
								return;
							}
							String pwd2 = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).getText().toString();
							if (pwd2.length() <= 0) {
								Toast.makeText(mActivity, getString(R.string.new_pwd_confirm_hint), Toast.LENGTH_SHORT).show();
								return;
							}
							if (! pwd1.contentEquals(pwd2)) {
								Toast.makeText(mActivity, getString(R.string.two_pwd_is_no_the_same), Toast.LENGTH_SHORT).show();
								return;
							}
							// Only after every check passes is the change handed to the activity
							// and the dialog closed.
							mActivity.changeCameraInfo(cpb,pwd1);
							lDialog.dismiss();				

							Log.d(TAG,"isValidPasswd:"+isValidPasswd(oldpwd));
						}
					});

					lDialog.show();


					pwdNoticeDialog.dismiss();
				}});

			((Button)pwdNoticeDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					pwdNoticeDialog.dismiss();
					startCameraViewerActivity(cpb,vi);
				}
			});

			
			pwdNoticeDialog.show();
		} else {
			startCameraViewerActivity(cpb,vi);
		}
	}
	
	/**
	 * Opens the viewer as a normal, non-alarm start.
	 */
	public void startCameraViewerActivity(CameraParamsBean cpb,int vi)
	{
		startCameraViewerActivity(cpb, vi, false);
	}
	
	/**
	 * Packs one device id and one view index into single-element lists for CameraViewerActivity,
	 * with playmode 1 and the isAlarmPush flag.
	 */
	public void startCameraViewerActivity(CameraParamsBean cpb,int vi, boolean isAlarmPush)
	{
		Log.e(TAG,"startCameraViewerActivity-------vi"+vi);
		String did = cpb.did;
		ArrayList<String> darr = new ArrayList<String>();
		darr.clear();
        ArrayList<Integer> viarr = new ArrayList<Integer>();
        viarr.clear();
		darr.add(did);
        viarr.add(vi);
        Intent cameraIntent = new Intent(getActivity(),
                CameraViewerActivity.class);
        cameraIntent.putStringArrayListExtra("didlist", darr);
        cameraIntent.putIntegerArrayListExtra("vilist", viarr);
        cameraIntent.putExtra("playmode", 1);
        cameraIntent.putExtra("isAlarmPush", isAlarmPush);
        // Request code 2 is the code onActivityResult waits for in order to refresh this camera's
        // thumbnail.
        startActivityForResult(cameraIntent, 2);
	}

	/**
	 * Handles a tap on list item index, with a branch chosen by the camera's status: 9 asks for
	 * the correct password, any value other than 2 starts a connection and checks again later, and
	 * 2 opens the viewer after the network checks.
	 */
	public void willPlayDeviceVideo(int index)
	{
		Log.d(TAG, String.format("on item clicked...."));
        // Taps closer together than MIN_CLICK_DELAY_TIME are ignored. For example, with a last tap
        // at 5000 ms, a tap at 5600 ms is dropped because 600 is less than 1000, while a tap at
        // 6100 ms is handled and becomes the new lastClickTime.
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return;
        }
        lastClickTime = currentTime;
        final CameraParamsBean cpb;
		CameraListItem item = listAdapter.getItemContent(index);
		cpb = item.cpb;
		if (item == null || cpb == null) {
			return;
		}
				
        int status = cpb.getStatus();
        Log.d(TAG, "connect uuid"+cpb.did + " position:" + index +"status:"+status);
        
        // Shows only the confirmation field, hinted to ask for the correct password, with its own
        // show-password toggle.
        if (status == 9) {
			final Dialog lDialog = new Dialog(mActivity,android.R.style.Theme_Translucent_NoTitleBar);
			lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);
			
			((TextView) lDialog.findViewById(R.id.dialog_title)).setText(R.string.user_chg_passwd);
			((TextView) lDialog.findViewById(R.id.dialog_message)).setVisibility(View.GONE);
			((EditText) lDialog.findViewById(R.id.old_pwd_et)).setVisibility(View.GONE);
			((EditText) lDialog.findViewById(R.id.new_pwd_et)).setVisibility(View.GONE);
			EditText editText = (EditText)lDialog.findViewById(R.id.new_pwd_confirm_et);
			editText.setTypeface(Typeface.DEFAULT);
			editText.setHint(R.string.new_right_pwd_hint);
			
			((CheckBox)lDialog.findViewById(R.id.dev_show_passwd_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					if(checked)
					{
						EditText e = (EditText) lDialog.findViewById(R.id.new_pwd_confirm_et);
						e.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
						e.setSelection(e.getText().length());
					}else{
						EditText e = (EditText) lDialog.findViewById(R.id.new_pwd_confirm_et);
						e.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
						e.setTypeface(Typeface.DEFAULT);
						e.setSelection(e.getText().length());
					}
				}
			});
			((Button) lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
			((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					lDialog.dismiss();							
				}
			});
			((Button) lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					String pwd2 = ((EditText) lDialog.findViewById(R.id.new_pwd_confirm_et)).getText().toString();
					if (pwd2.length() <= 0) {
						Toast.makeText(mActivity, getString(R.string.new_pwd_confirm_hint), Toast.LENGTH_SHORT).show();
						return;
					}
					
					// The bean takes the new password at once. It is stored through updataCamera
					// on a separate thread so the tap handler does not wait, and the camera is
					// reconnected if its status is not 2.
					cpb.pwd = pwd2;
					new Thread(new Runnable() {
						public void run() {
							mBridgeService.updataCamera(cpb.did, cpb.name,cpb.did,cpb.user,cpb.pwd);
						}
					}).start();
					if (cpb != null && cpb.getStatus() != 2) {
						cpb.isLogining = false;
						mBridgeService.ConnectTo(cpb);
					}
					lDialog.dismiss();				
				}
			});

			lDialog.show();
            
        }
        else if (status != 2) {
			if (cpb != null) {
				// isLogining is cleared before ConnectTo is called, so the connect starts from a
				// reset flag.
				cpb.isLogining = false;
			}
            mBridgeService.ConnectTo(cpb);
            
            // The shared state centre is set to 0 for this device while the connection attempt
            // runs.
            LuDeviceStateCenter.getInstance().updateState(0, cpb.did);
            // After 6000 ms the status is read again. If it has reached 2 the state centre is left
            // as it is; otherwise the existing rule decides which state value is stored.
            statusHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					int st = cpb.getStatus();
					if (st != 2) {
						// 9 (wrong password) is kept, anything else is reported as failed
						if (st != 9) {
							st = 6;
						}
						
						LuDeviceStateCenter.getInstance().updateState(st, cpb.did);
					}
				}
			}, 6000);
        } 
        else{
            // On mobile data, unless the warning was turned off, the viewer opens only after the
            // warning is confirmed, with vi 0.
            // Cancelling does nothing. The checkbox saves its state under notice_mobile_network.
            if (BridgeService.isMobileConnected(mActivity)
            		&& ! PrefUtils.getBoolean(mActivity, "notice_mobile_network", false)) {
				MessageDialog.showCustomMessage(mActivity,R.string.mobile_network_warning, false, R.string.never_notice_again, new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean checked) {
						PrefUtils.setBoolean(mActivity, "notice_mobile_network", checked);
					}
				}, new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						startCameraViewer(index,  0);		
					}
				}, new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
					}
				});
            	return;
            }
         
            
            // The mobile-data warning above returns early; when it is confirmed it calls
            // startCameraViewer directly and skips the checks below.
            ConnectivityManager cm = (ConnectivityManager) mActivity
					.getSystemService(Activity.CONNECTIVITY_SERVICE);
            if (! BridgeService.isNetworkConnected(mActivity)) {
            	mActivity.showToast(R.string.nonet);
            	return;
            }
            // The status is read again here because the connection can change after the branch was
            // chosen. A camera that is no longer at 2 gets a reconnect and a toast instead of the
            // viewer.
            if (cpb.getStatus() != 2) {
				mActivity.showToast(R.string.connecting);
            	mBridgeService.ConnectTo(cpb.did);
            }
            else if (cpb.getStatus() == 2) {
            	startCameraViewer(index,  0);
            }
        }
	}
	
	/**
	 * Every button click goes to this fragment's onClick, which tells the buttons apart by view
	 * id.
	 */
	private void setControlListener() {
		ipcammain.setOnClickListener(this);
		imgAddCamera.setOnClickListener(this);
		ptz_multi_screen.setOnClickListener(this);
		add_device_btn.setOnClickListener(this);
		// not attached to the list view
		new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
									final int position, long id) {
				willPlayDeviceVideo(position);
			}
		};
		new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showSettingContextMenu(position);
				return true;
			}
		};
	}

	/**
	 * Builds a MainSettingDialog sized to the screen, with options that depend on the camera's
	 * status. The menu's root view click also goes to onClick, which closes the menu.
	 */
	public void showSettingContextMenu(final int position) {
		Log.i("info", "showSettingContextMenu+==="+position);
		 /* 显示设置菜单 */
		Display display = getActivity().getWindowManager().getDefaultDisplay();
         int width = display.getWidth();  //得到屏幕宽度
         int height = display.getHeight();  //得到屏幕高度
         // The adapter item is read at position - 1, so the caller's position is one ahead of the
         // adapter index.
         final CameraListItem cli = listAdapter.getItemCamera(position - 1);
         
         Log.d(TAG, "long position"+position + " uuid:"+cli.cpb.did);
         dialog3 = new MainSettingDialog(
                 getActivity(), width, height, cli.cpb.getStatus());
         dialog3.mRoot.setOnClickListener(this);
         
         dialog3.setOnClickListener(new MainSettingDialog.OnListener() {
			
			@Override
			public void onItemClick(int itemIndex, int count) {
				 CameraParamsBean cpb = cli.cpb;
				 Log.i("info", "count"+count);
				 
				 // A three-item menu offers settings, the remote video list and delete. Any other
				 // count offers only settings and delete.
				 if(count == 3)
				 {
					 switch (itemIndex) {
					 case 0:
						 String did1 = cpb.did;
		                 Intent settingIntent1 = new Intent(getActivity(), SettingActivity.class);
		                 settingIntent1.putExtra("cameraid", did1);
		                 settingIntent1.putExtra("position", ""+"0");
		                 startActivityForResult(settingIntent1, 200);
						 break;
					 case 1:
						 // The remote video list opens only when the status is 2. Otherwise an
						 // offline toast with duration 0 (Toast.LENGTH_SHORT) is shown.
						 if (cpb.getStatus() == 2) {
			                	String camera_name = cpb.name;
			                 	String uuid = cpb.did;
			                 	String user=cpb.user;
				                String pwd = cpb.pwd;
			                  	Intent beijingintent = new Intent(getActivity(),RemoteVideoListActivity.class);
			                  	beijingintent.putExtra("camera_name", camera_name);
			                  	beijingintent.putExtra("cameraid", uuid);
			                  	beijingintent.putExtra("camera_pwd", pwd);
			                  	beijingintent.putExtra("camera_user", user);
			                  	Log.i("info", "camera_user:"+user);
			     				startActivity(beijingintent);
			                }else {
			                	Log.i("info", "不在\ufffd?");
							 Toast.makeText(getActivity(),
										getResources().getString(R.string.remote_video_offline), 0).show();
							}
						 break;
					 case 2:
						 showDeleteDialog(cpb.did);
						 break;
					 }
				 }else{
					 switch (itemIndex) {
						case 0:
							String did1 = cpb.did;
			                Intent settingIntent1 = new Intent(getActivity(), SettingActivity.class);
			                settingIntent1.putExtra("cameraid", did1);
			                settingIntent1.putExtra("position", ""+"0");
			                startActivityForResult(settingIntent1, 200);
							 break;
						 case 1:
							 showDeleteDialog(cpb.did);
							 break;
					 }
				 }
			}
		});
         dialog3.show();          
	}
	
	/**
	 * Asks for confirmation before deleting. Only the OK button calls doDeleteCamera, and both
	 * buttons close the dialog.
	 */
	private void showDeleteDialog(final String did) {
		final Dialog lDialog = new Dialog(mActivity,android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = lDialog.getWindow();
		//设置系统栏透明
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		//设置状态栏颜色
		View statusBarView = new View(mActivity);
		ViewGroup.LayoutParams params =  new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				getStatusBarHeight(mActivity));
		statusBarView.setLayoutParams(params);
		statusBarView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		decorView.addView(statusBarView );
		// Uses a separate OK/cancel layout from the password dialogs, with only the delete message
		// set.
		lDialog.setContentView(R.layout.r_okcanceldialogprogressview);
		Button deleteButton = (Button) lDialog.findViewById(R.id.ok);
		((TextView)lDialog.findViewById(R.id.dialog_message)).setText(R.string.del_alert);
		deleteButton.setText(R.string.str_ok);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doDeleteCamera(did);
				lDialog.dismiss();
			}
		});
		((Button) lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				lDialog.dismiss();
			}
		});
		
		lDialog.show();
	}
	
	/**
	 * Deletes the camera through the service on a background thread and updates the list on the
	 * main thread in onPostExecute.
	 */
	public void doDeleteCamera(final String did) {
		
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			
			boolean bShowLoading = false;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// The loading overlay is shown only when getUserStatus is true, and bShowLoading
				// records that so onPostExecute closes only an overlay it opened.
				if (BridgeService.mSelf.getUserStatus()) {
					bShowLoading = true;
					LuDialog.getInstance().showLoading(getActivity(), null);
				}
			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				return mBridgeService.deleteCamera(did);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if (bShowLoading) {
					LuDialog.getInstance().close();
				}
				
				// Only result 200 removes the item. When the adapter then reaches 0 items, the
				// empty-state notice replaces the list. Toast durations 1 and 0 are LENGTH_LONG
				// and LENGTH_SHORT.
				if (result == 200) {
					
					listAdapter.delCamera(did);
					listAdapter.notifyDataSetChanged();
					if (listAdapter.getCount() == 0) {
						device_list_layout.setVisibility(View.GONE);
						no_device_notice_layout.setVisibility(View.VISIBLE);
					}
					Toast.makeText(getActivity(), getResources().getString(R.string.delete_camera_succeed), 1).show();
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.delete_camera_failed), 0).show();
				}
				
			}
		};
		task.execute();
	}

	/**
	 * Shows one of two fixed toasts depending on isTestTime and does nothing else.
	 */
	public void showCloudPage(int index)
	{
		if (BridgeService.mSelf.isTestTime()) {
			Toast.makeText(getActivity(),"该设备不支持云存储功能",Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(getActivity(),"功能正在完善，敬请期待",Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Switches the motion alarm config cached in the camera bean. If Enable is true, it is set to
	 * false after the user confirms. If it is false, a complete enabled configuration is built and
	 * sent right away.
	 */
	public void showOneKeyAlarmPage(int index)
	{
		final CameraParamsBean cpb = listAdapter.getItemCamera(index).cpb;
		if (cpb.mMotionAlarmJson == null) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.alerm_getparams_failed), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The struct types are inner classes of JSONStructProtocal, so each one needs a
		// JSONStructProtocal instance to be created.
		final JSONStructProtocal.IPCNetMdAlarmCfg_st alarmCfg = new JSONStructProtocal().new IPCNetMdAlarmCfg_st();
		alarmCfg.parseJSON(cpb.mMotionAlarmJson);
		if (alarmCfg.Enable) {
			Log.i(TAG,"已布防，执行撤防...");
			
			LuUtil.showConfirmDialog(mActivity, mActivity.getString(R.string.str_notice), "撤防后，设备将不会触发任何报警推送，是否继续？", new LuUtil.LuConfirmDialogInterface() {
				
				@Override
				public void didClickedOK() {
					alarmCfg.Enable = false;
					String json = alarmCfg.toJSONString();
					NativeCaller.IPCNetSendJsonCmd(cpb.getDid(), 1066, json);
					try {
						// The JSON just sent replaces the cached config, so the list redraws from
						// the new Enable value without waiting for the camera to report back.
						cpb.mMotionAlarmJson = new JSONObject(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					listAdapter.notifyDataSetChanged();
					
					// A recording follow-up is offered only when the bean holds cached record
					// info; otherwise a plain success toast is shown.
					if (cpb.mRecordInfoJson != null) {
					
						LuUtil.showCustomVerticalConfirmDialog(mActivity, mActivity.getString(R.string.str_notice), "撤防成功，是否需要为设备开启录像功能？", "关闭录像","开启录像" , new LuUtil.LuCustomDialogInterface() {
							
							@Override
							public void didClickedIndex(int index) {
								JSONStructProtocal.IPCNetRecordCfg2_st recCfg = new JSONStructProtocal().new IPCNetRecordCfg2_st();
								recCfg.parseJSON(cpb.mRecordInfoJson);
								// Button index 0 turns recording off and any other index turns it
								// on. The existing record config is edited and sent back with
								// command 1070.
								recCfg.Enable = (index == 0 ? false : true);
								String json = recCfg.toJSONString();
								NativeCaller.IPCNetSendJsonCmd(cpb.getDid(), 1070, json);
								Toast.makeText(getActivity(), getString(R.string.global_operate_succeed), Toast.LENGTH_SHORT).show();
							}
						});
					}
					else {
						Toast.makeText(getActivity(), "撤防成功", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		else
		{
			Log.i(TAG,"已撤防，执行布防...");
			alarmCfg.Enable = true;
			alarmCfg.Type = "md";
			// Each Week entry is replaced with a new struct whose Day equals its index, so no
			// schedule from the old config is kept.
			for (int i = 0; i < alarmCfg.Week.length; i++) {
				alarmCfg.Week[i] = new JSONStructProtocal().new IPCNetTimerCfg_st();
				alarmCfg.Week[i].Day = i;
			}
			
			
			// Only Week[0] is enabled, with one period running from Start 0 to End 235959.
			alarmCfg.Week[0].Enable = true;
			alarmCfg.Week[0].Day = 0;
			
			IPCNetPeriod_st period = new IPCNetPeriod_st();
			period.End = 235959;
			period.Start = 0;
			alarmCfg.Week[0].Period.add(period);
			// Setting each BitMask element to -1 sets all of its bits, so the whole area mask is
			// selected.
			for (int i = 0; i < alarmCfg.md.Area.BitMask.length; i++) {
				alarmCfg.md.Area.BitMask[i] = -1;
			}
			// Alarm actions: sensitivity 1 on vi 0, recording with RecTime 60 and PreRecTime 15
			// kept locally, and one snapshot at Interval 50 stored locally and over P2P.
			alarmCfg.md.Sensitive = 1;
			alarmCfg.md.Vi = 0;
			alarmCfg.Operation.RecCfg.Enable = true;
			alarmCfg.Operation.RecCfg.RecTime = 60;
			alarmCfg.Operation.RecCfg.PreRecTime = 15;
			alarmCfg.Operation.RecCfg.UploadCfg.Local = true;
			
			alarmCfg.Operation.SnapCfg.Enable = true;
			alarmCfg.Operation.SnapCfg.PicNum = 1;
			alarmCfg.Operation.SnapCfg.Interval = 50;
			alarmCfg.Operation.SnapCfg.UploadCfg.Local = true;
			alarmCfg.Operation.SnapCfg.UploadCfg.P2P = true;
			
			// Sent with command 1066 like the disarm path, and then cached in the bean the same
			// way.
			String json = alarmCfg.toJSONString();
			NativeCaller.IPCNetSendJsonCmd(cpb.getDid(), 1066, json);
			
			try {
				cpb.mMotionAlarmJson = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			listAdapter.notifyDataSetChanged();
			
			if (cpb.mRecordInfoJson != null) {
			
				LuUtil.showCustomVerticalConfirmDialog(mActivity, mActivity.getString(R.string.str_notice), "布防成功，报警录像已开启，您希望设备录像如何工作？", "报警才录像","一直录像且标记报警" , new LuUtil.LuCustomDialogInterface() {
					
					@Override
					public void didClickedIndex(int index) {
						JSONStructProtocal.IPCNetRecordCfg2_st recCfg = new JSONStructProtocal().new IPCNetRecordCfg2_st();
						recCfg.parseJSON(cpb.mRecordInfoJson);
						recCfg.Enable = (index == 0 ? false : true);
						String json = recCfg.toJSONString();
						NativeCaller.IPCNetSendJsonCmd(cpb.getDid(), 1070, json);
						Toast.makeText(getActivity(), getString(R.string.global_operate_succeed), Toast.LENGTH_SHORT).show();
					}
				});
			}
			else {
				Toast.makeText(getActivity(), "布防成功", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Opens playback only for a status-2 camera. oldProtocal chooses between the two timeline
	 * activities, which receive the same four extras.
	 */
	public void showPlaybackPage(int index)
	{
		CameraParamsBean cpb = listAdapter.getItemCamera(index).cpb;
		if (cpb.getStatus() == 2) {
			String uuid = cpb.getDid();
	        String camera_name = cpb.getName();
	        String camera_pwd = cpb.getPwd();
	        String camera_user = cpb.getUser();
	        
	        if (cpb.oldProtocal) {
		        Intent beijingintent = new Intent(getActivity(),PlayBackOnTimeAxisActivityOld.class);
		        beijingintent.putExtra("camera_name", camera_name);
		        beijingintent.putExtra("cameraid", uuid);
		        beijingintent.putExtra("camera_pwd", camera_pwd);
		        beijingintent.putExtra("camera_user", camera_user);
		        // Uses request code 201, which onActivityResult does not act on.
		        startActivityForResult(beijingintent, g_addDeviceActivityRequestCode);
	        }
	        else {
		        Intent beijingintent = new Intent(getActivity(),PlayBackOnTimeAxisActivity.class);
		        beijingintent.putExtra("camera_name", camera_name);
		        beijingintent.putExtra("cameraid", uuid);
		        beijingintent.putExtra("camera_pwd", camera_pwd);
		        beijingintent.putExtra("camera_user", camera_user);
		        startActivityForResult(beijingintent, g_addDeviceActivityRequestCode);
	        }
		}
		else {
			Toast.makeText(getActivity(), getResources().getString(R.string.remote_video_offline), 0).show();
		}
		
		
	}
	
	/**
	 * Opens the settings screen with no status check, passing only cameraid.
	 */
	public void showSettingPage(int index)
	{
		CameraParamsBean cpb = listAdapter.getItemCamera(index).cpb;
		Intent settingIntent1 = new Intent(getActivity(),
                SettingActivity.class);
		settingIntent1.putExtra("cameraid", cpb.did);
		startActivityForResult(settingIntent1, 200);
	}
	
	/**
	 * Chooses which SIM ICCID to top up, comparing the card bound at the factory (getBindedICCID)
	 * with the one the device reports (getCustomICCID). The chosen ICCID and chargeBaseurl go to
	 * PrivacyActivity with type 3.
	 */
	public void show4GCharge(int index)
	{
		CameraParamsBean cpb = listAdapter.getItemCamera(index).cpb;
		String iccid = cpb.getCustomICCID();
		// Empty strings are turned into null so that the rules below only have to tell present
		// from absent.
		if (iccid != null && iccid.length() == 0) {
			iccid = null;
		}
		String bindedIccid = cpb.getBindedICCID();
		if (bindedIccid != null && bindedIccid.length() == 0) {
			bindedIccid = null;
		}
		
		final String finalBindedICCID = bindedIccid;
		final String finalCustomICCID = iccid;
		final String chargeUrl = cpb.chargeBaseurl();
		// The choice dialog appears only when both IDs exist and the custom one neither equals nor
		// starts with the bound one. For example, bound "8986" with custom "89860012" passes the
		// prefix test and goes straight to the bound card, while custom "8901" shows the dialog.
		if (iccid != null && bindedIccid != null && ! (iccid.equals(bindedIccid) || iccid.startsWith(bindedIccid))) {
			String caption = getString(R.string.str_notice);
			String message = "系统检测到设备出厂时的流量卡与设备上插入的流量卡不一致，请问您要给哪个卡充值？注意：如果您没有使用设备出厂时的流量卡，可能影响设备功能的正常使用。";
			String leftButtonTitle = "设备自带流量卡";
			String rightButtonTitle = "第三方流量卡";
			
			LuUtil.showCustomConfirmDialog(getContext(), caption, message, leftButtonTitle, rightButtonTitle, new LuUtil.LuCustomDialogInterface(){
				
				@Override
				public void didClickedIndex(int index) {
					
					// Left button (index 0) tops up the bound card; any other index tops up the
					// custom card.
					if (index == 0) {
						Intent intent123 = new Intent(getContext(),PrivacyActivity.class);
						intent123.putExtra("type", 3);
						intent123.putExtra("iccid", finalBindedICCID);
						intent123.putExtra("url", chargeUrl);
						startActivity(intent123);
					}
					else {
						Intent intent123 = new Intent(getContext(),PrivacyActivity.class);
						intent123.putExtra("type", 3);
						intent123.putExtra("iccid", finalCustomICCID);
						intent123.putExtra("url", chargeUrl);
						startActivity(intent123);
					}
				}
			});
		}
		else if (bindedIccid != null) {
			Intent intent123 = new Intent(getContext(),PrivacyActivity.class);
			intent123.putExtra("type", 3);
			intent123.putExtra("iccid", bindedIccid);
			intent123.putExtra("url", chargeUrl);
			startActivity(intent123);
		}
		else if (iccid != null) {
			Intent intent123 = new Intent(getContext(),PrivacyActivity.class);
			intent123.putExtra("type", 3);
			intent123.putExtra("iccid", iccid);
			intent123.putExtra("url", chargeUrl);
			startActivity(intent123);
		}
		else {			
			String caption = getString(R.string.str_notice);
			String message = "未检测到4G卡，或者设备不支持4G网络";
			
			LuUtil.showOnlyOKDialog(getContext(), caption, message, null);
		}
	}
	
	
	/**
	 * Time of the last accepted tap in willPlayDeviceVideo, in milliseconds.
	 */
	private long lastClickTime = 0; //记录点击时间
	/**
	 * Minimum gap in milliseconds between two handled taps.
	 */
	public static final int MIN_CLICK_DELAY_TIME = 1000;
	
	/**
	 * Per-camera options dialog titled with the device id. Each option closes it after acting.
	 */
	public void showSettingPopWindow(int index) {
		Log.d(TAG, "showSettingPopWindow pos:"+index);
		final CameraParamsBean cpb = (listAdapter.getItemCamera(index)).cpb;
		
		final Dialog lDialog = new Dialog(mActivity,android.R.style.Theme_Translucent_NoTitleBar);
		lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		lDialog.setContentView(R.layout.r_devsettingdialogview);
		String capstr = cpb.did;
		((TextView)lDialog.findViewById(R.id.dialog_title)).setText(capstr);
		lDialog.findViewById(R.id.modify_camera_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Editing user settings and Wi-Fi settings both need status 2; otherwise only the
				// connecting toast is shown.
				if (cpb.getStatus() == 2) {
					Intent modifyIntent = new Intent(getActivity(),
							SettingUserActivity.class);
					modifyIntent.putExtra("cameraid", cpb.did);
					startActivityForResult(modifyIntent, 200);
					
				}
				else {
					mActivity.showToast(R.string.connecting);
				}
				
				lDialog.dismiss();
			}
		});
		
		lDialog.findViewById(R.id.delete_camera_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showDeleteDialog(cpb.did);
				lDialog.dismiss();
			}
		});

		lDialog.findViewById(R.id.config_wifi_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (cpb.getStatus() == 2) {
					Intent modifyIntent = new Intent(mActivity,
							SettingWifiActivity.class);
					modifyIntent.putExtra("cameraid", cpb.did);
					modifyIntent.putExtra("camera_name", cpb.name);
					startActivity(modifyIntent);

				}
				else {
					mActivity.showToast(R.string.connecting);
				}

				lDialog.dismiss();
			}
		});
		
		
		lDialog.findViewById(R.id.more_camera_setting_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent modifyIntent = new Intent(getActivity(),
							SettingActivity.class);
				modifyIntent.putExtra("cameraid", cpb.did);
				startActivityForResult(modifyIntent, 200);
				
				lDialog.dismiss();
			}
		});
		
		
		lDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				lDialog.dismiss();
			}
		});
		
		lDialog.show();
	}
	
	/**
	 * Checks the network, then either starts a connection with a toast or, at status 2, opens the
	 * user settings screen with request code 200.
	 */
	public void showCameraSetting(int index)
	{
		CameraParamsBean cpb = (listAdapter.getItemCamera(index)).cpb;
        if (! BridgeService.isNetworkConnected(mActivity)) {
        	mActivity.showToast(R.string.nonet);
        	return;
        }
        if (cpb.getStatus() != 2) {
			mActivity.showToast(R.string.connecting);
        	mBridgeService.ConnectTo(cpb.did);
        }
        else if (cpb.getStatus() == 2) {
        	Intent mintent = new Intent(getActivity(), SettingUserActivity.class);
            String did = cpb.did;
            mintent.putExtra("cameraid", did);
            startActivityForResult(mintent, 200);
        }
	}

	@Override
	public void onClick(View v) {
		// Both add buttons share one case and open the add-device screen.
		switch (v.getId()) {
		case R.id.imgAddDevice:
		case R.id.add_device_btn:
			showAddActivity();
			break;
		case R.id.ptz_multi_screen://3-4全局按钮
			Log.i("info", "进入4画面按钮");
			Log.i("info", "mListItems.size():"+listAdapter.getCount());		
			ArrayList<String> uuid1 = new ArrayList<String>();
			ArrayList<String> name1 = new ArrayList<String>();
			ArrayList<Integer> position1 = new ArrayList<Integer>();
			ArrayList<Integer> stype1 = new ArrayList<Integer>();
			uuid1.clear();
			name1.clear();
			position1.clear();
			stype1.clear();
			// Collects the status-2 cameras into four parallel lists, so the same index in each
			// list describes one camera. For example, if only items 1 and 3 qualify, positionlist
			// is [1, 3].
			for (int i = 0; i < listAdapter.getCount(); i++) {
				CameraListItem item = listAdapter.getItemCamera(i);
				CameraParamsBean cpb = item.cpb;
				if(cpb.getStatus() == 2)
				{
					uuid1.add(cpb.did);
					name1.add(cpb.name);
					stype1.add(cpb.p2p_mode);
					position1.add(i);
				}
				
			}
			// With no qualifying camera an alert is shown instead of starting the viewer.
			// Otherwise the viewer starts in playmode 4 with all four lists.
			if(uuid1.size() == 0)
			{
				new AlertDialog.Builder(getActivity())
				.setMessage(R.string.alert_no)
				.setPositiveButton(R.string.str_ok,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
			else
			{
				Intent multiintent = new Intent(mActivity, CameraViewerActivity.class);
				Bundle data = new Bundle();
				data.putStringArrayList("didlist", uuid1);
				data.putStringArrayList("namelist", name1);
				data.putIntegerArrayList("positionlist", position1);
				data.putIntegerArrayList("stypelist", stype1);
				data.putInt("playmode", 4);
				multiintent.putExtras(data);
				mActivity.startActivity(multiintent);
			}
			break;
		case R.id.root:
			   // R.id.root is the menu's root view from showSettingContextMenu, which sets dialog3
			   // before this click can arrive.
			   if (dialog3.isShowing()) {
					dialog3.dismiss();
				}
		default:
			break;
		}
	}

	/**
	 * On "camera_status_change" it recounts online devices and redraws the list.
	 */
	private class MyStatusBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "BroadcastReceiver:" + action);
			if ("camera_status_change".equals(action)) {
	            // Locks on listAdapter while counting and notifying, so other code that locks on
	            // the same adapter is not interleaved with the redraw.
	            synchronized (listAdapter) {
	            	int onlineCount = 0;
	            	ArrayList<CameraParamsBean> arr = BridgeService.mSelf.getCameraList();
	            	for (CameraParamsBean cpb : arr) {
						// Online status comes from LuDeviceStateCenter rather than from the beans'
						// own status.
						if (LuDeviceStateCenter.getInstance().isOnlineForDevID(cpb.getDid())) {
							onlineCount++;
						}
					}
	            	

	                // The title shows online over total. For example, 2 online out of 5 cameras
	                // gives "(2/5)" after the fixed text.
	                mTitleTextview.setText("我的智能设备(" + onlineCount + "/" + arr.size() + ")");
		            listAdapter.notifyDataSetChanged();
	            }			}
		}
	}
	
	/**
	 * Updates a camera's thumbnail from any thread. The list change is posted to mWorkHandler's
	 * looper, and the save to storage runs on a new thread.
	 */
	public  void updatesnapshot(final String did,final Bitmap btmp) {
    	mWorkHandler.post(new Runnable() {
			public void run() {
				BitmapDrawable drawable = new BitmapDrawable(btmp);
		        // notifyDataSetChanged runs only when UpdateCameraImage returns true, that is,
		        // when the adapter accepted the image for did.
		        if (listAdapter.UpdateCameraImage(did, drawable)) {
		        	listAdapter.notifyDataSetChanged();
				}
			}
		});
    	new Thread(new Runnable() {        		
    		public void run() {
    			mBridgeService.saveBmpToSDcard(did,btmp);        			        			
    		}
		}).start();
    	
    	
    }
	/**
	 * Created with no explicit looper, so it runs on the looper of the thread that built the
	 * fragment. Posted Runnables run directly and do not reach handleMessage.
	 */
	Handler mWorkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// The maximum is the file size in whole megabytes. For example, fileLength
					// 5,242,880 gives 5.
					progressDialog.setMax(fileLength / 1024/1024);
					break;
				case 1:
					progressDialog.setMessage(""+getResources().getText(R.string.alreadydown) +downlaodLength+"%");
					progressDialog.show();
					break;
				case 2:
					progressDialog.dismiss();
					Log.d("info","下载完成");
					break;
				case 3:
					Log.d("info","下载失败");
					break;
				}
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * Acts only on the return from the viewer started by startCameraViewerActivity, meaning
	 * request code 2 with result code 2.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("DeviceFragmentPage", "onActivityResult ---------------------");
		if (requestCode == 2 && resultCode == 2) {
			BridgeService.ReturnBackShotcut shotcut = mBridgeService.getReturnBackShotcut();
			// The service holds the last frame. A null payload means there is nothing to turn into
			// a thumbnail.
			if (shotcut.o == null) {
				return;
			}
			
			Bitmap bmp = null;
			
			// Type 1 is a raw H.264 frame to decode, and type 2 is an already built Bitmap.
			if (shotcut.type == 1) {
				byte[] h264Data = (byte[]) shotcut.o;
		        int[] outWidth = new int[2];  
		        int width = shotcut.width;
		        int height = shotcut.height;
		        if (width <= 0 || height <= 0) {
		            return;
		        }
		        // Two bytes per pixel at the reported size, for example 640x360 gives 460,800
		        // bytes. Because the decoder fills this buffer, it is sized from the reported size
		        // before the real size is known.
		        byte[] yuv = new byte[width * height * 2];
		        NativeCaller.DecodeH264Frame(h264Data, 1, yuv, h264Data.length, outWidth);
		        int newWidth = outWidth[0]; 
				int newHeight = outWidth[1];
				// outWidth receives the decoded width and height. The reported size is kept when
				// the decoder returns zeros.
				if (newWidth != 0 && newHeight != 0) {
					width = newWidth;
					height = newHeight;
				}
		        
			    // RGB_565 uses two bytes per pixel, so width * height * 2 is exactly the size
			    // copyPixelsFromBuffer needs for this bitmap.
			    byte[] rgb = new byte[width * height * 2];
			    NativeCaller.YUV4202RGB565(yuv, rgb, width, height);
			    ByteBuffer buffer = ByteBuffer.wrap(rgb);
			    bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			    bmp.copyPixelsFromBuffer(buffer);
			}
			else if (shotcut.type == 2) {
				bmp = (Bitmap) shotcut.o;
			}
			
			if (bmp != null) {
				// The device id comes from the viewer's result Intent. The new image is shown in
				// the list and also saved to storage.
				String did = data.getStringExtra("did");
				BitmapDrawable drawable = new BitmapDrawable(bmp);
				if (listAdapter.UpdateCameraImage(did, drawable)) {
		        	listAdapter.notifyDataSetChanged();
				}
				
				mBridgeService.saveBmpToSDcard(did, bmp);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the cached mView from its parent, because onCreateView reuses it and a view
		// that still has a parent cannot be added to another one.
		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeAllViews();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 注销Receiver
		if (mStatusBroadCast != null) {
			// Setting the field to null after unregistering keeps a second onDestroy call from
			// unregistering the same receiver twice.
			getActivity().unregisterReceiver(mStatusBroadCast);
			mStatusBroadCast = null;
		}
	}
}
