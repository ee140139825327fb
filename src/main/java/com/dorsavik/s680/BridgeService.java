package com.dorsavik.s680;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import fenzhi.nativecaller.NativeCaller;
import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.bean.JSONStructProtocal;
import object.p2pipcam.bean.SearchResultHandler;
import object.p2pipcam.utils.CamViewCustomVideoRecord;
import object.p2pipcam.utils.Cmds;
import object.p2pipcam.utils.DatabaseUtil;
import object.p2pipcam.utils.HttpUtils;
import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.LuUtil;
import object.p2pipcam.utils.ServiceStub;
import object.p2pipcam.utils.SnapshotCallback;
import object.p2pipcam.utils.TransferFileProgressCallbackInterface;
import object.p2pipcam.utils.VideoAudioDataCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hub between the screens and the camera library (a plain singleton, not an Android service).
 * It keeps the camera list and connects each camera, hands each camera reply to the screen whose
 * stub asked for it, passes the library's streams and reports on to whatever the screens
 * registered, and holds the objects screens hand to each other.
 */
public class BridgeService {
    private static final String TAG = "BridgeService";

    /** Asks a camera for its system information; the reply (1021) fills mIPCNetSysInfo. */
    private static final int IPCNET_GET_SYS_INFO = 1020;

    public static BridgeService mSelf;

    private Context mContext;

    public static BridgeService getInstance() {
        if (mSelf == null) {
            mSelf = new BridgeService();
        }
        return mSelf;
    }

    /**
     * Starts the camera library with the application as the receiver of its callbacks, starts
     * the device state centre, then loads the camera list and connects each camera.
     */
    public void initBridgeService(Context context) {
        mContext = context;
        synchronized (mServiceStubs) {
            mServiceStubs.clear();
            mServiceStubs.add(mCameraInfoStub);
        }
        // the screens of an earlier start of the app wait for nothing any more
        mMediaStreamReciver = mPlayBackVideo = null;
        mSnapshotCallback = null;
        mSearchResultHandler = null;
        mRemoteVideoListActivity = null;
        mDeviceFragmentPage = null;
        mMainActivity = null;
        synchronized (mTransferCallbacks) {
            mTransferCallbacks.clear();
        }
        NativeCaller.IPCNetInit(context);
        LuDeviceStateCenter.getInstance().initDeviceStateCenter(context);
        context.registerReceiver(mStatusReceiver, new IntentFilter("camera_status_change"));
        refreshAllCamera();
    }

    // =============================== camera list ===============================
    // mCameraList is the list the app shows. Where it is kept depends on the login state
    // (LuDefaultSetting): 1, an account on the cloud server, keeps the account's list there; 2,
    // local login, keeps it in the local database. The four store* methods below are the only
    // places that reach where the list is kept: the cloud side plugs in there.

    private final ArrayList<CameraParamsBean> mCameraList = new ArrayList<CameraParamsBean>();

    /** A copy: screens iterate it while other threads change the list. */
    public ArrayList<CameraParamsBean> getCameraList() {
        synchronized (mCameraList) {
            return new ArrayList<CameraParamsBean>(mCameraList);
        }
    }

    /** The cameras kept in the local database, whatever the login state (new beans). */
    public ArrayList<CameraParamsBean> getLocalCameraList() {
        ArrayList<CameraParamsBean> list = new ArrayList<CameraParamsBean>();
        DatabaseUtil db = new DatabaseUtil(mContext);
        db.open();
        Cursor c = db.queryAllCamera();
        while (c.moveToNext()) {
            list.add(new CameraParamsBean(c.getString(c.getColumnIndex(DatabaseUtil.KEY_DID)),
                    c.getString(c.getColumnIndex(DatabaseUtil.KEY_NAME)),
                    c.getString(c.getColumnIndex(DatabaseUtil.KEY_USER)),
                    c.getString(c.getColumnIndex(DatabaseUtil.KEY_PWD))));
        }
        c.close();
        db.close();
        return list;
    }

    public CameraParamsBean getCamera(String did) {
        synchronized (mCameraList) {
            for (CameraParamsBean cpb : mCameraList) {
                if (cpb.did.equals(did)) {
                    return cpb;
                }
            }
        }
        return null;
    }

    public static CameraParamsBean getCameraBean(String did) {
        return mSelf.getCamera(did);
    }

