/*
 * Builds command messages for a networked camera and hands each one to a sender, one static method
 * per command. Most methods take a ServiceStub and a contact id and call stub.sendMessage with a
 * numeric message code and a JSON text; IPCNetRequestVideoStream instead calls
 * NativeCaller.IPCNetSendJsonCmd directly. Payloads are built one of three ways: with org.json, by
 * joining strings into JSON text, or passed through from the caller unchanged. The class keeps no
 * state, so calls do not depend on each other and need no set order. Each method returns the
 * sender's int result, or -1 when it refuses a null payload or cannot serialize one.
 */
package object.p2pipcam.utils;

import android.util.Log;

import fenzhi.nativecaller.NativeCaller;

import java.io.UnsupportedEncodingException;

import object.p2pipcam.bean.DateBean;
import object.p2pipcam.bean.JSONStructProtocal;

import org.json.JSONException;
import org.json.JSONObject;

public class Cmds {
    /**
     * Tag for every Log call in the class except setDevLEDInfo, which logs under its own tag.
     */
    private static final String TAG = "Cmds";

    /**
     * Builds a REQUEST_STREAM_CMD_t object and sends it as code 3006, mapping the booleans to
     * ints. For example, channel 0, flag true, infoType 1 and infoFlag false give channel 0, flag
     * 0, stream_type 1, cmd_type 2 and reserve 0. It returns -1 only if serialization failed.
     */
    public static int requestVideoStreamDirectly(ServiceStub stub, String contactId, int channel, boolean flag, int infoType, boolean infoFlag) {
        JSONObject infoObj = new JSONObject();
        String str_result = null;
        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("channel", channel);
            // The mapping is inverted here: true is written as 0 and false as 1.
            itemObj.put("flag", flag ? 0 : 1);
            itemObj.put("stream_type", infoType);
            // Here true becomes 1 and false becomes 2, so cmd_type is never 0.
            itemObj.put("cmd_type", infoFlag ? 1 : 2);
            itemObj.put("reserve", 0);
            infoObj.put("REQUEST_STREAM_CMD_t", itemObj);
            str_result = infoObj.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // str_result stays null only when a put threw, so nothing is sent and -1 is returned.
        if (str_result != null) {
            int ret = 0;
            Log.d(TAG, str_result);
            ret = stub.sendMessage(contactId, 3006, str_result);
            return ret;
        }
        return -1;
    }

    /**
     * Uses the same REQUEST_STREAM_CMD_t layout and code 3006 as requestVideoStreamDirectly. Here
     * streamId goes into channel, flag is passed through as an int, and stream_type and cmd_type
     * are both fixed at 1.
     */
    public static int IPCNetChangeVideoStream(ServiceStub stub, String contactId, int streamId, int flag) {
        String str_result = null;
        JSONObject infoObj = new JSONObject();
        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("channel", streamId);
            itemObj.put("flag", flag);
            itemObj.put("stream_type", 1);
            itemObj.put("cmd_type", 1);
            itemObj.put("reserve", 0);
            infoObj.put("REQUEST_STREAM_CMD_t", itemObj);
            str_result = infoObj.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (str_result != null) {
            int ret = 0;
            Log.d(TAG, str_result);
            ret = stub.sendMessage(contactId, 3006, str_result);
            return ret;
        }
        return -1;
    }

    /**
     * Needs no ServiceStub: the payload goes through NativeCaller.IPCNetSendJsonCmd with the same
     * code 3006. Channel is fixed at 0 and reserve at 4, and the IPAddr argument is carried in a
     * stream_id field.
     */
    public static int IPCNetRequestVideoStream(String contactId, String IPAddr, int flag, int infoType) {
        String str_result = null;
        JSONObject infoObj = new JSONObject();
        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("channel", 0);
            itemObj.put("flag", flag);
            itemObj.put("stream_type", infoType);
            itemObj.put("cmd_type", 1);
            itemObj.put("reserve", 4);
            itemObj.put("stream_id", IPAddr);
            infoObj.put("REQUEST_STREAM_CMD_t", itemObj);
            str_result = infoObj.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (str_result != null) {
            int ret = 0;
            Log.d(TAG, str_result);
            ret = NativeCaller.IPCNetSendJsonCmd(contactId, 3006, str_result);
            return ret;
        }
        return -1;
    }

