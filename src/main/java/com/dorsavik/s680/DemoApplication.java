/*
 * Application entry point that, on process start, installs the crash handler, sets up file
 * logging, starts the bridge service and the toast handler, and begins push registration unless
 * the privacy prompt still has to be shown. Its many callback methods receive camera events
 * (video, audio, playback, file transfer, search results, command replies, connection status) and
 * mostly pass them straight to BridgeService.mSelf, so that instance must exist before any of them
 * fire. Connection status codes are mapped to numeric states in LuDeviceStateCenter, with a
 * background data-plan check for cameras bound to a SIM. Notification clicks either open the
 * camera viewer at once or park the device id in g_pushEventDid until the main screen exists.
 * Static helpers compute a hex digest of the package's signing certificate.
 */
package com.dorsavik.s680;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.CrashHandler;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.oppo.OppoRegister;
import org.android.agoo.vivo.VivoRegister;
import org.android.agoo.xiaomi.MiPushRegistar;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoApplication extends Application {
    /**
     * Built from the runtime class, so the log tag is the fully qualified class name.
     */
    public final String TAG = getClass().getName();

    /**
     * Assigned at the start of onCreate; null before the application object is created.
     */
    public static DemoApplication mSelf;
    public static Context m_context;

    private static MainActivity sMainActivity;
    /**
     * Created once in onCreate on the main thread, so the handler binds to the main looper and its
     * toasts are shown from there.
     */
    private static DemoHandler sHandler;

    /**
     * Read in launchApp: when false, a notification click is ignored entirely, and the default app
     * launch is skipped too.
     */
    public static boolean g_enableNotification = true;
    /**
     * Holds the device id from a notification click that arrived before MainActivity finished
     * initialising.
     */
    public static String g_pushEventDid;                 // 推送事件关联的 did.

    @Override
    public void onCreate() {
        super.onCreate();

        // Static references are set first because the init steps below and later static callers
        // depend on them.
        mSelf = this;
        m_context = getApplicationContext();

        //常见异常捕捉
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(m_context);

        // The logging choice comes from stored settings, so it takes effect from the next process
        // start.
        LuUtil.isLogcatMode = LuDefaultSetting.isEnableLogcat(m_context);

        String logPath = LuUtil.getLogPath() + "/appLog.log";
        if (LuUtil.isLogcatMode) {
            try {
                Log.i(TAG, new Date(System.currentTimeMillis()) + " 打开本地Log: " + logPath);
                // The buffer is cleared before the second logcat process starts, so the file holds
                // only output from this run; that process keeps running and is not waited on.
                Runtime.getRuntime().exec("logcat -c");   // 清缓存
                Runtime.getRuntime().exec("logcat -f " + logPath); // 输出到文件
            } catch (IOException e) {
                Log.e(TAG, "Error: 打开本地 Log 失败。");
            }
        } else {
            // With logging off, any log file left from an earlier run is deleted.
            File f = new File(logPath);
            if (f.exists()) {
                f.delete();
            }
        }

        // Bridge service init
        BridgeService.getInstance().initBridgeService(m_context); // 初始化客户端
        // The guard keeps the static handler from being replaced.
        if (sHandler == null) {
            sHandler = new DemoHandler(m_context);
        }

        // Firebase Push Init
        LuUtil.mFCMPushToken = LuDefaultSetting.FCMToken(m_context);

        // Only pre-initialises the push library; full initialisation happens in initPushService,
        // which runs here only when no privacy prompt is pending, otherwise push stays off until
        // that method is called.
        UMConfigure.preInit(this, LuUtil.getUMengAPPKey(), "Umeng");

        if (!LuDefaultSetting.isNeedShowPrivacy(m_context)) {
            initPushService();
        }
    }

    /**
     * Returns true only when the running-process list has an entry with this pid whose name equals
     * the package name, that is, when this is the main process and not a secondary one such as
     * ":push".
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static DemoHandler getHandler() {
        return sHandler;
    }

    /**
     * Order: full library init, token registration with its callback, notification limit, vendor
     * channels, then the click handler that every tapped notification goes through.
     */
    public void initPushService() {
        UMConfigure.setLogEnabled(false);  // 关闭友盟日志

        // 初始化友盟消息推送
        UMConfigure.init(this, LuUtil.getUMengAPPKey(), "Umeng", UMConfigure.DEVICE_TYPE_PHONE, LuUtil.getUMengMessageSecret());
        PushAgent mPushAgent = PushAgent.getInstance(this);

        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String mUMengPushToken) {
                Log.i(TAG, "注册成功：deviceToken：-------->  " + mUMengPushToken);
                // The token is cached in LuUtil before the upload call, and BridgeService.mSelf
                // must already exist when this callback fires.
                LuUtil.mUMengPushToken = mUMengPushToken;
                BridgeService.mSelf.uploadUMengToken();
            }

            @Override
            public void onFailure(String s, String s1) {
                // A failed registration is only logged; nothing here retries it.
                Log.e(TAG, "注册失败：-------->  " + "s:" + s + ",s1:" + s1);
            }
        });

        //设置通知消息的显示数量
        mPushAgent.setDisplayNotificationNumber(10);

        //初始化小米通道
        MiPushRegistar.register(this, LuUtil.getXiaomiAppID(), LuUtil.getXiaomiKey());
        //初始化华为通道
        HuaWeiRegister.register(this);
        //初始化OPPO通道
        OppoRegister.register(this, LuUtil.getOPPOAppKey(), LuUtil.getOPPOAppSecret());
        //初始化VIVO通道
        VivoRegister.register(this);


        /**
         * 全局設定通知欄入口 for推送システム
         */
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                Log.i(TAG, "dealWithCustomAction " + uMessage.custom);
            }

            @Override
            public void launchApp(Context context, UMessage uMessage) {
                Log.i(TAG, "launchApp " + uMessage.extra);
                // 处理事件通知点击事件
                Map<String, String> msgExtra = uMessage.extra;
                // The payload is nested: the extras map key "extra" holds a JSON string whose
                // "deviceReport" field is itself a JSON string carrying "did", e.g.
                // {"deviceReport":"{\"did\":\"ABC\"}"} yields did ABC.
                if (!g_enableNotification) {
                    return;
                }
                if (msgExtra == null) {
                    return;
                }
                String msgJsonString = msgExtra.get("extra"); // push msg content
                if (msgJsonString == null) {
                    return;
                }
                try {
                    JSONObject jsonobj = new JSONObject(msgJsonString);
                    Log.d(TAG, "----jsonobj ----" + jsonobj);
                    String deviceReportJsonString = jsonobj.getString("deviceReport");
                    JSONObject deviceReportJsonObject = new JSONObject(deviceReportJsonString);
                    String did = deviceReportJsonObject.getString("did");
                    Log.d(TAG, "will open video by application launchApp " + did);

                    // With the main screen ready, the viewer opens through
                    // DeviceFragmentPage.mSelf; if that page is null the click does nothing.
                    if (MainActivity.g_didInitMainActivity) {
                        // 应用启动成功
                        // 启动视频播放界面
                        DeviceFragmentPage tempAC = DeviceFragmentPage.mSelf;
                        if (tempAC != null) {
                            Log.d(TAG, "will open video by AppApplication " + did);
                            tempAC.startCameraViewerActivity(BridgeService.mSelf.getCamera(did), 0, true);

                        }
                    } else {
                        // 尚未初始化主界面
                        Log.d(TAG, "did not init main activity, wait moment");
                        // The id is stored before the default launch, so the screen that starts
                        // can read it and open that camera.
                        g_pushEventDid = did;
                        super.launchApp(context, uMessage);
                        return;
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing "deviceReport" or "did" key lands here: the
                    // error is printed and nothing is opened.
                    e.printStackTrace();
                }
            }
        };

        //传入UmengNotificationClickHandler
        mPushAgent.setNotificationClickHandler(notificationClickHandler);

    }

    /**
     * Kills the process by its own pid; System.exit follows as a second way to end it.
     */
    public void exit() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Shows msg.obj as a long toast; obj must be a String (anything else fails the cast) and null
     * or empty text shows nothing.
     */
    public static class DemoHandler extends Handler {
        private Context context;

        public DemoHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            String showMsg = (String) msg.obj;
            if (!TextUtils.isEmpty(showMsg)) {
                Toast.makeText(context, showMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void OnIPCNetSnapshot(String udid, int ret, byte[] data, int len, long pts) {
        BridgeService.mSelf.CallBack_Snapshot(udid, ret, data, len, pts);
    }

    public void OnIPCNetPlaybackAvData(String udid, byte[] pAVBuf, int usType, int uiSize, int pram3, int uiWidth, int uiHeight, int uiUTCSec) {
        // Types 20 to 30 inclusive count as audio: 25 goes to the audio callback, 19 or 31 to the
        // video one.
        if (usType >= 20 && usType <= 30) {
            BridgeService.mSelf.CallBack_PlaybackAudioData(udid, pAVBuf, uiSize, usType, uiUTCSec);
        } else {
            BridgeService.mSelf.CallBack_PlaybackVideoData(udid, pAVBuf, usType, uiSize, pram3, uiWidth, uiHeight, uiUTCSec);
        }
    }

    public void CallBack_PalybackH264Data(String udid, byte[] pAVBuf, int usType, int uiSize, int frameCount, short frametype, int addontime, int index) {
        BridgeService.mSelf.CallBack_PalybackH264Data(udid, pAVBuf, usType, uiSize, frameCount, frametype, addontime, index);
    }

    public void OnIPCNetVideoData(String udid, int channel, int commandId, byte[] buffer, int buffer_len, int empty, int lengthsize, int videoTag, int width, int height) {
        // 转发视频帧数据
        BridgeService.mSelf.CallBack_H264Data(udid, buffer, buffer_len, empty, width, (short) height, lengthsize, videoTag);
    }

    public void CallBack_DownloadFileData(String udid, byte[] pAVBuf, int buf_size) {
        BridgeService.mSelf.CallBack_DownloadFileData(udid, pAVBuf, buf_size);
    }

    public void OnIPCNetTransferFileProgressCallback(int percentage, String udid, String sFileName, int type, int error_code, int framNumber) {
        // Note the reordering: udid comes first and percentage second in the forwarded call.
        BridgeService.mSelf.TransferFileProgressCallback(udid, percentage, type, sFileName, error_code, framNumber);
    }

    public void OnIPCNetSearchResult(String str_device) {
        // Defaults apply when a key is missing: fields read before the failure keep their values,
        // e.g. with no "IP", mac, devname and uid are set, ip stays "" and connectState is 0, and
        // the result is still forwarded.
        String mac = "";
        String devname = "";
        String uid = "";
        String ip = "";
        int connectState = 0;
        try {
            JSONObject jsonObject = new JSONObject(str_device);
            mac = jsonObject.getString("MAC");
            devname = jsonObject.getString("devName");
            uid = jsonObject.getString("UID");
            ip = jsonObject.getString("IP");
            connectState = jsonObject.getInt("devType");
        } catch (JSONException e) {
            e.printStackTrace();
            connectState = 0;
        }
        // The first and sixth arguments are always 0.
        BridgeService.mSelf.SearchResult(0, mac, devname, uid, ip, 0, connectState);
    }

    public void VideoData(String did, byte[] videobuf, int h264Data, int len, int width, int height, int timestamp, short nType, int nFrmCount, int nIsChange, int reserve) {
        BridgeService.mSelf.VideoData(did, videobuf, h264Data, len, width, height, timestamp, nType, nFrmCount, nIsChange, reserve);
    }

    public void AudioData(byte[] pcm, int len) {
        BridgeService.mSelf.AudioData(pcm, len);
    }

    /**
     * Only the buffer, its length and pram2 are forwarded; the other values are ignored.
     */
    public void OnIPCNetAudioData(String did, int pram3, byte[] new_buf, int pram2, int len, int reserve, int timstamp) {
        BridgeService.mSelf.AudioData2(new_buf, len, pram2);
    }

    public void OnIPCNetCmdResult(String udid, int msg_type, byte[] json) {
        String ret = "";
        try {
            // The command reply arrives as UTF-8 JSON bytes; if decoding fails the reply is
            // dropped.
            ret = new String(json, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        BridgeService.mSelf.JavaCallBackProcessCommand(udid, msg_type, ret);
    }

    public void OnIPCNetStatus(String udid, int result) {
        // 设备 ID 状态，0：成功
        Log.d(TAG, "OnIPCNetStatus uid:" + udid + " status:" + result);
        // Status codes map to states: 0 gives 2, -4 gives 5, -26 gives 9, any other code gives 6,
        // possibly after a data-plan check.
        if (result == 0) {
            LuDeviceStateCenter.getInstance().updateState(2, udid);
        } else if (result == -4) {
            LuDeviceStateCenter.getInstance().updateState(5, udid);
        } else if (result == -26) {
            LuDeviceStateCenter.getInstance().updateState(9, udid);
        } else {
            CameraParamsBean tempCameraBean = BridgeService.mSelf.getCamera(udid);
            // flowState：-1 未检测，0 检测中，1 已完成
            if (tempCameraBean != null &&
                    tempCameraBean.flowState == -1) {
                final String iccid = tempCameraBean.getBindedICCID();
                if (iccid != null && !BridgeService.mSelf.isTestTime()) {
                    // 检测流量信息
                    if (tempCameraBean.supportFLowInfo()) {
                        // flowState is set to 0 before the thread starts, so a repeated status
                        // callback during the check does not start a second one.
                        tempCameraBean.flowState = 0;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The network query runs off the calling thread; flowState becomes
                                // 1 even when the lookup returns null, so a failed check is not
                                // retried.
                                Map<String, String> flowinfo = BridgeService.mSelf.flowinfoForICCID(iccid);
                                tempCameraBean.flowState = 1;
                                if (flowinfo != null) {
                                    String isDateExpired = flowinfo.get("isDateExpired");
                                    String isNotEnough = flowinfo.get("isNotEnough");
                                    // An exhausted plan takes priority over an expired one;
                                    // flowResult is cleared only when neither flag is "1".
                                    if (isNotEnough.equals("1")) {
                                        tempCameraBean.flowResult = "流量已用完";
                                    } else if (isDateExpired.equals("1")) {
                                        tempCameraBean.flowResult = "流量已到期";
                                    } else {
                                        tempCameraBean.flowResult = null;
                                    }
                                }
                                LuDeviceStateCenter.getInstance().updateState(6, udid);
                            }
                        }).start();
                        // Returning skips the update below, so state 6 is posted only once the
                        // thread has finished.
                        return;
                    } else {
                        // A camera without flow-info support is marked checked and falls through
                        // to the immediate update.
                        tempCameraBean.flowState = 1;
                    }
                }
            }
            LuDeviceStateCenter.getInstance().updateState(6, udid);
        }
    }

    public void IPCNetPlayerMediaData(int channel, int w, int h, int fram, byte[] data, int width, int height, int nlen) {

        BridgeService.mSelf.IPCNetPlayerMediaData(channel, w, h, fram, data, width, height, nlen);
    }

    //----------------------- 如下的是只给设备作为服务器时使用的，默认不需要使用 --------
    // ***************************************************************

    /**
     * 服务器音频数据通知。
     *
     * @param udid     用户 ID
     * @param buf      数据
     * @param len      长度
     * @param sec      时间戳秒
     * @param millisec 时间戳毫秒
     */
    void OnIPCNetDevServAudioData(String udid, byte[] buf, int type, int len, int sec, int millisec) {
        // Only logs the frame details; the buffer and type are not used.
        Log.d(TAG, "user:" + udid + " len:" + len + " sec:" + sec + " millisec:" + millisec);
    }

    /**
     * 服务器视频数据通知
     *
     * @param udid     用户 ID
     * @param buf      数据
     * @param len      长度
     * @param sec      时间戳秒
     * @param millisec 时间戳毫秒
     */
    void OnIPCNetDevServVideoData(String udid, byte[] buf, int type, int len, int sec, int millisec) {
        // Like the audio variant, this only logs and leaves the buffer unread.
        Log.d(TAG, "user:" + udid + " len:" + len + " sec:" + sec + " millisec:" + millisec);
    }

    /**
     * 服务器通知客户端命令。
     *
     * @param udid     用户 ID
     * @param msg_type 消息类型
     * @param pMsg     消息数据，Json 格式
     */
    void OnIPCNetDevServCmdResult(String udid, int msg_type, byte[] pMsg) {
        String json = "";
        try {
            json = new String(pMsg, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // The decoded JSON is only logged, not dispatched.
        Log.d(TAG, "user:" + udid + " msg_type:" + msg_type + " json:" + json);
    }

    /**
     * 服务器连接状态通知。
     *
     * @param udid   用户 ID
     * @param result 状态码
     */
    void OnIPCNetDevServStatus(String udid, int result) {
        // The status is only logged; no device state changes.
        Log.d(TAG, "user:" + udid + " status:" + result);
    }
    //***************************************************************
    //***************** 上面的是只给设备作为服务器时使用的 **********

    public static String getSingInfo(Context context, String packageName, String type) {
        // Returns the MD5 fingerprint of the first signature when type is "MD5"; any other type,
        // or an empty array, gives null.
        Signature[] signs = getSignatures(context, packageName);
        for (Signature sig : signs) {
            if ("MD5".equals(type)) {
                return getSignatureString(sig, "MD5");
            }
        }
        return null;
    }


    public static Signature[] getSignatures(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // GET_SIGNATURES makes the signatures field of the returned PackageInfo populated; an
            // unknown package returns null.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return packageInfo.signatures;
    }

    public static String getSignatureString(Signature sig, String type) {
        byte[] hexBytes = sig.toByteArray();
        // Returned as is when the algorithm named by type is unavailable.
        String fingerprint = "error!";
        try {
            MessageDigest digest = MessageDigest.getInstance(type);
            if (digest != null) {
                byte[] digestBytes = digest.digest(hexBytes);
                StringBuilder sb = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    // OR-ing with 0x100 forces three hex digits so leading zeros survive: 0x0A
                    // becomes 0x10A, "10a", and the substring keeps "0a".
                    sb.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1, 3));
                }
                fingerprint = sb.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return fingerprint;
    }

}