    /** Adds the camera to the list and connects it. 200 when added. */
    public int addCamera(String name, String did, String user, String pwd) {
        int ret = storeAddCamera(name, did, user, pwd);
        if (ret != 200) {
            return ret;
        }
        CameraParamsBean cpb;
        synchronized (mCameraList) {
            cpb = getCamera(did);
            if (cpb == null) {
                cpb = new CameraParamsBean(did, name, user, pwd);
                mCameraList.add(cpb);
            } else {
                cpb.name = name;
                cpb.user = user;
                cpb.pwd = pwd;
            }
        }
        ConnectTo(cpb);
        return ret;
    }

    /**
     * Changes the camera listed under oldDid. When its did, user or password changes it is
     * connected again with the new ones. 200 when changed.
     */
    public int updataCamera(String oldDid, String name, String did, String user, String pwd) {
        int ret = storeUpdateCamera(oldDid, name, did, user, pwd);
        if (ret != 200) {
            return ret;
        }
        CameraParamsBean cpb = getCamera(oldDid);
        if (cpb == null) {
            return ret;
        }
        boolean reconnect = !did.equals(cpb.did) || !TextUtils.equals(user, cpb.user) || !TextUtils.equals(pwd, cpb.pwd);
        cpb.name = name;
        if (reconnect) {
            NativeCaller.IPCNetDisconnect(cpb.did);
            LuDeviceStateCenter.getInstance().resetState(cpb.did);
            cpb.did = did;
            cpb.user = user;
            cpb.pwd = pwd;
            cpb.isLogining = false;
            ConnectTo(cpb);
        }
        return ret;
    }

    /** Removes the camera from the list and disconnects it. 200 when removed. */
    public int deleteCamera(String did) {
        int ret = storeDeleteCamera(did);
        if (ret != 200) {
            return ret;
        }
        synchronized (mCameraList) {
            CameraParamsBean cpb = getCamera(did);
            if (cpb != null) {
                mCameraList.remove(cpb);
            }
        }
        NativeCaller.IPCNetDisconnect(did);
        LuDeviceStateCenter.getInstance().resetState(did);
        return ret;
    }

    /**
     * Loads the list again from where it is kept, disconnects the cameras no longer on it and
     * connects again those not online. Beans of cameras still listed are kept, with what the app learnt
     * about them.
     */
    public void refreshAllCamera() {
        ArrayList<CameraParamsBean> loaded = storeLoadCameraList();
        ArrayList<CameraParamsBean> gone;
        ArrayList<CameraParamsBean> list = new ArrayList<CameraParamsBean>();
        synchronized (mCameraList) {
            gone = new ArrayList<CameraParamsBean>(mCameraList);
            for (CameraParamsBean fresh : loaded) {
                CameraParamsBean cpb = getCamera(fresh.did);
                if (cpb == null) {
                    cpb = fresh;
                } else {
                    gone.remove(cpb);
                    cpb.name = fresh.name;
                    if (!TextUtils.equals(cpb.user, fresh.user) || !TextUtils.equals(cpb.pwd, fresh.pwd)) {
                        cpb.user = fresh.user;
                        cpb.pwd = fresh.pwd;
                        cpb.isLogining = false;
                        LuDeviceStateCenter.getInstance().resetState(cpb.did);
                    }
                }
                list.add(cpb);
            }
            mCameraList.clear();
            mCameraList.addAll(list);
        }
        for (CameraParamsBean cpb : gone) {
            NativeCaller.IPCNetDisconnect(cpb.did);
            LuDeviceStateCenter.getInstance().resetState(cpb.did);
        }
        for (CameraParamsBean cpb : list) {
            if (cpb.getStatus() != 2) {
                cpb.isLogining = false;
                ConnectTo(cpb);
            }
        }
    }

    /**
     * Connects the camera with its did, user and password. Does nothing while an earlier connect
     * waits for its status report (clear isLogining to connect again). The outcome comes from the
     * library as OnIPCNetStatus, through DemoApplication to LuDeviceStateCenter.
     */
    public void ConnectTo(CameraParamsBean cpb) {
        if (cpb == null || cpb.isLogining) {
            return;
        }
        cpb.isLogining = true;
        if (NativeCaller.IPCNetConnect(cpb.did, cpb.user, cpb.pwd) < 0) {
            cpb.isLogining = false;
        }
    }

    public void ConnectTo(String did) {
        ConnectTo(getCamera(did));
    }

