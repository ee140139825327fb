/*
 * Edits one saved camera, chosen by the "cameraid" intent extra, and can rename it, change its
 * password, delete it, reboot it or restore factory settings. Click handling on the main screen
 * opens confirmation or input dialogs, and the confirmed action goes through BridgeService or
 * Cmds. Renames and deletes run in AsyncTasks that show a loading dialog only when
 * BridgeService.mSelf.getUserStatus() is true. A password change is sent through Cmds with
 * mServiceStub; the reply comes back later through mServiceStub to P2PMsgHandler, which saves the
 * new password only once the device accepts it.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import fenzhi.nativecaller.NativeCaller;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.dialog.LuDialog;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for one camera record; mCameraParamsBean must be non-null before findView and
 * InitParams run, so onCreate finishes early otherwise.
 */
public class SettingUserActivity extends BaseActivity implements View.OnClickListener
{

	private final static String TAG = "SettingUserActivity";
	
    private Button ok_btn = null;
	private Button cancel_btn = null;
	ImageButton mBackBtn;
	
	private TextView devNameEdit;
	private TextView edit_pwd_et = null;
	private Button del_btn;
	private TextView dev_id_tv = null;
	private TextView textViewAddCamera = null;
	private CameraParamsBean mCameraParamsBean;
	private Button reRoot;
	private Button restore_copy_factory_settings_btn;
	/**
	 * Colored strip as tall as the status bar, added to the decor view so the top bar color shows
	 * behind the translucent status bar.
	 */
	private View view;


