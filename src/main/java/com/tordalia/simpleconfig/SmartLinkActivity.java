/*
 * Drives a Wi-Fi provisioning screen: it reads the phone's current network and a typed password,
 * then pushes those credentials to a nearby device through SCLibrary smart-config packets and,
 * alongside them, a looping audio encoding played by VoicePlayer. StartConfig loads tuning values
 * from shared preferences into SCLibrary's static fields, starts both transmitters and a
 * BroadCastUdp thread listening on UDP port 8601, and shows a cancelable progress dialog. The
 * network-state receiver, registered from onResume to onPause, adjusts the remaining configuration
 * time when the chosen access point reconnects and aborts when it is lost. A JSON report with
 * status IpOk ends the activity with result code 201 and the reported device ID.
 */
package com.tordalia.simpleconfig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.dorsavik.s680.MatrixCodeActivity;
import com.dorsavik.s680.R;
import com.tordalia.simpleconfiglib.SCLibrary;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.json.JSONException;
import org.json.JSONObject;

import voice.SSIDWiFiInfo;
import voice.StringEncoder;
import voice.WiFiInfo;
import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.decoder.VoiceRecognizerListener;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

public class SmartLinkActivity extends Activity{
    //log tag
    private final static String TAG = "SmartLinkActivity";


    //Wi-Fi Related Params
    private WifiManager mWifiManager = null;
    /**
     * Last network state name seen by the receiver, or "DISCONNECTED" when a connection is to an
     * access point other than the one being configured.
     */
    private String   WifiConnectStat = new String();

    //Button Related Params
    private Button   start_config;

    ImageButton btn_back;

    //EditText
    private EditText wifi_ssid_et;
    private EditText wifi_pwd_et;
    private CheckBox wifi_pwd_show_chb;

    private CheckBox wifi_show_more_chb;

    //Smart Config Related Params
    private SCLibrary SCLib = new SCLibrary();
    /**
     * Keyed with the Wi-Fi MAC string in onCreate before any file operation runs; the receiver
     * updates the stored SSID/password file after each reconnect to the target access point.
     */
    private FileOps fileOps = new FileOps();

    //Progress Dialog
    private ProgressDialog cfgProgressDialog;
    /**
     * Result dialog that the receiver dismisses before restarting configuration after a reconnect.
     */
    private AlertDialog CfgResultDialog;
    /**
     * Wall-clock start of the current run, set in StartConfig just before rtk_sc_start so the
     * receiver can measure elapsed time against the SCLibrary time budgets.
     */
    private long startConfigTime = 0;
    private long currentTime = 0;
    private long timeElasped = 0;
    /**
     * True when no run is active; StartConfig clears it, while the cancel button, the UDP listener
     * and an exhausted time budget set it, and the receiver only recalculates time while it is
     * false.
     */
    private boolean configFinished = true;
    /**
     * PIN handed to the library; while it is null StartConfig also installs a default PIN first.
     */
    private String PINSet;


    /**
     * Set in onResume and cleared in onDestroy.
     */
    private boolean isActivityAlive;

    /**
     * Beeps when the recognizer delivers non-empty text; released in onDestroy.
     */
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

    //Broadcast Intent Receiver
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles only NETWORK_STATE_CHANGED_ACTION, on every connect or disconnect event while
        // the activity is between onResume and onPause.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
                WifiConnectStat = networkInfo.getState().toString();
                