    /** The list as kept: the account's on the cloud server while logged in, the local database at login state 2, none before a login. */
    private ArrayList<CameraParamsBean> storeLoadCameraList() {
        if (getUserStatus()) {
            ArrayList<CameraParamsBean> list = serverCameraList();
            // without an answer the list stays as it is
            return list != null ? list : getCameraList();
        }
        if (LuDefaultSetting.getLoginState(mContext) == 2) {
            return getLocalCameraList();
        }
        return new ArrayList<CameraParamsBean>();
    }

    private int storeAddCamera(String name, String did, String user, String pwd) {
        if (getUserStatus()) {
            return accountCode(accountRequest("/device/add", "did", did, "name", name, "user", user, "pwd", pwd));
        }
        DatabaseUtil db = new DatabaseUtil(mContext);
        db.open();
        boolean ok = db.addCamera(did, name, user, pwd);
        db.close();
        return ok ? 200 : -1;
    }

    private int storeUpdateCamera(String oldDid, String name, String did, String user, String pwd) {
        if (getUserStatus()) {
            return accountCode(accountRequest("/device/update", "oldDid", oldDid, "did", did, "name", name, "user", user, "pwd", pwd));
        }
        DatabaseUtil db = new DatabaseUtil(mContext);
        db.open();
        boolean ok = db.updateCamera(oldDid, did, name, user, pwd);
        db.close();
        return ok ? 200 : -1;
    }

    private int storeDeleteCamera(String did) {
        if (getUserStatus()) {
            return accountCode(accountRequest("/device/delete", "did", did));
        }
        DatabaseUtil db = new DatabaseUtil(mContext);
        db.open();
        db.deleteCamera(did);
        db.close();
        return 200;
    }

    /**
     * A camera that comes online is asked for what the screens read from its bean: its system
     * information, its motion alarm and recorder configurations, and (once the main screen is up)
     * a snapshot for the device list.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String did = intent.getStringExtra("devid");
            CameraParamsBean cpb = getCamera(did);
            if (cpb == null) {
                return;
            }
            int state = LuDeviceStateCenter.getInstance().stateForDevID(did);
            if (state != 0) {
                cpb.isLogining = false;
            }
            if (state == 2 && intent.getBooleanExtra("changed", false)) {
                mCameraInfoStub.sendMessage(did, IPCNET_GET_SYS_INFO, "null");
                Cmds.IPCNetGetAlarm(mCameraInfoStub, did);
                Cmds.getAvRecorderConf(mCameraInfoStub, false, did,
                        new JSONStructProtocal().new IPCNetRecordGetCfg_st().toJSONString());
                MainActivity main = mMainActivity;
                if (main != null) {
                    main.getSnapshot(did);
                }
            }
        }
    };

    /** Sends this service's own requests; keepCameraInfo has read their replies already. */
    private final ServiceStub mCameraInfoStub = new ServiceStub() {
        @Override
        public void onMessageRecieve(String did, int msgType, String json) {
        }
    };

    /** Keeps in the camera's bean what a reply tells about the camera, whoever asked. */
    private void keepCameraInfo(String did, int what, String json) {
        CameraParamsBean cpb = getCamera(did);
        if (cpb == null || (what != IPCNET_GET_SYS_INFO + 1 && what != 1069 && what != 1073)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            if (what == IPCNET_GET_SYS_INFO + 1) {
                CameraParamsBean.IPCNetSysInfo_st info = new CameraParamsBean.IPCNetSysInfo_st();
                if (info.parseJSON(obj)) {
                    cpb.mIPCNetSysInfo = info;
                }
            } else if (what == 1069) {
                if (new JSONStructProtocal().new IPCNetMdAlarmCfg_st().parseJSON(obj)) {
                    cpb.mMotionAlarmJson = obj;
                }
            } else if (new JSONStructProtocal().new IPCNetRecordCfg2_st().parseJSON(obj)) {
                cpb.mRecordInfoJson = obj;
            }
        } catch (JSONException e) {
            Log.w(TAG, "reply " + what + " of " + did + " is not a JSON object");
        }
    }

    // =============================== account (cloud server) ===============================
    // The account API of the cloud server: JSON requests and {code, message, data} replies (code
    // 200 = done), the session token of a logged-in user in the "super-token" header.

    private static final String ACCOUNT_SERVER = "http://api.camera-cloud.example";

    /** Why the last account request failed, for the screens to show. */
    public String errorStr = "";
    private volatile String mToken;
    private volatile String mUsername;
    private volatile boolean mTestTime;
    private volatile String mDeviceListUrl = ACCOUNT_SERVER + "/device/list";

