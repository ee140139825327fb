/*
 * Configures a camera's Wi-Fi over two screens of one activity and waits for the camera to report
 * back. Without the "showqrcode" extra it shows a tip screen, and its next button relaunches this
 * activity with the extra set. On the QR screen it builds a length-prefixed string from the SSID
 * and password, draws it as a rotated QR bitmap, plays the same credentials as sound in a timed
 * loop, and listens on UDP port 8601 for a JSON report. A report with Status "IpOk" stops the
 * listener and the sound. It then either broadcasts the device id or adds the camera and opens a
 * result screen. Results for request code 201 are passed back up, so the whole chain of screens
 * closes together.
 */
package com.dorsavik.s680;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;

import object.p2pipcam.utils.ScreenUtils;

import org.json.JSONException;
import org.json.JSONObject;

import voice.StringEncoder;
import voice.decoder.DataDecoder;
import voice.decoder.VoiceRecognizer;
import voice.encoder.DataEncoder;
import voice.encoder.VoicePlayer;
import voice.encoder.VoicePlayerListener;

public class AddDeviceQRCodeGuideActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AddDeviceQRCodeGuideActivity";
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    /**
     * When true, createQRCode writes each pixel at the point reflected through the centre, giving
     * a bitmap turned 180 degrees.
     */
    private static boolean mMirror=true;

    private ImageButton back;
    private Button next_btn;
    /**
     * Set from the "add_device_action" extra; it is forwarded unchanged to every activity this one
     * starts, and a negative value makes onCreate call finish.
     */
    private int mActionMode=-1;
    private String wifi_ssid;
    private String wifi_pwd;

    public static final String g_smartLinkFindDeviceBroadcast = "g_smartLinkFindDeviceBroadcast";
    /**
     * Static handle to the latest instance, assigned in onCreate.
     */
    public static AddDeviceQRCodeGuideActivity mSelf;

    /**
     * Picks between the tip screen (false) and the QR, sound and UDP screen (true).
     */
    boolean isShowQRCode=false;
    /**
     * Set once the user leaves the QR screen for the binding screen; the UDP thread reads it to
     * choose between broadcasting the found device and adding it here.
     */
    private boolean isPushedBindding=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_device_ap_guide);

        Intent intent = getIntent();
        mActionMode=intent.getIntExtra("add_device_action",-1);
        if(mActionMode<0){
            finish();
        }
        // Must be read before initView, which uses it to pick the layout variant.
        isShowQRCode=intent.getBooleanExtra("showqrcode",false);
        initView();
        initListener();

        mSelf = this;
        if(isShowQRCode){
            // The listener is started only on the QR screen, so the tip screen never binds port
            // 8601.
            if(mSmartlinkConfigThread==null){
                mSmartlinkConfigThread=new SmartLinkBroadCastUdp();
                mSmartlinkConfigThread.start();
            }
            // init creates the VoicePlayer that startVoiceWaveConfig uses, so it must run before
            // setQRcodeImageAndVoiceConfig.
            init();
            setQRcodeImageAndVoiceConfig();
        }

    }

    private void initListener() {
        back.setOnClickListener(this);
        next_btn.setOnClickListener(this);
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        next_btn = (Button) findViewById(R.id.next_btn);

        if(isShowQRCode){
            findViewById(R.id.notice_pic).setVisibility(View.GONE);
            findViewById(R.id.title_textview).setVisibility(View.GONE);
            findViewById(R.id.detail_textview).setVisibility(View.GONE);
            findViewById(R.id.qrcode_imageview).setVisibility(View.VISIBLE);
        }else{
            ((ImageView)findViewById(R.id.notice_pic)).setImageResource(R.mipmap.qrcode_preview);
            ((TextView)findViewById(R.id.title_textview)).setText(R.string.config_net_qrcode_tip);
            ((TextView)findViewById(R.id.detail_textview)).setText(R.string.config_net_qrcode_tip_detail);
        }
    }

    private void setQRcodeImageAndVoiceConfig() {
        Intent intent = getIntent();
        wifi_ssid = intent.getStringExtra("cameraid");
        wifi_pwd = intent.getStringExtra("camera_pwd");

        // "011" + two-digit hex length + ssid + two-digit hex length + password
        String ssid_len = "011";
        // Each length is written as two hex digits, padded with "0" when Integer.toHexString gives
        // one. For SSID "Home" (4) and password "secret12" (8) the result is
        // "01104Home08secret12"; a length of 20 would be written "14".
        if (("" + Integer.toHexString(wifi_ssid.length())).length() == 1) {
            ssid_len = ssid_len + "0" + Integer.toHexString(wifi_ssid.length()) + wifi_ssid;
        } else {
            ssid_len = ssid_len + Integer.toHexString(wifi_ssid.length()) + wifi_ssid;
        }

        if (("" + Integer.toHexString(wifi_pwd.length())).length() == 1) {
            ssid_len = ssid_len + "0" + Integer.toHexString(wifi_pwd.length()) + wifi_pwd;
        } else {
            ssid_len = ssid_len + Integer.toHexString(wifi_pwd.length()) + wifi_pwd;
        }
        try {
            Bitmap qrBitmap;
            ImageView imageView=(ImageView)findViewById(R.id.qrcode_imageview);
            Log.d(TAG,"width = "+ScreenUtils.getScreenWidth(AddDeviceQRCodeGuideActivity.this));
            // The QR bitmap is square, with its side set to the screen width.
            qrBitmap=createQRCode(ssid_len,ScreenUtils.getScreenWidth(AddDeviceQRCodeGuideActivity.this));
            imageView.setImageBitmap(qrBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        startVoiceWaveConfig();
    }

    /**
     * 创建二维码图片
     */
    public static Bitmap createQRCode(String content, int widthAndHeight) throws WriterException {
        // Holds a UTF-8 character-set hint for the QR encoder.
        Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");

        try {
            // Re-reads the UTF-8 bytes as ISO-8859-1 so each byte becomes exactly one char,
            // keeping multi-byte characters byte-for-byte inside the string handed to the encoder.
            String str = new String(content.getBytes("UTF-8"), "ISO-8859-1");

            BitMatrix result = new MultiFormatWriter().encode(
                    str,
                    BarcodeFormat.QR_CODE,
                    widthAndHeight, widthAndHeight);

            int w = result.getWidth();
            int h = result.getHeight();
            int[] pixels = new int[w * h];

            // Turns each module of the matrix into an opaque black or white ARGB pixel in a
            // row-major array.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int tempPixel = result.get(x, y) ? BLACK : WHITE;
                    if (mMirror) {
                        // rotated by 180 degrees
                        pixels[(h - y - 1) * w + w - x - 1] = tempPixel;
                    } else {
                        pixels[y * w + x] = tempPixel;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Returns null on this path, and the caller passes that straight to setImageBitmap.
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                // Stops the UDP thread and the sound before closing, as onBackPressed and
                // onDestroy also do.
                stopSmartlink();
                finish();
                break;
            }
            case R.id.next_btn:{
                if(isShowQRCode){
                    // Set before starting the binding screen so that a later report from the UDP
                    // thread is broadcast to that screen.
                    isPushedBindding = true;

                    Intent binding_intent = new Intent(m_context, AddDeviceBindingActivity.class);
                    binding_intent.putExtra("add_device_action", mActionMode);
                    binding_intent.putExtra("cameraid", getIntent().getStringExtra("cameraid"));
                    binding_intent.putExtra("camera_pwd", getIntent().getStringExtra("camera_pwd"));
                    // Both branches use request code 201, which onActivityResult relays upward.
                    startActivityForResult(binding_intent,201);
                }else{
                    Intent qrcode_intent = new Intent(this, AddDeviceQRCodeGuideActivity.class);
                    qrcode_intent.putExtra("add_device_action", mActionMode);
                    qrcode_intent.putExtra("cameraid", getIntent().getStringExtra("cameraid"));
                    qrcode_intent.putExtra("camera_pwd", getIntent().getStringExtra("camera_pwd"));
                    qrcode_intent.putExtra("showqrcode",true);
                    startActivityForResult(qrcode_intent,201);
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 201 is passed on as result 201 with the same data and this
        // screen finishes, so the tip screen and the QR screen both close once a later screen
        // returns.
        if (requestCode == 201) {
            setResult(201,data);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        stopSmartlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        stopSmartlink();
        super.onBackPressed();
    }

    /**
     * Synchronized because it runs on the UI thread and also from the UDP thread after a report.
     * Repeat calls do no harm: the thread field is null-checked and the sound stop is guarded by
     * mVoiceWaveConfig.
     */
    public synchronized void stopSmartlink() {
        Log.d(TAG,"will stopSmartlink");
        if (mSmartlinkConfigThread != null) {
            // Closing the socket wakes a thread blocked in receive(), whose exception handler then
            // sees a closed socket and leaves the loop.
            mSmartlinkConfigThread.closesocket();
            mSmartlinkConfigThread.interrupt();
            mSmartlinkConfigThread = null;
        }
        Log.d(TAG,"will stopSmartlink 22222");
        stopVoiceWaveConfig();
        Log.d(TAG,"will stopSmartlink 33333");
    }

    private SmartLinkBroadCastUdp mSmartlinkConfigThread=null;
        public class SmartLinkBroadCastUdp extends Thread
        {
            /**
             * Bound in the constructor; if binding fails, udpSocket stays null, so the first
             * receive() throws and run exits through the null check.
             */
            private int DEFAULT_PORT = 8601;
            private DatagramSocket udpSocket;
            private final int MAX_DATA_PACKET_LENGTH = 1024;
            private  byte  buffer[] = new byte[MAX_DATA_PACKET_LENGTH];
            /**
             * Volatile because closesocket clears it from another thread while run's loop reads
             * it.
             */
            public volatile boolean  mStarting = false;

            private final int SET_CONFIG_WIFI_CMD = 0x0111;
            private final int SET_CONFIG_WIFI_CMD_RESP = 0x0811;
            private final int GET_CONFIG_DEVICE_INFO_CMD = 0x0112;
            private final int GET_CONFIG_DEVICE_INFO_CMD_RESP = 0x0812;
            private final int START_CODE = 0x4844;

            public SmartLinkBroadCastUdp() {
                try {
                    udpSocket = new DatagramSocket(this.DEFAULT_PORT);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }

            public void closesocket() {
                Log.i(TAG, "will closesocket....");
                this.mStarting = false;

                if (this.udpSocket != null ) {
                    this.udpSocket.close();
                    this.udpSocket = null;
                }

            }

            @Override
            public void run() {
                String did = null;
                Log.i(TAG, "will receive buffer...1111");
                // One packet object and one buffer are reused for every receive.
                final DatagramPacket incomingPacket = new DatagramPacket(this.buffer, MAX_DATA_PACKET_LENGTH);

                Log.i(TAG, "will receive buffer...3333");
                this.mStarting = true;

                while (this.mStarting) {
                    try {
                        Log.i(TAG, "will receive buffer...");
                        this.udpSocket.receive(incomingPacket);
                        Log.i(TAG, "did receive buffer...");
                    } catch (Exception e) {
                        Log.i(TAG, "will receive buffer...cached:"+e.getMessage());
                        // Leaves the loop only when the socket is gone or closed; other receive
                        // errors just retry.
                        if (this.udpSocket == null || this.udpSocket.isClosed()) {
                            break;
                        }
                        continue;
                    }
                    if (incomingPacket.getLength() == 0) {
                        continue;
                    }

                    // Decodes only the received bytes, using the platform default charset.
                    String json = new String(buffer, 0, incomingPacket.getLength());
                    Log.e(TAG, "Recv json string:"+json);

                    // ignore packets sent from this device itself
                    String localAddr = incomingPacket.getAddress().getHostAddress();
                    if (isLocalIP(localAddr)) {
                        continue;
                    }

                    JSONObject object = null;
                    try {
                        object = new JSONObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (object == null){
                        continue;
                    }

                    // Only the form {"SmLinkReport":{"DID":..., "Status":"IpOk"}} gets through.
                    // Reports with an "IpSetting" key or any other status are skipped, and a
                    // missing DID or Status throws into the catch below, so the loop goes on.
                    if (object.has("SmLinkReport")) {
                        try {
                            object = object.getJSONObject("SmLinkReport");
                            if (object.has("IpSetting")) {
                                continue;
                            }

                            did = object.getString("DID");
                            final String devid = did;
                            String status = object.getString("Status");
                            if (!status.equals("IpOk")){
                                continue;
                            }

                            // The socket is closed here before stopSmartlink; the null check in
                            // closesocket then skips closing it again.
                            if (!this.udpSocket.isClosed()) {
                                this.udpSocket.close();
                                this.udpSocket = null;
                            }
                            mStarting = false;
                            stopSmartlink();

                            // If the user has already moved on to binding, the device id is
                            // broadcast under g_smartLinkFindDeviceBroadcast. Otherwise the camera
                            // is added with fixed credentials if BridgeService lacks it, and a
                            // result screen opens with succeed=true.
                            if (isPushedBindding) {
                                Intent intent1 = new Intent();
                                intent1.setAction(g_smartLinkFindDeviceBroadcast);
                                intent1.putExtra("cameraid", did);
                                m_context.sendBroadcast(intent1);
                            } else {
                                if (BridgeService.mSelf.getCamera(did) == null) {
                                    BridgeService.mSelf.addCamera(did, did, "admin", "admin");
                                }

                                // Starting an activity is posted to the UI thread because this
                                // code runs on the UDP thread.
                                AddDeviceQRCodeGuideActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(m_context, AddDeviceFailedActivity.class);
                                        intent.putExtra("succeed", true);
                                        intent.putExtra("devid", devid);
                                        startActivityForResult(intent, 201);
                                    }
                                });
                            }
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }
                Log.d(TAG, "did exit udp thread...");
                this.mStarting = false;
                // Closes the socket if the loop ended some other way, such as mStarting being
                // cleared.
                if (this.udpSocket != null && !this.udpSocket.isClosed()) {
                    this.udpSocket.close();
                    this.udpSocket = null;
                }
            }
            /**
             * Compares the text of every non-loopback address on every interface with the sender
             * address; a SocketException while listing interfaces yields false.
             */
            private boolean isLocalIP(String ip) {
                try {
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    while (en.hasMoreElements()) {
                        NetworkInterface nif = en.nextElement();
                        Enumeration<InetAddress> inet = nif.getInetAddresses();
                        while (inet.hasMoreElements()) {
                            InetAddress ip1 = inet.nextElement();
                            if (!ip1.isLoopbackAddress()) {
                                String host = ip1.getHostAddress().toString();
                                if (host.contentEquals(ip)){
                                    return true;
                                }
                            }
                        }
                    }
                } catch (SocketException e) {
                }

                return false;
            }
        }
    /**
     * Created only in init, so it stays null on the tip screen; stopVoiceWaveConfig never reaches
     * it there because mVoiceWaveConfig stays false.
     */
    VoicePlayer player;
    VoiceRecognizer recognizer;
    /**
     * True while the sound loop is active; onPlayEnd and the delayed replay both check it before
     * playing again.
     */
    private boolean mVoiceWaveConfig = false;

    // 声波配对
    private void startVoiceWaveConfig() {
        Log.d(TAG, "VoiceWaveConfig ssid:" + wifi_ssid);
        mVoiceWaveConfig = true;
        // Starts the first play; further plays are scheduled from onPlayEnd.
        player.play(DataEncoder.encodeSSIDWiFi(wifi_ssid, wifi_pwd), 1, 1000);
    }

    private void stopVoiceWaveConfig() {
        Log.d(TAG,"will stopVoiceWaveConfig");
        if(mVoiceWaveConfig){
            mVoiceWaveConfig = false;
            player.stop();

            // Pending delayed replays are not removed, but each one re-checks mVoiceWaveConfig,
            // which is now false, and so does nothing.
            handler.removeMessages(MSG_PLAY_AGAIN);
        }
        Log.d(TAG,"did stopVoiceWaveConfig");
    }

    /**
     * Counts scheduled replays and is never reset, so the limit applies once per activity
     * instance.
     */
    private  int index=0;
    private static final int MSG_PLAY_AGAIN = 3;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_AGAIN:{
                    // Handling MSG_PLAY_AGAIN clears the flag, which ends the replay loop and
                    // makes a later stopVoiceWaveConfig skip player.stop.
                    mVoiceWaveConfig = false;
                }
                break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * 自动将系统音量调至最大音量的70%。
     */
    public void autoSetAudioVolumn() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Sets the music stream to 70% of its maximum, rounded down; a maximum of 15 gives (int)
        // 10.5 = 10.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (0.7 * max), 0);
    }

    private void init() {
        // encoder & decoder 设置string与byte[]转换方式
        StringEncoder stringEncoder = new StringEncoder() {

            @Override
            public String bytes2String(byte[] data, int offset, int length) {
                try {
                    return new String(data, offset, length, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public byte[] string2Bytes(String str) {
                try {
                    return str.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        DataEncoder.setStringEncoder(stringEncoder);
        DataDecoder.setStringDecoder(stringEncoder);

        // 设置系统音量
        autoSetAudioVolumn();

        // player 初始化
        int[] freqs = new int[19];
        for (int i = 0; i < freqs.length; i++) {
            // Builds 19 values from 4000 to 4000 + 18 * 150 = 6700, in steps of 150.
            freqs[i] = 4000 + i * 150;
        }
        player = new VoicePlayer();
        player.setFreqs(freqs);

        player.setListener(new VoicePlayerListener() {

            @Override
            public void onPlayStart(VoicePlayer player) {
            }

            @Override
            public void onPlayEnd(VoicePlayer player) {
                // After each play ends, while the loop is active and index is below 20, index is
                // raised and a replay is scheduled 2.5 s later. That gives the first play plus 20
                // replays; when the 21st play ends, MSG_PLAY_AGAIN is sent after 5 s and clears
                // the flag.
                if (mVoiceWaveConfig) {//这里循环发送以保证设备能收到
                    if(index<20){
                        index++;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again because the loop may have been stopped during the
                                // 2.5 s delay.
                                if(mVoiceWaveConfig){
                                    player.play(DataEncoder.encodeSSIDWiFi(wifi_ssid, wifi_pwd), 1, 1000);
                                }
                            }
                        },2500);
                    }else{
                        handler.sendEmptyMessageDelayed(MSG_PLAY_AGAIN,5000);
                    }
                }
            }

        });
    }

}
