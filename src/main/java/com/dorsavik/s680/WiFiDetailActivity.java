/*
 * Shows one scanned Wi-Fi network taken from BridgeService's shared object. The user can switch
 * between DHCP and static addressing, edit the address fields, delete the network, or enter a new
 * password. Each of these choices ends the activity with a result code and the SSID: 3 with the
 * edited address settings, 1 for deletion, and 2 with the password from a dialog. Back and cancel
 * finish without setting a result. While the screen is open, a ServiceStub registered with the
 * bridge turns incoming device messages into Handler messages on the main thread, and it is
 * removed again in onDestroy.
 */
package com.dorsavik.s680;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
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

import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.WifiScanBean;
import object.p2pipcam.utils.ServiceStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every button wired in setListner, so one switch in onClick
 * handles them all.
 */
public class WiFiDetailActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	private static final String TAG = "WiFiDetailActivity";
	/**
	 * Read once from the static BridgeService.mSelf when the activity object is built, so that
	 * instance must already exist before this screen opens, or the stub registration in onCreate
	 * fails.
	 */
	private BridgeService mBridgeService = BridgeService.mSelf;
	private ImageButton back;
	private Button ok_btn,cancel_btn;
	private TextView tv_wifi_setting;
	/**
	 * Holds the network being shown; the DHCP toggle writes its dhcp flag, which the apply button
	 * then returns.
	 */
	private WifiScanBean mWifiScanBean;
	/**
	 * May be called off the UI thread; it only wraps the message id and JSON string into a
	 * Message, so handling happens on P2PMsgHandler's thread. P2PMsgHandler is initialised after
	 * this field, which works because it is read only when a message arrives, after onCreate has
	 * registered the stub.
	 */
	private ServiceStub mServiceStub = new ServiceStub()
	{
		@Override
		public void onMessageRecieve( String did,int msgId, String json ) 
		{
			Log.d(TAG, "msg:"+msgId);
			Bundle bd = new Bundle();
			Message msg = P2PMsgHandler.obtainMessage();
			msg.what = msgId;
			bd.putString("json", json);
			msg.setData(bd);
			P2PMsgHandler.sendMessage(msg);
		}
	};
	private JSONStructProtocal mJSONStructProtocal = new JSONStructProtocal();
	
		
	/**
	 * Order matters here: data is fetched first so the method can stop before building the window,
	 * requestWindowFeature must run before setContentView, and views must be found before
	 * listeners and values are attached.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getDataFromOther();
		// Nothing to show without a scanned network; the activity is already finishing
		if( mWifiScanBean == null ) return;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		// With a translucent status bar the layout draws underneath it, so a view of the
		// status-bar height in the top colour is added to the decor view to paint that strip.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup) window.getDecorView();
		View view = new View(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,getStatusBarHeight(this));
		view.setLayoutParams(layoutParams);
		view.setBackgroundColor(getResources().getColor(R.color.color_top_bg)); 
		decorView.addView(view);
		setContentView(R.layout.wifi_detail_activity);
		findview();
		setListner();
		initView();
		
		mBridgeService.setServiceStub(mServiceStub);	
	}
	
	
	
	 @Override
	 protected void onDestroy() {
	        super.onDestroy();
	        // Unregisters the stub so the bridge stops posting messages to this activity's
	        // handler.
	        mBridgeService.removeServiceStub(mServiceStub);
	    }
	private void findview(){
		back=(ImageButton) findViewById(R.id.back);
		ok_btn = (Button) findViewById(R.id.ok_btn);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		tv_wifi_setting = (TextView) findViewById(R.id.tv_wifi_setting);
	}
	
	private void setListner()
	{
		
		back.setOnClickListener(this);
		ok_btn.setOnClickListener(this);
		cancel_btn.setOnClickListener(this);
		// These three views are looked up here rather than kept in fields, since only their clicks
		// are needed.
		findViewById(R.id.dhcp_lay).setOnClickListener(this);
		findViewById(R.id.del_btn).setOnClickListener(this);
		findViewById(R.id.chg_pwd_btn).setOnClickListener(this);
	}


	private void initView()
	{
		
		// Integer division buckets the signal value: 75 gives 100/25 = 4 (wifi_signal_3), 50 gives
		// 3, 25 gives 2, and 24 gives 49/25 = 1 (wifi_signal_0). Any value below 25, negatives
		// included, lands in the last branch.
		int nWiFiSignal = (mWifiScanBean.getDbm0()+25)/25;
		TextView wifiStrenthView = (TextView)findViewById(R.id.wifi_strength_tv);
		if(nWiFiSignal>=4)
		{
			wifiStrenthView.setText(R.string.wifi_signal_3);
		}
		else if(nWiFiSignal>=3)
		{
			wifiStrenthView.setText(R.string.wifi_signal_2);
		}
		else if(nWiFiSignal>=2)
		{
			wifiStrenthView.setText(R.string.wifi_signal_1);
		}
		else
		{
			wifiStrenthView.setText(R.string.wifi_signal_0);
		}
		
		tv_wifi_setting.setText(mWifiScanBean.getSsid());
		
		((TextView)findViewById(R.id.wifi_safe_tv)).setText(mWifiScanBean.getSecurity());
		
		if(mWifiScanBean.connected) findViewById(R.id.wifi_status_lay).setVisibility(View.VISIBLE);
		if(mWifiScanBean.IP.length()>8){
			((TextView)findViewById(R.id.wifi_ip_tv)).setText(mWifiScanBean.IP);
			((EditText)findViewById(R.id.wifi_ip_et)).setText(mWifiScanBean.IP);
			// When Flag is 0, the IP row is hidden even though its edit field has been filled; the
			// netmask and gateway rows below follow the same rule.
			if(mWifiScanBean.Flag==0) findViewById(R.id.ip_addr_lay).setVisibility(View.GONE);
		}
		if(mWifiScanBean.Netmask.length()>8){
			((TextView)findViewById(R.id.wifi_netmask_tv)).setText(mWifiScanBean.Netmask);
			((EditText)findViewById(R.id.wifi_netmask_et)).setText(mWifiScanBean.Netmask);
			if(mWifiScanBean.Flag==0) findViewById(R.id.netmask_lay).setVisibility(View.GONE);
		}
		if(mWifiScanBean.Getway.length()>8){
			((TextView)findViewById(R.id.wifi_gateway_tv)).setText(mWifiScanBean.Getway);
			((EditText)findViewById(R.id.wifi_gateway_et)).setText(mWifiScanBean.Getway);
			if(mWifiScanBean.Flag==0) findViewById(R.id.gateway_lay).setVisibility(View.GONE);
		}
		// DNS servers have no read-only text view; they only prefill the edit fields sent back by
		// the apply button.
		if(mWifiScanBean.DNS1.length()>8){
			((EditText)findViewById(R.id.wifi_dns1_et)).setText(mWifiScanBean.DNS1);
		}
		if(mWifiScanBean.DNS2.length()>8){
			((EditText)findViewById(R.id.wifi_dns2_et)).setText(mWifiScanBean.DNS2);
		}
		
		// The static-address section starts out visible exactly when dhcp is false; the dhcp_lay
		// click later reads that visibility back as the current mode.
		View v = findViewById(R.id.static_ip_lay);
		TextView tv = (TextView)findViewById(R.id.dhcp_tv);
		if(mWifiScanBean.dhcp){
			v.setVisibility(View.GONE);
			tv.setText(R.string.setting_dhcp);
		}else{
			v.setVisibility(View.VISIBLE);
			tv.setText(R.string.str_static_ip);
		}
		
		
	}
	
	/**
	 * Created with no explicit Looper, so it binds to the thread that built the activity, the main
	 * thread. Each message carries the bridge's JSON under the key "json", which is parsed, and
	 * any JSONException is printed.
	 */
	private Handler P2PMsgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bd = msg.getData();
			int msgId = msg.what;
			String json = bd.getString("json");
			try {
				new JSONObject(json);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	};
	
	
	/**
	 * Network details come from BridgeService's shared object, not from intent extras. finish()
	 * does not stop onCreate, which is why onCreate checks for null itself and returns.
	 */
	private void getDataFromOther() {
		getIntent();
		mWifiScanBean = (WifiScanBean)BridgeService.mSelf.getShareObject();
		if( mWifiScanBean == null ) {
			Toast.makeText(WiFiDetailActivity.this,	R.string.packet_inteval_val, Toast.LENGTH_LONG).show();
			finish();
		}
		
	}
	
	
	/**
	 * Looks up the platform's status_bar_height dimension by name; if it is missing, getIdentifier
	 * returns 0 and getDimensionPixelOffset throws Resources.NotFoundException.
	 */
	private static int getStatusBarHeight(Activity activity) {
	    Resources resources = activity.getResources();
	    int resourceId = resources.getIdentifier("status_bar_height",
	            "dimen", "android");
	    Log.e("TAG", resourceId + " -> " + resources.getDimensionPixelOffset(resourceId));
	    return resources.getDimensionPixelOffset(resourceId);
	}
	
	/**
	 * Back and cancel finish without calling setResult, so the caller receives RESULT_CANCELED;
	 * the other buttons set result codes 3, 2 and 1 before finishing.
	 */
	@Override
	public void onClick(View v) 
	{
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.cancel_btn:
			finish();
			break;
		case R.id.ok_btn:
			{
			// Edit-field text is returned even when DHCP is chosen, and the DHCP extra tells the
			// caller which settings apply. An empty field yields an empty string, not null.
			Intent intent = new Intent();
			intent.putExtra("SSID", mWifiScanBean.getSsid());
			intent.putExtra("SSID", mWifiScanBean.getSsid());
			intent.putExtra("IP", ((EditText)findViewById(R.id.wifi_ip_et)).getText().toString());
			intent.putExtra("NETMASK", ((EditText)findViewById(R.id.wifi_netmask_et)).getText().toString());
			intent.putExtra("GATEWAY", ((EditText)findViewById(R.id.wifi_gateway_et)).getText().toString());
			intent.putExtra("DNS1", ((EditText)findViewById(R.id.wifi_dns1_et)).getText().toString());
			intent.putExtra("DNS2", ((EditText)findViewById(R.id.wifi_dns2_et)).getText().toString());
			intent.putExtra("DHCP", mWifiScanBean.dhcp);
			setResult(3, intent);
			finish();
			}
			
			break;
		case R.id.chg_pwd_btn:
			showSavedWifiSettingDialog(getResources().getString(R.string.user_chg_passwd));
			break;
		case R.id.del_btn:
			{
				Intent intent = new Intent();
				intent.putExtra("SSID", mWifiScanBean.getSsid());
				setResult(1, intent);
				finish();
			}
			break;
		case R.id.dhcp_lay:
			{
			View staticIpView = findViewById(R.id.static_ip_lay);
			TextView tv = (TextView)findViewById(R.id.dhcp_tv);
			// Returns early if the static section is not part of the inflated layout.
			if(staticIpView==null) return;
			// The visibility of the static section stands for the current mode: a click while it
			// is visible switches to DHCP, hides it and sets dhcp to true, and a click while it is
			// hidden does the reverse.
			if(staticIpView.getVisibility()==View.VISIBLE){
				staticIpView.setVisibility(View.GONE);
				tv.setText(R.string.setting_dhcp);
				mWifiScanBean.dhcp = true;
			}else{
				staticIpView.setVisibility(View.VISIBLE);
				tv.setText(R.string.str_static_ip);
				mWifiScanBean.dhcp = false;
			}
			}
			break;
		}
	}
	
	/**
	 * Reuses the password-change dialog layout with only the new-password field left visible. It
	 * adds the same status-bar strip as onCreate, because this translucent dialog also draws under
	 * the status bar. Confirming returns result code 2 with SSID and PWD and closes both the
	 * dialog and the activity; cancel only dismisses the dialog.
	 */
	public void showSavedWifiSettingDialog(String title){
	final Dialog lDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
    lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    lDialog.setContentView(R.layout.r_okcanceleditpwddialogview);

    TextView dialog_title = (TextView) lDialog.findViewById(R.id.dialog_title);
    dialog_title.setText(title);
	Window window = lDialog.getWindow();
	window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	ViewGroup decorView = (ViewGroup) window.getDecorView();
	View view = new View(this);
	ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			getStatusBarHeight(this));
	view.setLayoutParams(layoutParams);
	view.setBackgroundColor(getResources().getColor(R.color.color_top_bg));
	decorView.addView(view);
	
    TextView dialog_message  = (TextView) lDialog.findViewById(R.id.dialog_message );
    dialog_message.setText(R.string.user_chg_passwd);

    Button cancel_btn = (Button) lDialog.findViewById(R.id.cancel);
    cancel_btn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            lDialog.dismiss();
        }
    });
    lDialog.findViewById(R.id.old_pwd_et).setVisibility(View.GONE);
    lDialog.findViewById(R.id.new_pwd_confirm_et).setVisibility(View.GONE);
    
    CheckBox mShowPassword;
    mShowPassword = (CheckBox) lDialog.findViewById(R.id.dev_show_passwd_cb);
    mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
        	EditText mNewPasword = (EditText) lDialog.findViewById(R.id.new_pwd_et);
            if (isChecked) {
            	
            	// Changing the input type resets the cursor, so after each change the selection is
            	// moved back to the end of the text.
            	mNewPasword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            	Editable etable = mNewPasword.getText();  
        		Selection.setSelection(etable, etable.length());  
        		
            }else {
            	
            	mNewPasword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
        				| InputType.TYPE_CLASS_TEXT);
        		Editable etable = mNewPasword.getText();  
        		Selection.setSelection(etable, etable.length());  
        		// A password input type switches the field to a monospace font, so the default
        		// typeface is set again to keep the look unchanged.
        		mNewPasword.setTypeface(Typeface.DEFAULT);
			}
        }
    });

    Button ok_btn = (Button) lDialog.findViewById(R.id.ok);
    ok_btn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
    		EditText editText=(EditText) lDialog.findViewById(R.id.new_pwd_et);
    		// The password is sent exactly as typed; an empty field returns an empty string.
    		String password = editText.getText().toString();
    		Intent intent = new Intent();
    		intent.putExtra("SSID", mWifiScanBean.getSsid());
    		intent.putExtra("PWD", password);
    		WiFiDetailActivity.this.setResult(2, intent);
    		lDialog.dismiss();
    		WiFiDetailActivity.this.finish();
        }
    });

    lDialog.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		buttonView.getId();
	}

}