    /** Logs the account in: 200, 400 for a wrong account or password, -1 without an answer. */
    public int loginServer(String account, String password) {
        JSONObject reply = accountRequest("/passport/login", "account", account, "password", password);
        int code = accountCode(reply);
        if (code == 200) {
            JSONObject data = reply.optJSONObject("data");
            mToken = data.optString("token");
            mUsername = account;
            mTestTime = data.optBoolean("testTime");
            uploadUMengToken();
            uploadFCMToken();
        }
        return code;
    }

    /**
     * Has the server send a verification code to the account (an email address or a phone
     * number): for registering a new account, or for resetting the password of an existing one.
     */
    public int getVerifyCodeByAccount(String account, boolean isRegister) {
        String path = isRegister ? "/passport/registerCode"
                : account.contains("@") ? "/passport/emailResetCode" : "/passport/resetCode";
        return accountCode(accountRequest(path, "account", account));
    }

    public int registAccount(String account, String password, String code) {
        return accountCode(accountRequest("/passport/register", "account", account, "password", password, "code", code));
    }

    public int resetPassword(String account, String password, String code) {
        return accountCode(accountRequest("/passport/resetPassword", "account", account, "password", password, "code", code));
    }

    /** 200, or 400 when the old password is wrong. */
    public int modifyUserPwd(String oldPassword, String newPassword) {
        return accountCode(accountRequest("/passport/modifyPassword", "oldPassword", oldPassword, "newPassword", newPassword));
    }

    /** Deletes the logged-in account: 200, or 400 when the password is wrong. */
    public int deleteAccount(String password) {
        return accountCode(accountRequest("/passport/deleteAccount", "password", password));
    }