	/**
	 * Taken once, when the activity object is built, and used for every camera lookup, update and
	 * delete here.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;

   private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Shared request object: changeCameraPassWord writes Op and Passwd into it, and P2PMsgHandler
     * later reads Passwd back from it. If two change requests overlap, a reply applies whichever
     * password was set last.
     */
    private JSONStructProtocal.IPCNetUserInfo_st mIPCNetUserInfo_st = mJSONStructProtocal.new IPCNetUserInfo_st();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// The status bar is made translucent so content can extend under it; the strip added below
		// then fills that area with the top bar color.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		//设置根布局的参数
		ViewGroup mContentView = (ViewGroup) window.getDecorView();
		view = new View(this);
		//获得通知栏的高度，设置高状态栏一样高度的view
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SettingUserActivity.getStatusBarHeight(this)));
		view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		// The strip is added to the decor view before setContentView, so it sits over the top of
		// the content instead of being replaced by the layout.
		mContentView.addView(view);
		setContentView(R.layout.setting_user_layout);
		Log.d(TAG,"AddCameraActivity onCreate");
		Intent intent = getIntent();
		String camereuid = intent.getStringExtra("cameraid");
		mCameraParamsBean = mBridgeService.getCamera(camereuid);
		// With no record for the given id, the activity closes before any view lookup or stub
		// registration, because every later step reads mCameraParamsBean.
		if(mCameraParamsBean ==null){
			finish();
			return;
		}
		findView();
		InitParams();
		// Registers mServiceStub so device replies, such as the password change result, reach
		// P2PMsgHandler; onDestroy removes it again.
		mBridgeService.setServiceStub(mServiceStub);
	}
	
	/**
	 * 获取状态栏高度(像素)
	 */
	private static int getStatusBarHeight(Activity v) {
		Resources resources = v.getResources();
		// Looks up the platform's status_bar_height dimension by name and returns it in pixels.
		int resourceId = resources.getIdentifier("status_bar_height","dimen", "android");
		Log.e("TAG",resourceId+" -> "+ resources.getDimensionPixelOffset(resourceId));
		return resources.getDimensionPixelOffset(resourceId);
	}
	private void InitParams()
	{
		textViewAddCamera.setText(R.string.operation_edit_device);
		edit_pwd_et.setHint(R.string.new_pwd_hint);
		// Reboot and factory reset are shown only when the camera's status equals 2; for any other
		// status their visibility stays as the layout declares it.
		if(mCameraParamsBean.getStatus()==2){
			reRoot.setVisibility(View.VISIBLE);
			restore_copy_factory_settings_btn.setVisibility(View.VISIBLE);
		}
		devNameEdit.setText(mCameraParamsBean.getName());
		edit_pwd_et.setText(mCameraParamsBean.getPwd());
		dev_id_tv.setText(mCameraParamsBean.getDid());
		devNameEdit.setOnClickListener(this);
		
		edit_pwd_et.setOnClickListener(this);
		ok_btn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		reRoot.setOnClickListener(this);
		del_btn.setOnClickListener(this);
		restore_copy_factory_settings_btn.setOnClickListener(this);
	}

	@Override
	protected void onStop()
	{
		// Stops the native device search each time the screen leaves the foreground.
		NativeCaller.IPCNetStopSearchDevice();
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregisters the same stub instance that onCreate registered.
		mBridgeService.unbindSetNull(mServiceStub);
	}
	private void findView()
	{
		ok_btn = (Button) findViewById(R.id.ok_btn);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		mBackBtn = (ImageButton) findViewById(R.id.back);
		devNameEdit = (TextView) findViewById(R.id.edit_dev_name_tv);
		del_btn = (Button) findViewById(R.id.del_btn);
		edit_pwd_et = (TextView) findViewById(R.id.edit_pwd_et);
		dev_id_tv = (TextView) findViewById(R.id.dev_uuid);
		textViewAddCamera = (TextView) findViewById(R.id.textview_add_camera);
		reRoot = (Button) findViewById(R.id.reboot_btn);
		restore_copy_factory_settings_btn = (Button) findViewById(R.id.restore_copy_factory_settings_btn);
	}
	
	@Override
	public void showToast(String msg)
	{
		Toast.makeText(this,msg, Toast.LENGTH_LONG).show();
	}
	@Override
	public void showToast(int id)
	{
		Toast.makeText(this,getResources().getString(id), Toast.LENGTH_LONG).show();
	}
    /**
     * Routes every click. Back, OK and Cancel all just close the screen, because renames and
     * password changes are applied from their own dialogs as soon as they are confirmed.
     */
    @Override
    public void onClick(View arg0)
    {
        switch (arg0.getId())
        {
		case R.id.back:
			finish();
			break;
        case R.id.ok_btn:
            finish();
            break;
        case R.id.cancel_btn:
            finish();
            break;
        case R.id.del_btn:
        	showDelSureDialog(this);
        	break;
        case R.id.edit_pwd_et:
        	modifyDevicePwd();
        	break;
		case R.id.edit_dev_name_tv:
        	modifyDeviceName();
        	break;
		// Asks for confirmation. Confirming sends the reboot command, resets the cached state of
		// this device id in LuDeviceStateCenter and closes the screen without waiting for a reply.
		// Cancel only closes the dialog.
		case R.id.reboot_btn:{
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingUserActivity.this);
			builder.setMessage(R.string.reboot_alert);
			builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Cmds.IPCNetRebootDevice(mServiceStub, mCameraParamsBean.getDid());
					Toast.makeText(getApplicationContext(), getString(R.string.rebooting_now), Toast.LENGTH_LONG).show();
					LuDeviceStateCenter.getInstance().resetState(mCameraParamsBean.getDid());
					finish();
				}
			});
			builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.show();
			break;
		}
		// Same flow as reboot, but sends the restore to factory settings command instead.
		case R.id.restore_copy_factory_settings_btn:{
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingUserActivity.this);
			builder.setMessage(R.string.return_factory_alert);
			builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Cmds.IPCNetRestoreToFactorySetting(mServiceStub, mCameraParamsBean.getDid());
					Toast.makeText(getApplicationContext(),getString(R.string.restore_factory_settings_rebooting), Toast.LENGTH_LONG).show();
					LuDeviceStateCenter.getInstance().resetState(mCameraParamsBean.getDid());
					finish();
				}
			});
			builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.show();
			break;

		}
        default:
            break;
        }
    }
    /**
     * Accepts only letters and digits with at least one of each; matches() needs the whole string
     * to fit one of the two branches. For example "abc123" and "12ab" pass, while "123456" and
     * "abcdef" fail. The argument must not be null.
     */
    public static boolean isValidPasswd(String passwd){
    	String patternStr="^(\\d+[A-Za-z]+[A-Za-z0-9]*)|([A-Za-z]+\\d+[A-Za-z0-9]*)$";
    	return passwd.matches(patternStr);
    }
    /**
     * Confirms deletion, then deletes the camera through BridgeService on a worker thread.
     */
    public void showDelSureDialog(Context context)
	{
    	Log.i("SettingUserActivity", "showDelSureDialog!!!!!!!!!");
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.del_alert);

		builder.setPositiveButton(R.string.str_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						new AsyncTask<Void, Void, Integer>() {
							boolean bShowLoading = false;
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								// The loading dialog is shown only when getUserStatus() is true,
								// and bShowLoading records that so the dialog is closed only if it
								// was opened.
								if(BridgeService.mSelf.getUserStatus()) {
									bShowLoading = true;
									LuDialog.getInstance().showLoading(m_context,null);
								}
							}
							@Override
							protected Integer doInBackground(Void... params) {
								return mBridgeService.deleteCamera(mCameraParamsBean.getDid());
							}

							@Override
							protected void onPostExecute(Integer result) {
								super.onPostExecute(result);
								if(bShowLoading)LuDialog.getInstance().close();
								// A result of 200 counts as success and closes the screen; any
								// other code keeps the screen open and shows the failure text.
								if(result == 200){
									Toast.makeText(m_context,getResources().getString(R.string.delete_camera_succeed),Toast.LENGTH_LONG).show();
									finish();
								}else{
									Toast.makeText(m_context,getResources().getString(R.string.delete_camera_failed),Toast.LENGTH_LONG).show();
								}
							}

							@Override
							protected void onCancelled() {
								super.onCancelled();
								if(bShowLoading)LuDialog.getInstance().close();
							}
						}.execute();
					}
				});

		builder.setNegativeButton(R.string.str_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
					}
				});
		builder.show();
	}
    /**
     * Opens a password dialog with old, new and confirm fields and checks them locally before
     * sending the change to the device.
     */
    public void modifyDevicePwd(){
    	final Dialog lDialog = new Dialog(SettingUserActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
    	lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);
    	((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.user_chg_passwd);
    	((TextView)lDialog.findViewById(R.id.dialog_message)).setVisibility(View.GONE);
    	((EditText)lDialog.findViewById(R.id.old_pwd_et)).setTypeface(Typeface.DEFAULT);
    	((EditText)lDialog.findViewById(R.id.new_pwd_et)).setTypeface(Typeface.DEFAULT);
    	((EditText)lDialog.findViewById(R.id.new_pwd_confirm_et)).setTypeface(Typeface.DEFAULT);

    	((CheckBox)lDialog.findViewById(R.id.dev_show_passwd_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					EditText oldPwdText = (EditText) lDialog.findViewById(R.id.old_pwd_et);
					// Switching to the visible-password type moves the cursor, so each field puts
					// its cursor back at the end of its text.
					oldPwdText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					oldPwdText.setSelection(oldPwdText.getText().length());//移动光标到文字的末尾

					EditText newPwdText = (EditText) lDialog.findViewById(R.id.new_pwd_et);
					newPwdText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					newPwdText.setSelection(newPwdText.getText().length());//移动光标到文字的末尾

					EditText newPwdConfirmText = (EditText) lDialog.findViewById(R.id.new_pwd_confirm_et);
					newPwdConfirmText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					newPwdConfirmText.setSelection(newPwdConfirmText.getText().length());//移动光标到文字的末尾

				}else{
					EditText oldPwdText = (EditText) lDialog.findViewById(R.id.old_pwd_et);
					// Setting a password variation changes the field's typeface, so it is reset to
					// DEFAULT to match the visible state.
					oldPwdText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					oldPwdText.setTypeface(Typeface.DEFAULT);
					oldPwdText.setSelection(oldPwdText.getText().length());

					EditText newPwdText = (EditText) lDialog.findViewById(R.id.new_pwd_et);
					newPwdText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					newPwdText.setTypeface(Typeface.DEFAULT);
					newPwdText.setSelection(newPwdText.getText().length());


					EditText newPwdConfirmText = (EditText) lDialog.findViewById(R.id.new_pwd_confirm_et);
					newPwdConfirmText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					newPwdConfirmText.setTypeface(Typeface.DEFAULT);
					newPwdConfirmText.setSelection(newPwdConfirmText.getText().length());
				}
			}
		});

    	((Button)lDialog.findViewById(R.id.ok)).setText(R.string.str_ok);
    	((Button)lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lDialog.dismiss();
			}
		});
    	((Button)lDialog.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText oldpwd_et = (EditText) lDialog.findViewById(R.id.old_pwd_et);
				String oldpwwd = oldpwd_et.getText().toString();
				// The old password must exactly equal the stored one; it is checked on the phone
				// only, and no request is sent otherwise.
				if(!oldpwwd.contentEquals(mCameraParamsBean.getPwd())){
					Toast.makeText(getApplicationContext(), getString(R.string.p2p_status_wrongpwd), Toast.LENGTH_LONG).show();
					return ;
				}
				EditText newPwd_et = (EditText) lDialog.findViewById(R.id.new_pwd_et);
				String newPwd = newPwd_et.getText().toString();
				// Needs at least six characters and a valid letter-digit mix: "abc12" fails on
				// length, "abc123" passes.
				if(newPwd.length()<6 || !isValidPasswd(newPwd)){
					Toast.makeText(getApplicationContext(), getString(R.string.new_pwd_notice), Toast.LENGTH_LONG).show();
					return ;
				}
				EditText newPwdConfirm_et = (EditText) lDialog.findViewById(R.id.new_pwd_confirm_et);
				String newPwdConfirm = newPwdConfirm_et.getText().toString();
				// An empty confirmation gets its own hint before the mismatch check, so the user
				// sees which field is missing.
				if(newPwdConfirm.length()<=0){
					Toast.makeText(getApplicationContext(), getString(R.string.new_pwd_confirm_hint), Toast.LENGTH_LONG).show();
					return ;
				}
				if(!newPwd.contentEquals(newPwdConfirm)){
					Toast.makeText(getApplicationContext(), getString(R.string.two_pwd_is_no_the_same), Toast.LENGTH_LONG).show();
					return ;
				}
				// Only sends the request. The stored password changes later, when P2PMsgHandler
				// gets code 1023 with ret 0, so the dialog closes before the outcome is known.
				changeCameraPassWord(mCameraParamsBean.getPwd(), mCameraParamsBean.name ,mCameraParamsBean.did ,mCameraParamsBean.user ,newPwd);
				lDialog.dismiss();
			}
		});
    	lDialog.show();
    }
    /**
     * Reuses the password dialog layout for a rename: the checkbox and both new-password fields
     * are hidden, and the old-password field becomes the name input.
     */
    public void modifyDeviceName(){
    	final Dialog lDialog = new Dialog(SettingUserActivity.this,android.R.style.Theme_Translucent_NoTitleBar);
    	lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);
    	((TextView)lDialog.findViewById(R.id.dialog_title)).setText(R.string.edit_dev_name);
    	((TextView)lDialog.findViewById(R.id.dialog_message)).setVisibility(View.GONE);
    	//修改设备名称时不显示此checkbox
    	lDialog.findViewById(R.id.dev_show_passwd_cb).setVisibility(View.GONE);
    	//修改设备名称时显示输入的设备名称，故隐藏新密码输入框
    	lDialog.findViewById(R.id.new_pwd_et).setVisibility(View.GONE);
    	lDialog.findViewById(R.id.new_pwd_confirm_et).setVisibility(View.GONE);
    	lDialog.findViewById(R.id.dialog_outside_lay).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				lDialog.dismiss();
				// Returning false lets the touch go on to normal handling after the dismiss.
				return false;
			}
		});// 点击dialog外的屏幕，默认关闭dialog
    	// 点击dialog内部的数据，touch事件在内部子消耗
    	lDialog.findViewById(R.id.dialog_inside_lay).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
    	EditText old_pwd_et = (EditText) lDialog.findViewById(R.id.old_pwd_et);	
    	old_pwd_et.setHint(R.string.input_dev_name);
    	// Clears only the password-variation bits of the current input type so the name shows as
    	// plain text.
    	old_pwd_et.setInputType(old_pwd_et.getInputType()&(~InputType.TYPE_TEXT_VARIATION_PASSWORD));
    	old_pwd_et.setText(mCameraParamsBean.name);    
    	old_pwd_et.setSelection(old_pwd_et.getText().length());
    	Button okBtn = (Button)lDialog.findViewById(R.id.ok);
    	okBtn.setText(R.string.str_ok);
    	okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EditText devname_et = (EditText) lDialog.findViewById(R.id.old_pwd_et);
				String newname = devname_et.getText().toString();
				// Only an empty name is rejected; other text, including only spaces, is sent as
				// typed.
				if(newname.length()<=0){
					Toast.makeText(getApplicationContext(), getString(R.string.input_dev_name), Toast.LENGTH_LONG).show();
					return ;
				}
				// The label is updated at once, before the background update reports success or
				// failure.
				changeCameraName(mCameraParamsBean.name, newname , mCameraParamsBean.did ,mCameraParamsBean.user ,mCameraParamsBean.pwd);
				devNameEdit.setText(newname);
				lDialog.dismiss();
			}
		});
    	((Button)lDialog.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				lDialog.dismiss();
			}
		});
    	lDialog.show();
    }
    /**
     * Sends the "Change" request to the device. The stored record is updated on a worker thread
     * only after the device accepts the change (code 1023 with ret 0). mIPCNetUserInfo_st is
     * shared across calls, and only Op and Passwd are set here.
     */
    private void changeCameraPassWord(String oldpwd, final String devname ,final String uuid ,final String username ,final String newpwd){
        mIPCNetUserInfo_st.Op="Change";
        mIPCNetUserInfo_st.Passwd=newpwd;
        Cmds.setSetUserInfo(mServiceStub, mCameraParamsBean.getDid(), mIPCNetUserInfo_st.toJSONString());
    }
    /**
     * Saves a renamed record. Here devname holds the new name and newpwd holds the unchanged
     * stored password, since modifyDeviceName passes them in that order. updataCamera gets the
     * device id as both its first and third arguments.
     */
    private void changeCameraName(String oldName, final String devname ,final String uuid ,final String username ,final String newpwd){
		new AsyncTask<Void, Void, Integer>() {
			boolean bShowLoading = false;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(BridgeService.mSelf.getUserStatus()) {
					bShowLoading = true;
					LuDialog.getInstance().showLoading(m_context,null);
				}
			}
			@Override
			protected Integer doInBackground(Void... params) {
				return mBridgeService.updataCamera(uuid,devname, uuid, username, newpwd);
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(bShowLoading)LuDialog.getInstance().close();
				// 200 means the update succeeded; any other code shows the failure text, but the
				// label set by modifyDeviceName is not changed back.
				if(result == 200){
					Toast.makeText(m_context,getResources().getString(R.string.setting_ok),Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(m_context,getResources().getString(R.string.setting_failed),Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if(bShowLoading)LuDialog.getInstance().close();
			}
		}.execute();
    }
	/**
	 * Receives device replies from the bridge and hands them to P2PMsgHandler as a Message: the
	 * command code goes in what and the payload under the "json" key.
	 */
	private ServiceStub mServiceStub = new ServiceStub(){

		@Override
		public void onMessageRecieve(String did, int what, String base64Msg) {
			Log.d(TAG,"msg:"+what);
			Bundle b = new Bundle();
			// Handing the message to P2PMsgHandler moves the work onto the thread that created the
			// handler, which is the UI thread for this activity, so toasts and views can be
			// touched there.
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = what;
			b.putString("json", base64Msg);
			msg.setData(b);
			P2PMsgHandler.sendMessage(msg);
		}

	};

	/**
	 * Handles device replies. The payload is parsed directly as a JSONObject; if parsing fails,
	 * object stays null and the message is dropped. Only code 1023 is handled.
	 */
	private Handler P2PMsgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int what = msg.what;
			String json = b.getString("json");
			JSONObject object = null;
			try {
				object = new JSONObject(json);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(object == null)return;
			switch (what) {
			case 1023:
				try {
					int result = object.getInt("ret");
					// ret 0 means the device accepted the new password. Its values are copied on
					// the UI thread, then saved on a plain background thread so the update does
					// not block this handler.
					if(result == 0){
						final String newpwd = mIPCNetUserInfo_st.Passwd;
						final String devname = mCameraParamsBean.name;
						final String uuid = mCameraParamsBean.did;
						final String username = mCameraParamsBean.user;
						new Thread(new Runnable() {
							@Override
							public void run() {
								mBridgeService.updataCamera(uuid,devname, uuid, username, newpwd);
							}
						}).start();
						// The success toast is shown without waiting for the stored record update
						// to finish.
						showToast(R.string.user_set_success);
					}else{
						showToast(R.string.user_set_failed);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
		}
	};
}
