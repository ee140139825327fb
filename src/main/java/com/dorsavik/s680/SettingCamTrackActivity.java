/*
 * Shows and edits a camera's motion-tracking setting over the P2P bridge. onCreate shows a
 * spinner, arms a 9-second timeout, registers mServiceStub with BridgeService and sends a get
 * request. Replies enter through onMessageRecieve and are re-posted to P2PMsgHandler: code 1111
 * loads mIPCNetTrackConfig and repaints the toggle, and code 1113 reports the save result and
 * usually closes the screen. The toggle changes only the local config until save sends the whole
 * object and re-arms the timeout. onDestroy cancels the timeout and unbinds the stub.
 */
package com.dorsavik.s680;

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
import android.widget.TextView;
import android.widget.Toast;

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingCamTrackActivity extends Activity implements View.OnClickListener {
    /**
     * Timeout in milliseconds, so 9 seconds. It is used both for the initial fetch and for the
     * save spinner.
     */
    private static final int INITTIMEOUT = 9000;
    private ImageButton btnCancel;
    private PopupWindow popupWindow;
    private Button btnOk;

    private Button enable_cam_tracK_btn;

    private String strDID;
    private int result;

    private String cameraName;
    private ProgressDialog progressDialog;
    private ProgressDialog scanDialog;
    private String TAG = "SettingNetworkStrategy";
    private boolean changeWifiFlag = false;
    /**
     * While this is false, the timeout runnable dismisses the spinner. It is set to true only in
     * mHandler's WIFIPARAMS and OVER cases.
     */
    private boolean successFlag = false;

    private final int END = 1;
    private final int WIFIPARAMS = 1;
    private final int SCANPARAMS = 2;
    private final int OVER = 3;
    private final int TIMEOUT = 4;
    private int CAMERAPARAM = -1;
    
    private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
    /**
     * Creating this inner-class instance needs the outer mJSONStructProtocal. The object holds the
     * config that is sent in both requests and is overwritten by a parsed 1111 reply.
     */
    private JSONStructProtocal.IPCNetTrackConfig_st mIPCNetTrackConfig = mJSONStructProtocal.new IPCNetTrackConfig_st();

    
	/**
	 * Reads BridgeService's static instance once, when the activity object is constructed.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private ServiceStub mServiceStub = new ServiceStub(){
		@Override
		public void onMessageRecieve(String did, int cmd, String msg){
			Log.d(TAG,"msg:"+cmd);
		    Bundle data = new Bundle();
		    Message msgMessage = P2PMsgHandler.obtainMessage();
		    msgMessage.what = cmd;
            data.putString("json",msg);
            msgMessage.setData(data);
            P2PMsgHandler.sendMessage(msgMessage);
		}
		
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getDataFromOther();
		// The no-title feature must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// With a translucent status bar the content draws underneath it. The extra view below,
		// sized to the status-bar height and tinted color_top_bg, fills that band.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup mContentView = (ViewGroup) window.getDecorView();
		View mChildView = new View(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(this));
		mChildView.setLayoutParams(lp);
		mChildView.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
		mContentView.addView(mChildView);
		setContentView(R.layout.setting_cam_track);
        progressDialog = new ProgressDialog(this);// 加载进度
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.eth_getparams));
        progressDialog.show();
        // If no reply arrives within 9 s, the runnable dismisses the spinner, unless successFlag
        // has been set.
        mHandler.postDelayed(runnable, INITTIMEOUT);
        findView();
        setListener();
        // The stub is registered before the get command so that the 1111 reply is routed to this
        // screen.
        mBridgeService.setServiceStub(mServiceStub);
	
    	// request the current track config
    	mIPCNetTrackConfig.Enable = 1;
    	mIPCNetTrackConfig.Type = 0;
    	mIPCNetTrackConfig.Sensitive = 0;	
        Cmds.IPCNetGetCamTrackCfg(mServiceStub, strDID, mIPCNetTrackConfig.toJSONString());	
    }

    private static int getStatusBarHeight(Activity context) {
		Resources resources = context.getResources();
		// Looks up the platform's own status-bar dimension by name, in the "android" package.
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
		return resources.getDimensionPixelOffset(resourceId);
	}
    @Override
    protected void onPause() {
		// Sets the transition animation used as this screen goes away.
		overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
		super.onPause();
	}
    private void getDataFromOther() {
        Intent intent = this.getIntent();
        strDID = intent.getStringExtra("cameraid");
        cameraName = intent.getStringExtra("camera_name");
    }

    private void setListener() {
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        enable_cam_tracK_btn.setOnClickListener(this);
        // Swallows the back key while the spinner is showing. Only a reply or the timeout
        // dismisses it.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Disable the return key manually
                    return true;
                } else
                    return false;
            }
        });
        // These two buttons are looked up here directly instead of being stored in fields by
        // findView.
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.save_configuration).setOnClickListener(this);
    }

    private void findView() {
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnCancel = (ImageButton) findViewById(R.id.back);
        enable_cam_tracK_btn = (Button) findViewById(R.id.enable_cam_tracK_btn);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A touch that reaches the activity closes the popup if it is open.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        return super.onTouchEvent(event);
    }

    private void SetNetworkTypeUI(TextView network_name_text,
                                  String strNetworkType) {
        // Any other type string leaves the text unchanged.
        if (strNetworkType.contentEquals("Wired")) {
            network_name_text.setText(R.string.str_wired_network);
        } else if (strNetworkType.contentEquals("Mobile")) {
            network_name_text.setText(R.string.str_mobile);
        } else if (strNetworkType.contentEquals("WiFi")) {
            network_name_text.setText(R.string.str_wifi_network);
        }
    }

    public void updateUI() {
        // Any value other than 1 is drawn as disabled.
        if (mIPCNetTrackConfig.Enable == 1) {
        	enable_cam_tracK_btn.setBackgroundResource(R.drawable.btn_enable);
        } else {
        	enable_cam_tracK_btn.setBackgroundResource(R.drawable.btn_disable);
        }
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.back:
            case R.id.cancel_btn:
                finish();
                break;
            case R.id.enable_cam_tracK_btn:
        		// Maps 1 to 0 and every other value to 1, so a stored 2 becomes 1. Nothing goes to
        		// the device until save.
        		mIPCNetTrackConfig.Enable = mIPCNetTrackConfig.Enable == 1 ? 0 : 1;
            	if (mIPCNetTrackConfig.Enable == 1) {
            	    enable_cam_tracK_btn.setBackgroundResource(R.drawable.btn_enable);
            	} else {
            		enable_cam_tracK_btn.setBackgroundResource(R.drawable.btn_disable);
            	}
                break;
            case R.id.save_configuration:
                progressDialog.setMessage(getString(R.string.str_set_network_strategy));
                progressDialog.show();
                // Removes the pending timeout before reposting, so only one is queued. Otherwise
                // an earlier one could dismiss the save spinner too soon.
                mHandler.removeCallbacks(runnable);
                mHandler.postDelayed(runnable, INITTIMEOUT);
                // Sends the full config, including the Type and Sensitive values taken from the
                // last parsed reply.
                Cmds.IPCNetSetCamTrackCfg(mServiceStub, strDID, mIPCNetTrackConfig.toJSONString());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
    	// Cancels the pending timeout so it does not touch the dialog after the activity is
    	// destroyed.
    	mHandler.removeCallbacks(runnable);
    	super.onDestroy();
    	// Unbinds the stub so the bridge stops delivering replies to this destroyed screen.
    	mBridgeService.unbindSetNull(mServiceStub);
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WIFIPARAMS:
                    successFlag = true;
                    if (progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    break;
                case SCANPARAMS:
                    if (scanDialog.isShowing()) {
                        scanDialog.cancel();
                    }
                    break;
                case OVER:
                    successFlag = true;
                    // A result of 1 shows success and closes the screen, 0 shows failure, and any
                    // other value shows nothing.
                    if (result == 1) {
                        Log.d("tag", "over");
                        showToast(R.string.wifi_set_success);
                        finish();
                    } else if (result == 0) {
                        showToast(R.string.wifi_set_failed);
                    }
                    break;
                case TIMEOUT:
                    if (scanDialog.isShowing()) {
                        scanDialog.cancel();
                    }
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    break;
            }
        }
    };
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Runs INITTIMEOUT after a request. It hides the spinner only while successFlag is false.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {

            if (!successFlag) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        }
    };

    private Handler P2PMsgHandler = new Handler(){
        @Override
        public void handleMessage(Message msgMessage)
        {

            Bundle data = msgMessage.getData();
	        int what = msgMessage.what;

            JSONObject result = null;
            String json = data.getString("json");
    	    try {
    	    	// Malformed JSON leaves result null, and the message is dropped at the next check.
    	    	// The spinner then stays until the timeout fires.
    	    	result = new JSONObject(json);
    	    } catch (JSONException e) {
    		    e.printStackTrace();
    		}
    	    if (result == null) return;
    		
            switch (what) {
            case 1111: // IPCNET_GET_TRACK_CONFIG_RESP
            	// On a parse failure the view keeps its previous state, but the spinner is still
            	// dismissed below.
            	if(mIPCNetTrackConfig.parseJSON(result)) {
            		updateUI();
        	    } else {
            	    Log.e(TAG, "IPCNET_GET_TRACK_CONFIG_RESP parse error!");
        	    }

                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }								
	    		break;
        case 1113: // set track config response
                // The spinner is dismissed first, whatever the outcome of the save.
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }							
	    	    try 
                {
	    	    	// 602: settings applied, device needs a restart; 0 or 100: applied; any other
	    	    	// value: rejected, and the screen stays open
	    	    	int ret = result.getInt("ret");
	    	    	if(ret == 602) {
	    	    		showToast(R.string.eth_setparams_ok_and_restart_device);	
	    	    	} else if(ret == 0 || ret == 100) { 
	    	    		showToast(R.string.eth_setparams_ok);	
	    	    	} else {
	    	    		showToast(R.string.eth_setparams_failed);
	    	    		break;
	    	    	}
	    		    finish();				
                } 
	            catch (JSONException e) 
                {
		            // If "ret" is missing or not an int, no toast is shown and the screen stays
		            // open.
		            e.printStackTrace();
    	        }
	    	
            break;
            }
        }
    };
    
    private Runnable settingRunnable = new Runnable() {

        @Override
        public void run() {
            // Shows the failure toast only if successFlag is still false when it runs.
            if (!successFlag) {
                showToast(R.string.wifi_set_failed);
            }
        }
    };

    public void showToast(String text) {
        // Uses the short duration, unlike the resource-id overload below.
        Toast toast = Toast.makeText(SettingCamTrackActivity.this, text,
                Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showToast(int strId) {
        // Resolves the resource id to text and shows it with the long duration.
        Toast toast = Toast
                .makeText(SettingCamTrackActivity.this,
                        getResources().getString(strId),
                        Toast.LENGTH_LONG);
        toast.show();
    }
}