    /**
     * Ends the session (and the local login): the app starts at the login screen next time, and
     * the account's cameras are dropped.
     */
    public void logout() {
        final String token = mToken;
        mToken = null;
        mUsername = null;
        mTestTime = false;
        LuDefaultSetting.setLoginState(mContext, 0);
        if (token != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpUtils.submitPostData(ACCOUNT_SERVER + "/passport/logout", token, "{}", "utf-8");
                }
            }).start();
        }
        refreshAllCamera();
    }

    public String getUsername() {
        return mUsername;
    }

    /** True while an account is logged in. */
    public boolean getUserStatus() {
        return mToken != null;
    }

    /** What the alarm report lists authenticate with (Base64 encoded): the session token. */
    public String getUserAuthStr() {
        String token = mToken;
        return token == null ? "" : token;
    }

    /** True while the server says the app is in its test time, which hides unfinished features. */
    public boolean isTestTime() {
        return mTestTime;
    }

    /**
     * Loads the account's camera list from url in the background, connects the cameras and shows
     * the list on the device page.
     */
    public void pushServerGet(String url) {
        mDeviceListUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                refreshAllCamera();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceFragmentPage page = mDeviceFragmentPage;
                        if (page != null) {
                            page.getCameraList();
                        }
                    }
                });
            }
        }).start();
    }

    /** The account's cameras on the server, with their 4G cards; null without an answer. */
    private ArrayList<CameraParamsBean> serverCameraList() {
        JSONObject reply = accountRequest(mDeviceListUrl);
        if (accountCode(reply) != 200) {
            return null;
        }
        ArrayList<CameraParamsBean> list = new ArrayList<CameraParamsBean>();
        JSONArray data = reply.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject c = data.optJSONObject(i);
            CameraParamsBean cpb = new CameraParamsBean(c.optString("did"), c.optString("name"),
                    c.optString("user"), c.optString("pwd"));
            cpb.mBindedICCID = c.optString("bindedIccid", null);
            cpb.mCustomICCID = c.optString("customIccid", null);
            cpb.mChargeBaseurl = c.optString("chargeBaseurl", null);
            cpb.mSupportFlowInfo = c.optBoolean("supportFlowInfo");
            list.add(cpb);
        }
        return list;
    }

    /** Sends the Umeng push token to the account once both exist, so alarms reach this phone. */
    public void uploadUMengToken() {
        uploadPushToken("umeng", LuUtil.mUMengPushToken);
    }

    public void uploadFCMToken() {
        uploadPushToken("fcm", LuUtil.mFCMPushToken);
    }

    private void uploadPushToken(final String type, final String token) {
        if (mToken == null || token == null || token.length() == 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                accountCode(accountRequest("/push/token", "type", type, "token", token));
            }
        }).start();
    }

    /** Whether the account gets alarm pushes. */
    public boolean checkPushState() {
        JSONObject reply = accountRequest(ACCOUNT_SERVER + "/push/state");
        return accountCode(reply) == 200 && reply.optJSONObject("data").optBoolean("enable");
    }

    public int setPushState(boolean enable) {
        return accountCode(accountRequest("/push/state", "enable", enable));
    }

    /**
     * The data use of a 4G card: "isNotEnough" and "isDateExpired" ("1" = yes), with "used",
     * "total" (MB) and "expireDate"; null without an answer.
     */
    public Map<String, String> flowinfoForICCID(String iccid) {
        JSONObject reply;
        try {
            reply = accountRequest(ACCOUNT_SERVER + "/device/flowInfo?iccid=" + URLEncoder.encode(iccid, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        if (accountCode(reply) != 200) {
            return null;
        }
        Map<String, String> info = new HashMap<String, String>();
        JSONObject data = reply.optJSONObject("data");
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            info.put(key, data.optString(key));
        }
        return info;
    }

    /**
     * A GET of url, or a POST of the name/value pairs to the path on the account server, with the
     * session token; the reply, or null when no JSON reply came.
     */
    private JSONObject accountRequest(String urlOrPath, Object... pairs) {
        String reply;
        if (pairs.length == 0) {
            reply = HttpUtils.getData(urlOrPath, mToken, null, "utf-8");
        } else {
            JSONObject json = new JSONObject();
            try {
                for (int i = 0; i < pairs.length; i += 2) {
                    json.put((String) pairs[i], pairs[i + 1]);
                }
            } catch (JSONException e) {
                return null;
            }
            reply = HttpUtils.submitPostData(ACCOUNT_SERVER + urlOrPath, mToken, json.toString(), "utf-8");
        }
        try {
            return new JSONObject(reply);
        } catch (JSONException e) {
            Log.e(TAG, urlOrPath + ": " + reply);
            return null;
        }
    }

    /** The code of the reply, -1 without one; on a failure errorStr tells why. */
    private int accountCode(JSONObject reply) {
        int code = reply == null ? -1 : reply.optInt("code", -1);
        if (code != 200) {
            String message = reply == null ? "" : reply.optString("message");
            if (message.equals("account.has.not.been.registered")) {
                message = mContext.getString(R.string.login_account_not_register);
            } else if (message.equals("account.has.been.registered")) {
                message = mContext.getString(R.string.err_email_has_been_registered);
            } else if (message.length() == 0) {
                message = mContext.getString(R.string.unknow_error);
            }
            errorStr = message;
        }
        return code;
    }

    // =============================== stubs and replies ===============================

    /** The registered stubs, the latest on top; this service's own at the bottom. */
    private final ArrayList<ServiceStub> mServiceStubs = new ArrayList<ServiceStub>();

    /** Puts the screen's stub on top; the stubs below keep getting the replies to their requests. */
    public void setServiceStub(ServiceStub stub) {
        synchronized (mServiceStubs) {
            mServiceStubs.remove(stub);
            mServiceStubs.add(stub);
        }
    }

    /** Takes the stub off, wherever it is: it gets no more replies. */
    public void removeServiceStub(ServiceStub stub) {
        synchronized (mServiceStubs) {
            mServiceStubs.remove(stub);
        }
    }

    public void unbindSetNull(ServiceStub stub) {
        removeServiceStub(stub);
    }

    /**
     * Drops what the screen named tag handed over: the playback screens ("PlayBackActivity")
     * their stream receivers, the main screen ("MainActivity") itself and its device page.
     */
    public void unbindSetNull(String tag) {
        if ("PlayBackActivity".equals(tag)) {
            mPlayBackVideo = null;
            mMediaStreamReciver = null;
        } else if ("MainActivity".equals(tag)) {
            mMainActivity = null;
            mDeviceFragmentPage = null;
        }
    }

    /**
     * A reply or report what of camera did. It goes to the topmost registered stub that sent the
     * command it answers; one that no registered stub asked for goes to all of them, the top one
     * first (each screen picks its codes).
     */
    public void JavaCallBackProcessCommand(String did, int what, String json) {
        keepCameraInfo(did, what, json);
        ArrayList<ServiceStub> targets = new ArrayList<ServiceStub>();
        synchronized (mServiceStubs) {
            for (int i = mServiceStubs.size() - 1; i >= 0; i--) {
                targets.add(mServiceStubs.get(i));
            }
        }
        for (ServiceStub stub : targets) {
            if (stub.isAwaiting(did, what)) {
                stub.onMessageRecieve(did, what, json);
                return;
            }
        }
        for (ServiceStub stub : targets) {
            stub.onMessageRecieve(did, what, json);
        }
    }

    // =============================== streams and reports ===============================

    private volatile VideoAudioDataCallback mMediaStreamReciver;
    private volatile VideoAudioDataCallback mPlayBackVideo;
    private volatile SnapshotCallback mSnapshotCallback;
    private volatile SearchResultHandler mSearchResultHandler;
    private volatile RemoteVideoListActivity mRemoteVideoListActivity;
    private volatile DeviceFragmentPage mDeviceFragmentPage;
    private volatile MainActivity mMainActivity;
    /** Every screen waiting for file transfers, the latest last. */
    private final ArrayList<TransferFileProgressCallbackInterface> mTransferCallbacks =
            new ArrayList<TransferFileProgressCallbackInterface>();

    /** Live stream receiver: encoded frames, decoded frames and audio. */
    public void setMediaStreamReciver(VideoAudioDataCallback receiver) {
        mMediaStreamReciver = receiver;
    }

    /** Playback stream receiver. */
    public void setPlayBackVideo(VideoAudioDataCallback receiver) {
        mPlayBackVideo = receiver;
    }

    /** null stops. */
    public void setSnapshotCallback(SnapshotCallback callback) {
        mSnapshotCallback = callback;
    }

    /**
     * Adds a screen waiting for transfers; null removes the one added last (screens leave in the
     * reverse order they came). Each report goes to all of them: each picks its own files.
     */
    public void setTransferFileProgressCallback(TransferFileProgressCallbackInterface callback) {
        synchronized (mTransferCallbacks) {
            if (callback == null) {
                if (!mTransferCallbacks.isEmpty()) {
                    mTransferCallbacks.remove(mTransferCallbacks.size() - 1);
                }
            } else if (!mTransferCallbacks.contains(callback)) {
                mTransferCallbacks.add(callback);
            }
        }
    }

    public void setRemoteVideoListActivity(RemoteVideoListActivity activity) {
        mRemoteVideoListActivity = activity;
    }

    /** The device page gets each snapshot as its camera's thumbnail. */
    public void setDeviceFragmentPage(DeviceFragmentPage page) {
        mDeviceFragmentPage = page;
    }

    /**
     * The main screen is up: it asks each online camera for a snapshot for the device list, and
     * so does every camera that comes online later.
     */
    public void MainActivityInitNativeCaller(MainActivity activity) {
        mMainActivity = activity;
        for (CameraParamsBean cpb : getCameraList()) {
            if (cpb.getStatus() == 2) {
                activity.getSnapshot(cpb.did);
            }
        }
    }

    /** Each camera the LAN search finds goes to handler until stopSearch. */
    public void startSearch(SearchResultHandler handler) {
        mSearchResultHandler = handler;
        NativeCaller.IPCNetStartSearchDevice();
    }

    public void stopSearch() {
        NativeCaller.IPCNetStopSearchDevice();
        mSearchResultHandler = null;
    }

    public void SearchResult(int index, String mac, String name, String did, String ip, int port, int devType) {
        SearchResultHandler handler = mSearchResultHandler;
        if (handler != null) {
            handler.setSearchResultData(index, name, mac, did, ip, port, devType);
        }
    }

    /** A JPEG snapshot of camera udid, channel ret. */
    public void CallBack_Snapshot(String udid, int ret, byte[] data, int len, long pts) {
        SnapshotCallback callback = mSnapshotCallback;
        if (callback != null) {
            callback.OnSnapshot(udid, ret, data, len);
        }
        DeviceFragmentPage page = mDeviceFragmentPage;
        if (page != null && data != null && len > 0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, len);
            if (bmp != null) {
                page.updatesnapshot(udid, bmp);
            }
        }
    }

    /** Live video frame as the camera encoded it (videoTag is the frame type, 35 H.264). */
    public void CallBack_H264Data(String udid, byte[] buf, int len, int empty, int width, short height, int lengthsize, int videoTag) {
        VideoAudioDataCallback receiver = mMediaStreamReciver;
        if (receiver != null) {
            receiver.callBackH264Data(udid, buf, videoTag, len, width, height, System.currentTimeMillis());
        }
    }

    /** Live video frame decoded by the library (soft decoding). */
    public void VideoData(String did, byte[] buf, int h264Data, int len, int width, int height, int timestamp, short nType, int nFrmCount, int nIsChange, int reserve) {
        VideoAudioDataCallback receiver = mMediaStreamReciver;
        if (receiver != null) {
            receiver.setVideoData(did, buf, h264Data, len, width, height, nType, timestamp);
        }
    }

    public void IPCNetPlayerMediaData(int channel, int w, int h, int fram, byte[] data, int width, int height, int nlen) {
        VideoAudioDataCallback receiver = mMediaStreamReciver;
        if (receiver != null) {
            receiver.setVideoData(null, data, channel, nlen, width, height, fram, 0);
        }
    }

    public void AudioData(byte[] pcm, int len) {
        VideoAudioDataCallback receiver = mMediaStreamReciver;
        if (receiver != null) {
            receiver.setAudioData(pcm, len, 0);
        }
    }

    public void AudioData2(byte[] buf, int len, int pram2) {
        VideoAudioDataCallback receiver = mMediaStreamReciver;
        if (receiver != null) {
            receiver.setAudioData(buf, len, pram2);
        }
    }

    /**
     * Playback video frame in the form the decode mode asks for (SetSoftDecode): the playback
     * screens show what callBackH264Data gets. Its time goes on as the second of the day, as the
     * time axis counts.
     */
    public void CallBack_PlaybackVideoData(String udid, byte[] buf, int type, int size, int pram3, int width, int height, int utcSec) {
        VideoAudioDataCallback receiver = mPlayBackVideo;
        mPlaybackDecoded = type == 1;
        if (receiver != null) {
            receiver.callBackH264Data(udid, buf, type, size, width, height, utcSec % 86400);
        }
    }

    public void CallBack_PlaybackAudioData(String udid, byte[] buf, int size, int type, int utcSec) {
        VideoAudioDataCallback receiver = mPlayBackVideo;
        if (receiver != null) {
            receiver.setAudioData(buf, size, type);
        }
    }

    /** The playback frames come decoded (type 1, soft decoding); when the last frame was sent. */
    private volatile boolean mPlaybackDecoded;
    private long mPlaybackH264At;

    /**
     * An encoded copy of a playback frame. The playback screens show every frame from
     * CallBack_PlaybackVideoData (a second copy would be shown twice); while those come decoded,
     * the screen's recorder takes the camera's H.264 from this copy.
     */
    public void CallBack_PalybackH264Data(String udid, byte[] buf, int type, int size, int frameCount, short frametype, int addontime, int index) {
        VideoAudioDataCallback receiver = mPlayBackVideo;
        CamViewCustomVideoRecord recorder = receiver instanceof PlayBackOnTimeAxisActivity ? ((PlayBackOnTimeAxisActivity) receiver).videoRecorder : null;
        long now = System.currentTimeMillis();
        if (recorder != null && mPlaybackDecoded) {
            recorder.VideoRecordData(type, buf, size, 0, (int) (now - mPlaybackH264At));
        }
        mPlaybackH264At = now;
    }

    /** A chunk of the file RemoteVideoListActivity downloads; length 0 ends it. */
    public void CallBack_DownloadFileData(String udid, byte[] buf, int size) {
        RemoteVideoListActivity activity = mRemoteVideoListActivity;
        if (activity != null) {
            activity.DownloadFileData(udid, buf, size);
        }
    }

    /**
     * Progress of a file transfer. The screens read the fifth argument as the percentage and the
     * second as the transfer's error code.
     */
    public void TransferFileProgressCallback(String udid, int percentage, int type, String fileName, int errorCode, int framNumber) {
        ArrayList<TransferFileProgressCallbackInterface> callbacks;
        synchronized (mTransferCallbacks) {
            callbacks = new ArrayList<TransferFileProgressCallbackInterface>(mTransferCallbacks);
        }
        for (TransferFileProgressCallbackInterface callback : callbacks) {
            callback.TransferFileProgressCallback(udid, errorCode, type, fileName, percentage, framNumber);
        }
    }

    // =============================== objects screens hand each other ===============================

    private JSONStructProtocal.IPCNetTimerCfg_st[] mCurTimerSetting;
    private JSONStructProtocal.IPCNetAlarmTriggerOperation_st mCurAlarmTriggerOperation;
    private JSONStructProtocal.IPCNetUploadCfg_st mCurIPCNetUploadCfg;
    private Object mShareObject;
    private final ReturnBackShotcut mReturnBackShotcut = new ReturnBackShotcut();

    public void setCurTimerSetting(JSONStructProtocal.IPCNetTimerCfg_st[] timerSetting) {
        mCurTimerSetting = timerSetting;
    }

    public JSONStructProtocal.IPCNetTimerCfg_st[] getCurTimerSetting() {
        return mCurTimerSetting;
    }

    public void setAlarmTriggerOperation(JSONStructProtocal.IPCNetAlarmTriggerOperation_st operation) {
        mCurAlarmTriggerOperation = operation;
    }

    public JSONStructProtocal.IPCNetAlarmTriggerOperation_st getCurAlarmTriggerOperation() {
        return mCurAlarmTriggerOperation;
    }

    public void setIPCNetUploadCfg(JSONStructProtocal.IPCNetUploadCfg_st uploadCfg) {
        mCurIPCNetUploadCfg = uploadCfg;
    }

    public JSONStructProtocal.IPCNetUploadCfg_st getCurIPCNetUploadCfg() {
        return mCurIPCNetUploadCfg;
    }

    public void setShareObject(Object object) {
        mShareObject = object;
    }

    public Object getShareObject() {
        return mShareObject;
    }

    /**
     * The picture the live view leaves for the device list when it returns result 2: o holds the
     * last frame, as H.264 bytes (type 1, with width and height) or as a Bitmap (type 2).
     */
    public static class ReturnBackShotcut {
        public Object o;
        public int type;
        public int width;
        public int height;
    }

    /** The one instance the live view fills and the device page reads. */
    public ReturnBackShotcut getReturnBackShotcut() {
        return mReturnBackShotcut;
    }

    // =============================== files, alarms, helpers ===============================

    /** Records a picture or video ("picture" / "video") saved on the phone for the local album. */
    public void createVideoOrPic(String did, String type, String path, String date) {
        DatabaseUtil db = new DatabaseUtil(mContext);
        db.open();
        db.addVideoOrPicture(did, path, type, date);
        db.close();
    }

    /** Saves the camera's latest picture as its thumbnail in the device list. */
    public void saveBmpToSDcard(String did, Bitmap bmp) {
        File dir = new File(LuUtil.getThumbDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, did + ".jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (!bmp.compress(Bitmap.CompressFormat.JPEG, 80, jpeg)) {
            return;
        }
        // Written beside it and renamed over it, so that the list never reads a half-written file.
        File part = null;
        FileOutputStream fos = null;
        try {
            part = File.createTempFile(did, ".part", dir);
            fos = new FileOutputStream(part);
            fos.write(jpeg.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "saveBmpToSDcard " + did + ": " + e);
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!part.renameTo(file)) {
            part.delete();
            return;
        }
        DatabaseUtil db = new DatabaseUtil(mContext);
        db.open();
        db.updateFirstpic(did, file.getAbsolutePath());
        db.close();
    }

    /**
     * Logs an alarm of camera did, date yyyymmdd and time hhmmss * 1000, and announces a new one
     * with the "report_alarm" broadcast (cameraid, content, date, time). True when the alarm was
     * new: the callers keep fetching older alarms until they meet a known one.
     */
    public boolean addAlarmLog(String did, String msg, int date, int time) {
        int hhmmss = time / 1000;
        String createtime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                date / 10000, (date % 10000) / 100, date % 100,
                hhmmss / 10000, (hhmmss / 100) % 100, hhmmss % 100);
        DatabaseUtil db = new DatabaseUtil(mContext);
        db.open();
        boolean added = db.addAlarmLog(did, msg, createtime);
        db.close();
        if (added) {
            Intent intent = new Intent("report_alarm");
            intent.putExtra("cameraid", did);
            intent.putExtra("content", msg);
            intent.putExtra("date", date);
            intent.putExtra("time", time);
            mContext.sendBroadcast(intent);
        }
        return added;
    }

    /** True (hardware decoding) when the phone has an H.264 decoder. */
    public boolean getDecodeMode() {
        MediaCodecList codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        return codecs.findDecoderForFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 384)) != null;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the phone is online through mobile data. */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The device id tables handed here are the app's hidden data, and this project decodes none
     * (DEVELOPERS.md): the text comes back as given, so a table that is not plain JSON leaves the
     * caller's id unchanged.
     */
    public static String decrypt(String key, String data) {
        return data;
    }
}