                String connectedWifiBssid = SCLib.getConnectedWifiBSSID();
                // False when no target BSSID has been stored yet (StartConfig stores it);
                // otherwise the library's current BSSID must equal the stored one, either bare or
                // wrapped in double quotes.
                boolean isConnectedBssid = SCParams.ConnectedBSSID == null || SCParams.ConnectedBSSID.length() == 0 ?
                        false : 
                        (connectedWifiBssid != null 
                        && ( connectedWifiBssid.equals(new String("\"" + SCParams.ConnectedBSSID + "\"")) 
                                || connectedWifiBssid.equals(new String(SCParams.ConnectedBSSID))
                        ));
                if(networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                    if( wifiInfo != null && wifi_ssid_et != null ) {
                        String curWifiSSID = wifiInfo.getSSID();
                        // Android reports a UTF-8 SSID wrapped in double quotes, so the first and
                        // last characters are dropped before the name is shown.
                        if( curWifiSSID != null && curWifiSSID.charAt(0) == '\"' ) {
                            wifi_ssid_et.setText(curWifiSSID.subSequence(1, curWifiSSID.length() - 1 ).toString());
                        }
                    }
                    if(isConnectedBssid) {
                        Toast.makeText(SmartLinkActivity.this, "Wi-Fi network is connected.", Toast.LENGTH_LONG).show();
                        fileOps.UpdateSsidPasswdFile();
                        
                        // Reconnecting mid-run subtracts the time already spent from the budgets
                        // and restarts sending. Example with an old-mode budget of 30000 ms and a
                        // total of 120000 ms: after 10000 ms the budgets become 20000 and 110000.
                        // After 50000 ms the old-mode budget becomes 0 and the total 70000. At
                        // 120000 ms or more the run is just marked finished.
                        if( !configFinished ) {
                          boolean needToCalculateTime = false;
                          currentTime = System.currentTimeMillis();
                          timeElasped = currentTime - startConfigTime;
                          // The budgets are static SCLibrary fields, so the reduced values persist
                          // until StartConfig reloads them from preferences.
                          if( timeElasped < SCLibrary.OldModeConfigTimeMs ) {
                              SCLibrary.OldModeConfigTimeMs -= (int) timeElasped;
                              SCLibrary.TotalConfigTimeMs -= (int) timeElasped;
                              needToCalculateTime = true;
                          }
                          else {
                              if( timeElasped >= SCLibrary.TotalConfigTimeMs ) {
                                  configFinished = true;  
                              }
                              else {
                                  SCLibrary.OldModeConfigTimeMs = 0;
                                  SCLibrary.TotalConfigTimeMs -= (int) timeElasped;
                                  needToCalculateTime = true;
                              }
                          }
                          
                          if( needToCalculateTime ) {
                              if( CfgResultDialog != null && CfgResultDialog.isShowing() )
                                  CfgResultDialog.dismiss();
                              // Restarting the library reuses the SSID, password and BSSID set
                              // earlier in StartConfig; the popup is shown again because it may
                              // have been dismissed below on the preceding disconnect.
                              SCLib.rtk_sc_start( "","" );
                              StartConfigPopUp();
                          }
                        }
                    }
                    else {
                        WifiConnectStat = "DISCONNECTED";
                    }
                }
                // Runs for every state, not only after CONNECTED, so any event while the target
                // access point is not the connected one stops a run whose progress dialog is
                // showing.
                if( networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED) || !isConnectedBssid ) {
                    if( cfgProgressDialog.isShowing() ) {
                        Toast.makeText(SmartLinkActivity.this, "The selected AP is disconnected.", Toast.LENGTH_LONG).show();
                        Log.w( TAG,  "The selected AP is disconnected." );
                        cfgProgressDialog.dismiss();
                        SCLib.rtk_sc_stop();
                    }
                }
                // A scan is requested after every network state change.
                SCLib.WifiStartScan();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        
        // requestWindowFeature must precede setContentView, so the window setup runs before the
        // layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Set View
        setContentView(R.layout.sc_config_iface);

        start_config = (Button) findViewById(R.id.start_config);
        wifi_ssid_et = (EditText) findViewById(R.id.wifi_ssid_et);
        wifi_pwd_et = (EditText) findViewById(R.id.wifi_pwd_et);
        // Switching the field to password input changes its font, so the default typeface is set
        // explicitly to keep the look consistent.
        wifi_pwd_et.setTypeface(Typeface.DEFAULT);

        wifi_pwd_show_chb = (CheckBox) findViewById(R.id.wifi_pwd_show_chb);

        wifi_pwd_show_chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if( isChecked ) {
                    // The input type holds both the class and the variation; both are set each
                    // time because setInputType replaces the whole value.
                    wifi_pwd_et.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
                }
                else {
                    wifi_pwd_et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                }
            }
        });
        btn_back = (ImageButton)findViewById( R.id.back );
        btn_back.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View arg0 ) {
                finish();
            }
        });

        start_config.setOnClickListener(new ButtonListener());

        //Progress Dialog Init
        cfgProgressDialog = new ProgressDialog( this );

        //Wi-Fi Manager Init
        mWifiManager = (WifiManager)getSystemService( WIFI_SERVICE );
        // Prefills the SSID field with the current network, stripping the quotes Android adds
        // around UTF-8 names.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if( wifiInfo != null ) {
            String curWifiSSID = wifiInfo.getSSID();
            if( curWifiSSID != null ) {
                if( curWifiSSID.charAt( 0 ) == '\"' )
                    wifi_ssid_et.setText(curWifiSSID.subSequence( 1, curWifiSSID.length() - 1 ));
                else
                    wifi_ssid_et.setText(curWifiSSID);
            }
        }
        
        // Sets up the string encoder, audio volume, VoicePlayer and VoiceRecognizer; the player
        // must exist before StartConfig or onDestroy call into it.
        init();

        //Smart Config Init
        SCLib.rtk_sc_init();
        // The library's messages go to MsgHandler, whose handleMessage does nothing with them.
        SCLib.TreadMsgHandler = new MsgHandler();
        SCLib.WifiInit( this );

        // The file operations are keyed by this device's Wi-Fi MAC string, so SetKey runs before
        // UpgradeSsidPasswdFile.
        fileOps.SetKey( SCLib.WifiGetMacStr() );
        fileOps.UpgradeSsidPasswdFile();

        Log.d( TAG, "Build.MANUFACTURER: " + Build.MANUFACTURER );
        Log.d( TAG, "Build.MODEL: " + Build.MODEL );

    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onRestart() {
        super.onRestart();

    }
    @Override
    public void onResume() {
        IntentFilter mFilter = new IntentFilter() ;

        // When Wi-Fi is off the user must turn it on or leave; otherwise a fresh scan is started.
        if( SCLib.WifiStatus() != WifiManager.WIFI_STATE_ENABLED )
        {
            OpenWifiPopUp();
        }
        else
        {
            SCLib.WifiStartScan(); //Scan Wi-Fi After Activity Paused or Stopped
        }

        //Register Broadcast Intent Receiver
        mFilter.addAction( WifiManager.NETWORK_STATE_CHANGED_ACTION );
        // Registered here and unregistered in onPause, so network events are handled only while
        // the activity is in the foreground.
        this.registerReceiver( mReceiver, mFilter );

        isActivityAlive = true;
        super.onResume();
    }
    @Override
    public void onPause() {
        //Unregister Broadcast Intent Receiver
        unregisterReceiver(mReceiver);

        super.onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy ");
        // Teardown stops the smart-config library, the audio loop and the UDP thread, then
        // releases the tone generator.
        SCLib.rtk_sc_exit(); //smart config destroy

        stopVoiceWaveConfig();
        stopSocketThread();
        toneGenerator.release();
        
        // These SCParams fields are static and outlive the activity, so they are cleared to keep
        // the next session from comparing against a stale BSSID or sending a stale password.
        SCParams.ConnectedSSID = null;
        SCParams.ConnectedBSSID = null;
        SCParams.ConnectedPasswd = null;
        SCParams.PasswdText = null;


        isActivityAlive = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch ( item.getItemId() ) {
            // The home item is consumed without any action.
            case android.R.id.home: {
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private class MsgHandler extends Handler
    {
        /**
         * Not read or written in the shown code.
         */
        byte ret;

        @Override
        public void handleMessage(Message msg)
        {
        }
    }

    private class ButtonListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            // Starts a run when the start button is pressed; the Wi-Fi check below still runs
            // afterwards and only adds a toast while Wi-Fi is turning on.
            if( v.getId() == R.id.start_config ) {
                StartConfig();
            }

            if( SCLib.WifiStatus() == WifiManager.WIFI_STATE_ENABLING )
            {
                Toast.makeText( SmartLinkActivity.this,
                                       "Wi-Fi is enabling",
                                       Toast.LENGTH_SHORT ).show();            
            }
        }
    }

    /**
     * The dialog cannot be dismissed without a choice: one button enables Wi-Fi and rescans, the
     * other closes the activity.
     */
    public void OpenWifiPopUp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning: Wi-Fi Disabled!")
                              .setIcon( R.drawable.ic_dialog_icon )
                              .setCancelable( false )
                              .setPositiveButton( R.string.wifi_turn_on_wifi,
                                                         new DialogInterface.OnClickListener() {
                                                             public void onClick( DialogInterface dialog, int id ) {
                                                                 SCLib.WifiOpen();
                                                                 SCLib.WifiStartScan();
                                                             }
                                                         })
                              .setNegativeButton( R.string.exit,
                                                         new DialogInterface.OnClickListener() {
                                                             public void onClick( DialogInterface dialog, int id ) {
                                                                 finish();
                                                             }
                                                         });

        builder.show();
    }

    /**
     * Builds a payload of [ssid length + 32][ssid][password length + 32][password][checksum] and
     * renders it as a 600-pixel matrix code. Example with ssid "ab" and password "xyz": 8 bytes
     * 34,'a','b',35,'x','y','z',checksum. The first seven sum to 627, which wraps to 115 in a
     * byte, and 115 & 0x7F is 115.
     */
    private Bitmap getWiFiConfigBarcode() {
        String pass_str = "";
        byte[] pass;
        String wifi_ssid = wifi_ssid_et.getText().toString();
        String wifi_pwd = wifi_pwd_et.getText().toString();
        
        // Lengths come from String.length(), so the layout matches the byte counts only while each
        // character encodes to a single byte.
        pass = new byte[wifi_ssid.length() + wifi_pwd.length() + 3];
        Log.d(TAG, "wifi_ssid:" + wifi_ssid);
        pass[0] = (byte)(wifi_ssid.length() + 32);   //ssid length
        System.arraycopy(wifi_ssid.getBytes(), 0, pass, 1, wifi_ssid.length());

        pass[wifi_ssid.length() + 1] = (byte)(wifi_pwd.length() + 32);   //pwd length
        System.arraycopy(wifi_pwd.getBytes(), 0, pass, wifi_ssid.length() + 2, wifi_pwd.length());
        byte sum = 0;
        final int length = pass.length;
        // The loop stops before the last slot, which still holds zero and later receives the
        // checksum.
        for(int i = 0; i < length - 1; i++)
            sum += pass[i];

        // Masking keeps the checksum in 0..127.
        int check_sum = sum & 0x7F;
        pass[wifi_ssid.length() + wifi_pwd.length() + 2] = (byte)(check_sum);   //last byte is checksum

        try {
            pass_str = new String(pass, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            pass_str = "www.vendor.example;vendor0000";
        }

        try {
            // Returns null when the matrix code cannot be generated.
            return MatrixCodeActivity.createMatrixCode(pass_str, 600);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reuses the single ProgressDialog built in onCreate; the cancel button stops the library,
     * marks the run finished and ends the audio loop before closing the dialog.
     */
    public void StartConfigPopUp() {

        cfgProgressDialog.setTitle("Wi-Fi: "+SCLib.getConnectedWifiSSID());
        cfgProgressDialog.setMessage(getResources().getString(R.string.wifi_configuring));
        cfgProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        cfgProgressDialog.setCancelable(false);
        cfgProgressDialog.setButton(getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SCLib.rtk_sc_stop();
                    configFinished =true;
                    stopVoiceWaveConfig();
                    dialog.cancel();
                }
            });    
        cfgProgressDialog.show();
    }

    BroadCastUdp mBroadcastReciever = null;

    /**
     * Every check below that fails returns before rtk_sc_start, leaving configFinished untouched
     * and nothing sent.
     */
    public void StartConfig() {
        boolean noSendSsid = false;
        SharedPreferences pref;
        
        pref = getSharedPreferences("com.tordalia.simpleconfig_preferences", MODE_PRIVATE);
        noSendSsid = pref.getBoolean("not_send_bcast_ssid", false);
        Log.d(TAG, "noSendSsid: "+noSendSsid);
        
        boolean isTypeB = pref.getBoolean("pack_type", false);
        Log.d(TAG, "pack_type: "+isTypeB);
        SCLib.rtk_sc_set_packet_type( isTypeB );
        // Stored values must be decimal integer strings for Integer.parseInt; the defaults give a
        // 120000 ms total budget and no old-mode phase.
        String maxTime = pref.getString("config_max_time", "120000");
        if( maxTime != null && maxTime.length() > 0 ) {
            SCLibrary.TotalConfigTimeMs = Integer.parseInt(maxTime);
        }
        String oldTime = pref.getString( "old_mode_config_time", "0" );
        if( oldTime != null && oldTime.length() > 0 ) {
            SCLibrary.OldModeConfigTimeMs = Integer.parseInt(oldTime);
        }
        String profile_send_rounds = pref.getString("profile_rounds_val", "1");
        if(profile_send_rounds !=null && profile_send_rounds.length() > 0){
            // The byte cast keeps only the low 8 bits of the stored round count.
            SCLibrary.ProfileSendRounds = (byte) Integer.parseInt(profile_send_rounds);
        }
        String profile_inteval_time = pref.getString("profile_inteval_val", "1000");
        if(profile_inteval_time != null && profile_inteval_time.length() > 0){
            SCLibrary.ProfileSendTimeIntervalMs = Integer.parseInt(profile_inteval_time);
        }        
        String packet_inteval_time = pref.getString("packet_inteval_val", "0");
        if(packet_inteval_time != null && packet_inteval_time.length() > 0){
            SCLibrary.PacketSendTimeIntervalMs = Integer.parseInt(packet_inteval_time);
        }
        //Send packets more slowly on Samsung G9008
        if(Build.MANUFACTURER.equalsIgnoreCase("Samsung") && Build.MODEL.equalsIgnoreCase("G9008")){
            // On the single device model matched here the packet interval is forced to 10 ms,
            // overriding the preference.
            SCLibrary.PacketSendTimeIntervalMs = 10;  
        }
        String packet_counts_val = pref.getString("packet_counts_val", "1");
        if(packet_counts_val != null && packet_counts_val.length() > 0){
            // Same byte cast as the round count, for the number of times each packet is sent.
            SCLibrary.EachPacketSendCounts = (byte) Integer.parseInt(packet_counts_val);
        }

        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String SSIDText;

        if( wifiInfo == null ) { return; }
        SSIDText = wifiInfo.getSSID();
        if( SSIDText != null && SSIDText.charAt( 0 ) == '\"' )
        {
            SSIDText = SSIDText.subSequence( 1, SSIDText.length()-1 ).toString();
        }

        String inputSSIDText = wifi_ssid_et.getText().toString();

        // Configuration starts only when the typed SSID is non-empty and equals the network the
        // phone is connected to, since the BSSID and IP below come from that connection.
        if( inputSSIDText.length() < 1 || !inputSSIDText.contentEquals( SSIDText ) )
        {
            return;
        }
        SCParams.ConnectedSSID = inputSSIDText;

        SCParams.ConnectedPasswd = wifi_pwd_et.getText().toString(); 

        SCParams.ConnectedBSSID = wifiInfo.getBSSID();

        // Waits for an address on the UI thread: one read plus up to ten retries 300 ms apart,
        // roughly three seconds at most.
        byte tried = 10;
        int ipAddress = SCLib.WifiGetIpInt();
        while( tried > 0 && ipAddress == 0 ) {
            tried--;
            ipAddress = SCLib.WifiGetIpInt();
            try{
                Thread.sleep(300); //sleep 0.3s per try
            }
            catch( InterruptedException e ) {
                e.printStackTrace();
            }
        }

        if( ipAddress == 0 ) {
            Log.e( TAG, "Allocating IP" );
            Toast.makeText( this, "Allocating IP, please wait a moment",
                                  Toast.LENGTH_SHORT ).show();
            return;
        }

        // rtk_sc_start
        SCLib.rtk_sc_reset();
        if (PINSet == null) {
        	SCLib.rtk_sc_set_default_pin("57289961");
        }
        SCLib.rtk_sc_set_pin(PINSet);
        // With the "do not send SSID" preference the SSID is left empty, except for a hidden
        // network, whose SSID is always sent.
        if( noSendSsid && !SCParams.isHiddenSSID ) {
            SCLib.rtk_sc_set_ssid("");
        } else {
            SCLib.rtk_sc_set_ssid(SCParams.ConnectedSSID);
        }
        
        
        // Open networks send an empty password; secured ones require a password field value.
        if( !SCParams.IsOpenNetwork ) {
            if( SCParams.ConnectedPasswd == null ) {
                Log.e( TAG, "Please Enter Password" );
                Toast.makeText( this, "Please Enter Password",
                                      Toast.LENGTH_SHORT ).show();
                return;
            }
            SCLib.rtk_sc_set_password(SCParams.ConnectedPasswd);
        }
        else {
            SCLib.rtk_sc_set_password("");
        }          
        SCLib.rtk_sc_set_bssid(SCParams.ConnectedBSSID);
        // The start time and the cleared flag are set before starting, so a reconnect event during
        // the run measures elapsed time from here.
        startConfigTime = System.currentTimeMillis();
        configFinished = false;
        Log.d(TAG, "rtk_sc_start");
        SCLib.rtk_sc_start( "","" );
        Log.d(TAG, "rtk_sc_start --- ");

        // A Thread can be started only once, so any earlier listener is stopped and dropped, and
        // since stopSocketThread nulls the field a fresh listener is always created here.
        stopSocketThread();
        if(mBroadcastReciever == null){
            mBroadcastReciever = new BroadCastUdp();
        }         
        
        mBroadcastReciever.start();

        startVoiceWaveConfig();
        StartConfigPopUp();
    }

    VoicePlayer player;
    private static final int MSG_RECG_TEXT = 1;
    private static final int MSG_RECG_START = 2;
    private static final int MSG_PLAY_AGAIN = 3;
    private boolean mVoiceWaveConfig = false;
    /**
     * Runs on the main thread: shows recognized text with a beep, and restarts audio playback when
     * the player's end callback asks for another round.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECG_TEXT:
                    String txt = (String) msg.obj;
                    // Empty text, which the recognizer sends after a decode error, is ignored.
                    if (txt != null && txt.length() > 0) {
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                        Toast.makeText(SmartLinkActivity.this, txt,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_PLAY_AGAIN:
                    startVoiceWaveConfig();
                    break;
                
            }

            super.handleMessage(msg);
        }

    };

    /**
     * Setting the flag before play lets onPlayEnd queue the next round, so playback repeats every
     * 2500 ms after each end until stopVoiceWaveConfig runs.
     */
    private void startVoiceWaveConfig() {
        mVoiceWaveConfig = true;
        player.play(DataEncoder.encodeSSIDWiFi(wifi_ssid_et.getText().toString(), wifi_pwd_et.getText().toString()),1,1000);
    }
    
    /**
     * The flag is cleared before stopping so an end callback raised by the stop queues nothing,
     * and removeMessages drops any round already queued.
     */
    private void stopVoiceWaveConfig(){
        mVoiceWaveConfig = false;
        player.stop();
        handler.removeMessages(MSG_PLAY_AGAIN);
    }
    
    public void autoSetAudioVolumn() {
        // set music volume to 70% of max
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxMusicVolume = audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
        // Example: a maximum of 15 gives (int) 10.5, so the volume becomes 10.
        int newVol = (int)(maxMusicVolume * 0.7);
        audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, newVol, 0 );
    }
    
    private void init() {
        // UTF-8 conversion shared by the audio encoder and decoder, so text is turned into bytes
        // the same way in both directions.
        StringEncoder encoder = new StringEncoder() {

            @Override
            public byte[] string2Bytes(String txt) {
                try {
                    return txt.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public String bytes2String(byte[] bytes, int start, int length) {
                try {
                    return new String(bytes, start, length, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }

        };
        DataEncoder.setStringEncoder(encoder);
        DataDecoder.setStringDecoder(encoder);
        
        autoSetAudioVolumn();
        
        //自定义频率，只检测19个频域
        int[] fs = new int[19];
        //这里从4000 ~ 6700Hz
        for (int i = 0; i < fs.length; i++) {
            // The player and recognizer get the same frequency table, so both use the same set of
            // tones.
            fs[i] = 4000 + i * 150;
        }
        
        
        player = new VoicePlayer();
        
        player.setFreqs(fs);
        player.setListener(new VoicePlayerListener() {

            @Override
            public void onPlayStart(VoicePlayer p) {

            }

            @Override
            public void onPlayEnd(VoicePlayer p) {
                if (mVoiceWaveConfig)
                    handler.sendEmptyMessageDelayed(MSG_PLAY_AGAIN, 2500);
            }
        });

        recognizer = new VoiceRecognizer(44100);
        recognizer.setFreqs(fs);
        recognizer.setListener(new VoiceRecognizerListener() {

            @Override
            public void onRecognizeStart(float maxMag) {
                handler.sendMessage(handler.obtainMessage(MSG_RECG_START));
            }

            @Override
            public void onRecognizeEnd(float maxMag, int errorCode,
                    String code) {
                String txt = "";
                // A zero error code means the payload decoded; its type picks the format: 3 is
                // plain text, 1 is SSID and password, 0 is MAC and password, and anything else
                // yields a fixed fallback text.
                if (errorCode == 0) {
                    byte[] data = code.getBytes();
                    int type = DataDecoder.decodeInfoType(data);
                    
                    if (type == 3) {
                        txt = DataDecoder.decodeString(errorCode, data);
                    } else if (type == 1) {
                        SSIDWiFiInfo info = DataDecoder.decodeSSIDWiFi(errorCode, data);
                        txt = "ssid:" + info.ssid + ",pwd:" + info.pwd;
                    } else if (type == 0) {
                        WiFiInfo info = DataDecoder.decodeWiFi(errorCode, data);
                        txt = "mac:" + info.mac + ",pwd:" + info.pwd;
                    } else {
                        txt = "未知数据";
                    }
                }
                // The text is passed to the main-thread handler because the recognizer's callback
                // is not tied to the UI thread.
                handler.sendMessage(handler.obtainMessage(
                        MSG_RECG_TEXT, txt));
            }
        });
    }
    
    VoiceRecognizer recognizer;
    
    
    
    /**
     * Stopping order matters: clearing mStarting ends the loop, closing the socket makes a blocked
     * receive throw so run returns, and join waits at most 100 ms before the reference is dropped.
     */
    private void stopSocketThread(){
        if(mBroadcastReciever != null){
            mBroadcastReciever.mStarting = false;      
            mBroadcastReciever.closesocket();                       
            mBroadcastReciever.interrupt();  
            try {
                mBroadcastReciever.join(100);
            } catch (InterruptedException e) {                
                e.printStackTrace();
            }      
            mBroadcastReciever = null;
        }
    }
    

    //receive camera broadcast info
    public class BroadCastUdp extends Thread{
        /**
         * Created inside run, so it is null until the thread has started and closesocket does
         * nothing before that.
         */
        private DatagramSocket udpSocket;
        private int DEFAULT_PORT = 8601;
        private final int MAX_DATA_PACKET_LENGTH = 1024;
        private byte buffer[] = new byte[MAX_DATA_PACKET_LENGTH];
        public boolean mStarting = true;
        
        public BroadCastUdp(){
            
        }
        

        public void closesocket(){
            if(udpSocket != null){
                udpSocket.close(); 
            }
        }
        
        @Override
        public void run() {
            DatagramPacket dataPacket = null;
            
                try
                {
                    udpSocket = new DatagramSocket(DEFAULT_PORT);
                    dataPacket = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
                }
                catch(Exception ex)
                {
                    Log.e("SmartLinkActivity", ex.toString());
                    return;
                }
                // Any received packet stops the smart-config library and marks the run finished,
                // even before its JSON is checked.
                while(mStarting)
                {
                    try
                    {
                        udpSocket.receive(dataPacket);     
                    }
                    catch(Exception e)
                    {
                        Log.e("SmartLinkActivity", e.toString());
                        return;
                    }
                    // Empty datagrams are skipped without touching the run.
                    if(dataPacket.getLength() ==0)
                    {
                        continue;
                    }
                    // Decodes only the bytes actually received, at most 1024.
                    String strPacket = new String(buffer, 0, dataPacket.getLength());
                    
                    Log.d( TAG, "Broadcast recieve "+dataPacket.getLength() + " bytes" );
                    
                    
                    SCLib.rtk_sc_stop();
                    configFinished =true;
                    
                    Log.d(TAG, "json:" + strPacket);
                    JSONObject jobject= null;//first layer
                    try {
                        // Malformed JSON ends the thread.
                        jobject = new JSONObject(strPacket);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    try 
                    {
                        //first layer
                        JSONObject job_first = jobject.getJSONObject("SmLinkReport");
                        
                        String Status = job_first.getString("Status");
                        String IP;
                        String DID;
                        if(Status.contentEquals("IpSetting")){
                        }else if(Status.contentEquals("IpOk")){   
                            //先把progressdialog消除
                            if( cfgProgressDialog != null && cfgProgressDialog.isShowing() ) {
                                cfgProgressDialog.dismiss();
                            }
                            
                            // On IpOk the report must also carry IP and DID; a missing key throws
                            // JSONException, which is logged while the loop continues.
                            IP = job_first.getString("IP");
                            DID = job_first.getString("DID");
                            Log.d(TAG, "status:" + Status + " ip:" + IP + " did:" + DID);
                            Intent data = new Intent();
                            data.putExtra("cameraid", DID);
                            // Result code 201 with the device ID under "cameraid" is returned to
                            // the caller when the activity finishes.
                            setResult(201, data);
                            
                            if(!udpSocket.isClosed()){
                                udpSocket.close();
                            }
                            finish();
                            break;
                        }                    
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }           
                }
                // Reached when mStarting is cleared or after IpOk breaks out of the loop.
                if(udpSocket != null ){
                    udpSocket.close();
                }

        }
        
    }
    }