    /**
     * Wraps the channel and two booleans under IspOverTurn.info and sends them as code 1416. The
     * booleans are written as JSON true/false, not as 0/1 as in the stream requests.
     */
    public static int IPCNetSetFlipMirror(ServiceStub stub, String contactId, int channel, boolean mirror, boolean flip) {
        String str_result = null;
        JSONObject infoObj = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ViCh", channel);
            jsonObject.put("Mirror", mirror);
            jsonObject.put("Flip", flip);
            infoObj.put("IspOverTurn.info", jsonObject);
            str_result = infoObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (str_result != null) {
            int ret = 0;
            Log.d(TAG, str_result);
            ret = stub.sendMessage(contactId, 1416, str_result);
            return ret;
        }
        return -1;
    }

    /**
     * This is the pass-through pattern used throughout the class. A null payload returns -1
     * without sending; any other text is logged and sent unchanged, so the caller owns its JSON
     * format.
     */
    public static int IPCNetGetCamPictCfg(ServiceStub stub, String contactId, String str_get) {
        if (str_get == null) {
            return -1;
        }
        Log.d(TAG, str_get);
        return stub.sendMessage(contactId, 1496, str_get);
    }

    public static int IPCNetSetCamPictCfg(ServiceStub stub, String contactId, String str_set) {
        if (str_set == null) {
            return -1;
        }
        Log.d(TAG, str_set);
        return stub.sendMessage(contactId, 1494, str_set);
    }

    /**
     * Puts fish into Mode, WorkMode into LightMode and led into Level under IspExpEnv.info, and
     * sends them as code 1436.
     */
    public static int P2PCameraEnvSetting(ServiceStub stub, String contactId, int fish, int WorkMode, int led) {
        String str_result = null;
        JSONObject infoObj = new JSONObject();
        try {
            JSONObject rootObj = new JSONObject();
            rootObj.put("Mode", fish);
            rootObj.put("LightMode", WorkMode);
            rootObj.put("Level", led);
            infoObj.put("IspExpEnv.info", rootObj);
            str_result = infoObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (str_result != null) {
            int ret = 0;
            Log.d(TAG, str_result);
            ret = stub.sendMessage(contactId, 1436, str_result);
            return ret;
        }
        return -1;
    }

    public static int IPCNetSetNightModeInfo(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1498, value);
    }

    /**
     * Get requests like this one send the literal four-character text "null" as the body, not an
     * empty object.
     */
    public static int IPCNetGetNightModeInfo(ServiceStub stub, String contactId) {
        Log.d(TAG, "getCamIRCut " + contactId);
        return stub.sendMessage(contactId, 1500, "null");
    }

    /**
     * Shares code 1048 with IPCNetSetWiFi. This method builds only a NetWork.Wireless object
     * holding WirelessEnable, while IPCNetSetWiFi sends whatever configuration text its caller
     * built.
     */
    public static int enableWifiConfig(ServiceStub stub, String contactId, boolean enable) {
        String str_result = null;
        JSONObject infoObj = new JSONObject();
        try {
            JSONObject rootObj = new JSONObject();
            rootObj.put("WirelessEnable", enable);
            infoObj.put("NetWork.Wireless", rootObj);
            str_result = infoObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (str_result != null) {
            int ret = 0;
            Log.d(TAG, str_result);
            ret = stub.sendMessage(contactId, 1048, str_result);
            return ret;
        }
        return -1;
    }

    public static int IPCNetSetWiFi(ServiceStub stub, String contactId, String str_wifi_set) {
        if (str_wifi_set == null) {
            return -1;
        }
        Log.d(TAG, str_wifi_set);
        return stub.sendMessage(contactId, 1048, str_wifi_set);
    }

    /**
     * Wi-Fi get, set and search use codes 1050, 1048 and 1052, and each sends the caller's text
     * after the same null check.
     */
    public static int IPCNetGetWiFi(ServiceStub stub, String contactId, String str_wifi_get) {
        if (str_wifi_get == null) {
            return -1;
        }
        Log.d(TAG, str_wifi_get);
        return stub.sendMessage(contactId, 1050, str_wifi_get);
    }

    public static int IPCNetSearchWiFi(ServiceStub stub, String contactId, String str_wifi_req) {
        if (str_wifi_req == null) {
            return -1;
        }
        Log.d(TAG, str_wifi_req);
        return stub.sendMessage(contactId, 1052, str_wifi_req);
    }

    /**
     * Wired network get and set use codes 1042 and 1040, mirroring the Wi-Fi pair.
     */
    public static int IPCNetGetWiredNetwork(ServiceStub stub, String contactId, String str_get) {
        if (str_get == null) {
            return -1;
        }
        Log.d(TAG, str_get);
        return stub.sendMessage(contactId, 1042, str_get);
    }

    public static int IPCNetSetWiredNetwork(ServiceStub stub, String contactId, String str_set) {
        if (str_set == null) {
            return -1;
        }
        Log.d(TAG, str_set);
        return stub.sendMessage(contactId, 1040, str_set);
    }

    public static int IPCNetGetMobileNetwork(ServiceStub stub, String contactId) {
        Log.d(TAG, "get3G4GConfig");
        return stub.sendMessage(contactId, 1046, "null");
    }

    /**
     * Shares code 1044 with setEnableMobileNetwork; both send the caller's text after the same
     * null check.
     */
    public static int IPCNetSetMobileNetwork(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1044, value);
    }

