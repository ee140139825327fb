package object.p2pipcam.bean;

import com.dorsavik.s680.LuDeviceStateCenter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One camera of the list BridgeService keeps: how to reach it (did, user, pwd), its name, and what
 * the app has learnt about it since it connected.
 */
public class CameraParamsBean {
    public String did;
    public String name;
    public String user;
    public String pwd;
    public int p2p_mode = 0;
    /** Nothing sets it: every camera speaks the current protocol. */
    public boolean oldProtocal = false;
    /** True from a connect request until the camera library reports the camera's status. */
    public boolean isLogining = false;
    public boolean isUpdateing = false;
    public String mDevModel;
    public String mStorageRootDir;
    /** Last motion alarm configuration (reply 1069, or the one last set). */
    public JSONObject mMotionAlarmJson;
    /** Last recorder configuration (reply 1073, or the one last set). */
    public JSONObject mRecordInfoJson;
    /** The camera's system information, from its reply to BridgeService's request on connecting. */
    public IPCNetSysInfo_st mIPCNetSysInfo;
    /** 4G data check: -1 not checked, 0 checking, 1 done; flowResult holds what it found. */
    public int flowState = -1;
    public String flowResult;

    /**
     * The 4G card of a camera on the account (from the account's device list on the cloud
     * server): the card it was sold with, the card it reports inserted, the top-up page, and
     * whether the server reports the card's data use. A camera of the local list has none.
     */
    public String mBindedICCID;
    public String mCustomICCID;
    public String mChargeBaseurl;
    public boolean mSupportFlowInfo;
    /** The camera's components (lights, sensors, card...) as its 1547 replies report them. */
    public DevComponentStateContainer mDevComponentStateContainer = new DevComponentStateContainer(this);

    public CameraParamsBean(String did, String name, String user, String pwd) {
        this.did = did;
        this.name = name;
        this.user = user;
        this.pwd = pwd;
    }

    public String getDid() {
        return did;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }

    /** The connection state LuDeviceStateCenter holds for this camera (2 online). */
    public int getStatus() {
        return LuDeviceStateCenter.getInstance().stateForDevID(did);
    }

    public String getBindedICCID() {
        return mBindedICCID;
    }

    public boolean isBindedICCID() {
        return mBindedICCID != null && mBindedICCID.length() > 0;
    }

    public String getCustomICCID() {
        return mCustomICCID;
    }

    public String chargeBaseurl() {
        return mChargeBaseurl;
    }

    public boolean support4GCharge() {
        return mChargeBaseurl != null && (isBindedICCID() || mCustomICCID != null);
    }

    public boolean supportFLowInfo() {
        return mSupportFlowInfo;
    }

    /**
     * System information of a camera: {"SysInfo":{"sys_ver","app_ver","pid",
     * "video_input":[{"Resl":[{"width","height"}, ...]}, ...]}}, one video_input per sensor.
     */
    public static class IPCNetSysInfo_st {
        public String sys_ver;
        public String app_ver;
        public String pid;
        public VideoInput[] video_input;

        public static class VideoInput {
            public Resolution[] Resl;
        }

        public static class Resolution {
            public int width;
            public int height;
        }

        /**
         * False, leaving the fields as they were, unless the reply holds at least one video input
         * (the screens read video_input[0]). An input without resolutions gets Resl null.
         */
        public boolean parseJSON(JSONObject root) {
            JSONObject info = root.optJSONObject("SysInfo");
            JSONArray inputs = info == null ? null : info.optJSONArray("video_input");
            if (inputs == null || inputs.length() == 0) {
                return false;
            }
            sys_ver = info.optString("sys_ver", null);
            app_ver = info.optString("app_ver", null);
            pid = info.optString("pid", null);
            video_input = new VideoInput[inputs.length()];
            for (int i = 0; i < video_input.length; i++) {
                JSONObject input = inputs.optJSONObject(i);
                JSONArray resl = input == null ? null : input.optJSONArray("Resl");
                video_input[i] = new VideoInput();
                if (resl == null || resl.length() == 0) {
                    continue;
                }
                video_input[i].Resl = new Resolution[resl.length()];
                for (int j = 0; j < resl.length(); j++) {
                    JSONObject r = resl.optJSONObject(j);
                    video_input[i].Resl[j] = new Resolution();
                    if (r != null) {
                        video_input[i].Resl[j].width = r.optInt("width");
                        video_input[i].Resl[j].height = r.optInt("height");
                    }
                }
            }
            return true;
        }
    }
}