    public static int getPresetConfig(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1476, "null");
    }

    /**
     * Builds PtzPreBit.info with BitID, Speed and Desc and sends it as code 1478. Unlike the
     * stream builders, a JSONException returns -1 at once, so the later null check is reached only
     * with a built string.
     */
    public static int setPresetConfig(ServiceStub stub, String contactId, int Bit, int iSpeed, String name) {
        String str_result = null;
        JSONObject infoObj = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("BitID", Bit);
            jsonObject.put("Speed", iSpeed);
            try {
                // Encodes name with the platform default charset and decodes the bytes as UTF-8;
                // on Android the default is UTF-8, so the text comes through unchanged. If the
                // charset lookup throws, Desc is left out and the rest is still sent. A null name
                // throws NullPointerException here, which neither handler catches.
                jsonObject.put("Desc", new String(name.getBytes(), "UTF-8"));
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            infoObj.put("PtzPreBit.info", jsonObject);
            str_result = infoObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        if (str_result != null) {
            int ret = 0;
            Log.d(TAG, str_result);
            ret = stub.sendMessage(contactId, 1478, str_result);
            return ret;
        }
        return -1;
    }

    /**
     * Pairs with setPresetConfig: it sends a preset id and an operation type under
     * PtzOperateBit.info as code 1480, with the same early -1 on a JSONException.
     */
    public static int setOperatePreset(ServiceStub stub, String contactId, int Bit, int Type) {
        String str_result = null;
        JSONObject infoObj = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("BitID", Bit);
            jsonObject.put("Type", Type);
            infoObj.put("PtzOperateBit.info", jsonObject);
            str_result = infoObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
        if (str_result != null) {
            int ret = 0;
            Log.d(TAG, str_result);
            ret = stub.sendMessage(contactId, 1480, str_result);
            return ret;
        }
        return -1;
    }

    /**
     * Builds the JSON by string joining and sends it as code 1074; path goes between quotes as
     * given and the ints are written bare. For path "/sd", flag 1, itype 0, start 0 and start_off
     * 20 the body is {"lir":{"p":"/sd","si":1,"m":0,"st":0,"e":20}}.
     */
    public static int ListRemoteDirInfo(ServiceStub stub, String contactId, String path, int flag, int itype, int start, int start_off) {
        String str_result = "{\"lir\":{\"p\":\"" + path + "\",\"si\":" + flag + ",\"m\":" + itype + ",\"st\":" + start + ",\"e\":" + start_off + "}}";
        int ret2 = 0;
        Log.d(TAG, ">:" + str_result);
        ret2 = stub.sendMessage(contactId, 1074, str_result);
        return ret2;
    }

    /**
     * Uses the same code 1074 as ListRemoteDirInfo, but with a RecInfo object; vi and date are
     * both written as bare numbers.
     */
    public static int GetRemoteRecordInfo(ServiceStub stub, String contactId, int ViCh, int date) {
        String str_result = "{\"RecInfo\":{\"vi\":" + ViCh + ",\"date\":" + date + "}}";
        int ret = 0;
        Log.d(TAG, ">:" + str_result);
        ret = stub.sendMessage(contactId, 1074, str_result);
        return ret;
    }

    public static int ListRemotePageFile(ServiceStub stub, String contactId, String str_result) {
        if (str_result == null) {
            return -1;
        }
        Log.d(TAG, ">:" + str_result);
        return stub.sendMessage(contactId, 1076, str_result);
    }

    /**
     * All the rfop methods below use code 1078. This form carries OpId as si, the contact id again
     * as t, the quoted path as p, and op. RemoteMediaOp adds a speed field, and RemoteFileSeek
     * fixes op at 8 and adds an stm value.
     */
    public static int RemoteFileOp(ServiceStub stub, String contactId, int OpId, String path, int op) {
        String str_result = "{\"rfop\":{\"si\":" + OpId + ",\"t\":\"" + contactId + "\",\"p\":\"" + path + "\",\"op\":" + op + "}}";
        int ret = 0;
        Log.d(TAG, ">:" + str_result);
        ret = stub.sendMessage(contactId, 1078, str_result);
        return ret;
    }

    /**
     * Reuses the rfop key and code 1078, but picks a recording by vi, date and time (the hour
     * argument) instead of by si, t and p.
     */
    public static int DevRecOp(ServiceStub stub, String contactId, int ViCh, int date, int hour, int op) {
        String str_result = "{\"rfop\":{\"vi\":" + ViCh + ",\"date\":" + date + ",\"time\":" + hour + ",\"op\":" + op + "}}";
        int ret = 0;
        Log.d(TAG, ">:" + str_result);
        ret = stub.sendMessage(contactId, 1078, str_result);
        return ret;
    }

    public static int RemoteMediaOp(ServiceStub stub, String contactId, int OpId, String path, int op, int value) {
        String str_result = "{\"rfop\":{\"si\":" + OpId + ",\"t\":\"" + contactId + "\",\"p\":\"" + path + "\",\"op\":" + op + ",\"speed\":" + value + "}}";
        int ret = 0;
        Log.d(TAG, ">:" + str_result);
        ret = stub.sendMessage(contactId, 1078, str_result);
        return ret;
    }

    /**
     * timelong is a long written as a bare number, so values past the int range appear in the text
     * unchanged.
     */
    public static int RemoteFileSeek(ServiceStub stub, String contactId, int OpId, String path, long timelong) {
        String str_result = "{\"rfop\":{\"si\":" + OpId + ",\"t\":\"" + contactId + "\",\"p\":\"" + path + "\",\"op\":8,\"stm\":" + timelong + "}}";
        int ret = 0;
        Log.d(TAG, ">:" + str_result);
        ret = stub.sendMessage(contactId, 1078, str_result);
        return ret;
    }

    public static int startUpdate(ServiceStub stub, String contactId, String str) {
        if (str == null) {
            return -1;
        }
        Log.d(TAG, str);
        return stub.sendMessage(contactId, 1080, str);
    }

    public static int getAvRecorderConf(ServiceStub stub, boolean get, String contactId, String str) {
        if (str == null) {
            return -1;
        }
        Log.d(TAG, ">:" + str);
        if (get) {
            return stub.sendMessage(contactId, 1072, str);
        }
        return stub.sendMessage(contactId, 1072, str);
    }

    /**
     * Sends the caller's text as code 1070 without logging it, unlike most setters.
     */
    public static int setAvRecorderConf(ServiceStub stub, String contactId, String str_set) {
        if (str_set == null) {
            return -1;
        }
        return stub.sendMessage(contactId, 1070, str_set);
    }

    /**
     * Code 1547 is also used by getDevTargetStatus. This body asks with op list_all instead of
     * naming one target.
     */
    public static int sendListAllCmd(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1547, "{\"op\":\"list_all\"}");
    }

    public static int setEnableMobileNetwork(ServiceStub stub, String contactId, String str) {
        if (str == null) {
            return -1;
        }
        Log.d(TAG, str);
        return stub.sendMessage(contactId, 1044, str);
    }

    public static int getDevTimeInfo(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1402, "null");
    }

    /**
     * Shares code 1094 with IPCNetGetDevInfo, which sends "{}" instead of "null".
     */
    public static int getDevInfo(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1094, "null");
    }

    /**
     * Builds Dev.Info by string joining, with WorkArea placed between quotes as given.
     */
    public static int setDeviceWorkArea(ServiceStub stub, String contactId, String WorkArea) {
        return stub.sendMessage(contactId, 1096, "{\"Dev.Info\":{\"WorkArea\":\"" + WorkArea + "\"}}");
    }

    /**
     * Codes 1519 and 1521 are also used by the logic-work methods at the end of the class, with
     * different bodies.
     */
    public static int getDevLEDInfo(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1519, "null");
    }

    public static int setDevLEDInfo(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        // Logs under the tag "setDevLEDInfo" rather than TAG.
        Log.i("setDevLEDInfo", value);
        return stub.sendMessage(contactId, 1521, value);
    }

    /**
     * Nests the date fields under Date and the time fields under Time, then adds the NTP and time
     * zone fields, wraps everything in Time.Conf and sends it as code 1404. Time.Conf is attached
     * last, so if any put throws, the body sent is just {}. This method does not return -1 on its
     * own.
     */
    public static int setDevTimeInfo(ServiceStub stub, String contactId, DateBean date) {
        JSONObject infoObj = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject date_object = new JSONObject();
            date_object.put("Year", date.year);
            date_object.put("Mon", date.mon);
            date_object.put("Day", date.day);
            jsonObject.put("Date", date_object);
            JSONObject time_object = new JSONObject();
            time_object.put("Hour", date.hour);
            time_object.put("Min", date.min);
            time_object.put("Sec", date.sec);
            jsonObject.put("Time", time_object);
            jsonObject.put("NtpEnable", date.ntpEnable);
            jsonObject.put("NtpServ", date.ntpSer);
            jsonObject.put("TimeZone", date.timeZone);
            infoObj.put("Time.Conf", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str_result = infoObj.toString();
        Log.d(TAG, str_result);
        return stub.sendMessage(contactId, 1404, str_result);
    }

    public static int getDevMailCfg(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1488, "null");
    }

    public static int setDevMailCfg(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1486, value);
    }

    public static int getDevFtpCfg(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1484, "null");
    }

    public static int setDevFtpCfg(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1482, value);
    }

    public static int IPCNetGetPowerSchedule(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1410, "null");
    }

    public static int IPCNetSetPowerSchedule(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1412, value);
    }

    /**
     * One of the few gets that names a body: it asks for type md as code 1068, while the matching
     * setter uses 1066.
     */
    public static int IPCNetGetAlarm(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1068, "{\"Type\":\"md\"}");
    }

    public static int IPCNetSetAlarm(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1066, value);
    }

    public static int IPCNetGetIRMode(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1430, "null");
    }

    public static int IPCNetSetIRMode(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1432, value);
    }

    public static int IPCNetGetExpType(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1418, "null");
    }

    public static int IPCNetSetExpType(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1420, value);
    }

    public static int getAntlFLickerInfo(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1462, "null");
    }

    public static int setAntlFLickerInfo(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1464, value);
    }

    public static int IPCNetGetOSD(ServiceStub stub, String contactId, String str) {
        if (str == null) {
            return -1;
        }
        Log.d(TAG, str);
        return stub.sendMessage(contactId, 1505, str);
    }

    public static int IPCNetSetOSD(ServiceStub stub, String contactId, String str) {
        if (str == null) {
            return -1;
        }
        Log.d(TAG, str);
        return stub.sendMessage(contactId, 1503, str);
    }

    public static int setSetUserInfo(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1022, value);
    }

    public static int getGetUpgradeCfg(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1098, "null");
    }

    public static int setDevAutoUpdate(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1100, value);
    }

    /**
     * Sends the caller's text as code 1474 without logging it.
     */
    public static int IPCNetSnapshot(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        return stub.sendMessage(contactId, 1474, value);
    }

    public static int IPCNetRebootDevice(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1104, "null");
    }

    public static int IPCNetRestoreToFactorySetting(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1102, "null");
    }

    public static int IPCNetFormatDisk(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1507, "null");
    }

    public static int getDevPtz(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1408, "null");
    }

    /**
     * Copies an IPCPtzCmd_st into PTZInfo, with nested PtzBaseMsg and PtzBitMsg objects, and sends
     * it as code 1406. As in setDevTimeInfo, PTZInfo is attached last, so a failing put leads to
     * {} being sent. A null PtzBaseMsg or PtzBitMsg throws NullPointerException, which the
     * JSONException handler does not catch.
     */
    public static int setDevPtz(ServiceStub stub, String contactId, JSONStructProtocal.IPCPtzCmd_st ipcPtzCmd_st) {
        JSONObject infoObj = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("MotoCmd", ipcPtzCmd_st.MotoCmd);
            jsonObject.put("OneStep", ipcPtzCmd_st.OneStep);
            JSONObject ptzBase_object = new JSONObject();
            ptzBase_object.put("PtzEnable", ipcPtzCmd_st.PtzBaseMsg.PtzEnable);
            ptzBase_object.put("BitEnable", ipcPtzCmd_st.PtzBaseMsg.BitEnable);
            ptzBase_object.put("StartCenterEnable", ipcPtzCmd_st.PtzBaseMsg.StartCenterEnable);
            ptzBase_object.put("Speed", ipcPtzCmd_st.PtzBaseMsg.Speed);
            ptzBase_object.put("RunTimes", ipcPtzCmd_st.PtzBaseMsg.RunTimes);
            ptzBase_object.put("LevelMaxTimes", ipcPtzCmd_st.PtzBaseMsg.LevelMaxTimes);
            ptzBase_object.put("LevelMidTimes", ipcPtzCmd_st.PtzBaseMsg.LevelMidTimes);
            ptzBase_object.put("VertMaxTimes", ipcPtzCmd_st.PtzBaseMsg.VertMaxTimes);
            ptzBase_object.put("VertMidTimes", ipcPtzCmd_st.PtzBaseMsg.VertMidTimes);
            jsonObject.put("PtzBaseMsg", ptzBase_object);
            JSONObject ptzBit_object = new JSONObject();
            ptzBit_object.put("UseNum", ipcPtzCmd_st.PtzBitMsg.UseNum);
            jsonObject.put("PtzBitMsg", ptzBit_object);
            infoObj.put("PTZInfo", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String str_result = infoObj.toString();
        Log.d(TAG, str_result);
        return stub.sendMessage(contactId, 1406, str_result);
    }

    public static int IPCNetSetPtzCtrl(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        return stub.sendMessage(contactId, 1064, value);
    }

    public static int IPCNetGetPtzCtrl(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1062, "null");
    }

    public static int IPCNetGetVideoEncodeSetting(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1056, "null");
    }

    /**
     * This setter and several below have no null check, so the value reaches sendMessage as given.
     */
    public static int IPCNetSetVideoEncodeSetting(ServiceStub stub, String contactId, String value) {
        Log.d(TAG, "send " + value);
        return stub.sendMessage(contactId, 1054, value);
    }

    /**
     * Uses target as the key of an empty object: target "X" gives {"X":{}}, sent as code 1547.
     */
    public static int getDevTargetStatus(ServiceStub stub, String contactId, String target) {
        return stub.sendMessage(contactId, 1547, "{\"" + target + "\":{}}");
    }

    public static int IPCNetSetAudioCfg(ServiceStub stub, String contactId, String str) {
        if (str == null) {
            return -1;
        }
        return stub.sendMessage(contactId, 1058, str);
    }

    public static int IPCNetGetAudioCfg(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1060, "null");
    }

    public static int IPCNetGetNetworkStrategy(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1533, "null");
    }

    public static int IPCNetSetNetworkStrategy(ServiceStub stub, String contactId, String str) {
        return stub.sendMessage(contactId, 1535, str);
    }

    public static int IPCNetGetWiFiAPInfo(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1026, "null");
    }

    public static int IPCNetSetWiFiAPInfo(ServiceStub stub, String contactId, String str) {
        return stub.sendMessage(contactId, 1028, str);
    }

    public static int IPCNetSetHotKeyCfg(ServiceStub stub, String contactId, String str) {
        return stub.sendMessage(contactId, 1088, str);
    }

    /**
     * presetID is written into VenCh. For example, channel 0 and presetID 1 give
     * {"AVEnc.VideoIFrame":{"ViCh":0,"VenCh":1}}, sent as code 1202.
     */
    public static int IPCNetRequestVideoKeyFrame(ServiceStub stub, String contactId, int channel, int presetID) {
        return stub.sendMessage(contactId, 1202, "{\"AVEnc.VideoIFrame\":{\"ViCh\":" + channel + ",\"VenCh\":" + presetID + "}}");
    }

    public static int IPCNetGetCamTrackCfg(ServiceStub stub, String contactId, String str) {
        return stub.sendMessage(contactId, 1110, str);
    }

    public static int IPCNetSetCamTrackCfg(ServiceStub stub, String contactId, String str) {
        return stub.sendMessage(contactId, 1112, str);
    }

    public static int PPPPPTZControl(String contactId, int cmd) {
        return 0;
    }

    /**
     * The FileCmd helpers all use code 1082 and differ only in Cmd (Info, List, FileSystem, Del,
     * Play, Link). Dest holds the file or directory exactly as passed.
     */
    public static int IPCNetFileInfoCmd(ServiceStub stub, String contactId, String File) {
        return stub.sendMessage(contactId, 1082, "{\"FileCmd\":{\"Cmd\":\"Info\",\"Dest\":\"" + File + "\"}}");
    }

    public static int IPCNetFileListCmd(ServiceStub stub, String contactId, String FileDir) {
        return stub.sendMessage(contactId, 1082, "{\"FileCmd\":{\"Cmd\":\"List\",\"Dest\":\"" + FileDir + "\"}}");
    }

    public static int IPCNetFileSystemCmd(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1082, "{\"FileCmd\":{\"Cmd\":\"FileSystem\"}}");
    }

    public static int IPCNetFileDelCmd(ServiceStub stub, String contactId, String File) {
        return stub.sendMessage(contactId, 1082, "{\"FileCmd\":{\"Cmd\":\"Del\",\"Dest\":\"" + File + "\"}}");
    }

    public static int IPCNetFilePlayCmd(ServiceStub stub, String contactId, String File) {
        return stub.sendMessage(contactId, 1082, "{\"FileCmd\":{\"Cmd\":\"Play\",\"Dest\":\"" + File + "\"}}");
    }

    // Any flag other than "Check" or "Force" falls back to "Check".
    public static int IPCNetFileLinkCmd(ServiceStub stub, String contactId, String SrcFile, String DestFile, String Flag) {
        // contentEquals is case-sensitive, so "force" becomes "Check". Dest comes before Src in
        // the body.
        return stub.sendMessage(contactId, 1082, "{\"FileCmd\":{\"Cmd\":\"Link\",\"Flag\":\"" + ((Flag == null || (!Flag.contentEquals("Check") && !Flag.contentEquals("Force"))) ? "Check" : Flag) + "\",\"Dest\":\"" + DestFile + "\",\"Src\":\"" + SrcFile + "\"}}");
    }

    public static int IPCNetGetDevInfo(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1094, "{}");
    }

    public static int getDevGb28181Cfg(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1114, "null");
    }

    public static int setDevGb28181Cfg(ServiceStub stub, String contactId, String value) {
        if (value == null) {
            return -1;
        }
        Log.d(TAG, value);
        return stub.sendMessage(contactId, 1116, value);
    }

    /**
     * Shares code 1519 with getDevLEDInfo; the two differ only in the Op field of the body.
     */
    public static int IPCNetGetLogicWorkResourceList(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1519, "{\"Op\":\"ListRes\"}");
    }

    public static int IPCNetGetLogicWorkCfg(ServiceStub stub, String contactId) {
        return stub.sendMessage(contactId, 1519, "{\"Op\":\"GetCfg\"}");
    }

    /**
     * The two overloads delete by Name, which is quoted, or by a numeric WorkId; both are sent as
     * code 1521.
     */
    public static int IPCNetDelLogicWork(ServiceStub stub, String contactId, String Name) {
        return stub.sendMessage(contactId, 1521, "{\"Op\":\"Del\",\"Name\":\"" + Name + "\"}");
    }

    public static int IPCNetDelLogicWork(ServiceStub stub, String contactId, int workId) {
        Log.d(TAG, "del workId:" + workId);
        return stub.sendMessage(contactId, 1521, "{\"Op\":\"Del\",\"WorkId\":" + workId + "}");
    }

    public static int IPCNetAddLogicWork(ServiceStub stub, String contactId, String Work) {
        return stub.sendMessage(contactId, 1521, Work);
    }

    /**
     * Builds the same message as IPCNetAddLogicWork, so add and modify differ only in the Work
     * text the caller passes.
     */
    public static int IPCNetModifyLogicWork(ServiceStub stub, String contactId, String Work) {
        return IPCNetAddLogicWork(stub, contactId, Work);
    }
}
