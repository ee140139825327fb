/*
 * Turns camera command payloads into typed structs and back with org.json. Each public parseJSON
 * and toJSONString hands a lambda to the static parse or string helper. The package-private read
 * and write methods of nested structs throw JSONException, so only those two helpers catch it. A
 * caught exception becomes false or null and is logged under TAG. The structs are inner,
 * non-static classes, so each is created through an instance of this class (outer.new
 * IPCNetTrackConfig_st()), and week() is an instance method for the same reason. Two static tables
 * map OSD type codes to option names and to display labels.
 */
package object.p2pipcam.bean;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The JSON payloads of the camera commands as structs. A struct's toJSONString() is what its set
 * command sends, and its parseJSON() reads the reply of the matching get command, which has the
 * same shape, so a set followed by a get gives back the same values. The keys are the field names;
 * a config the code already addresses by a root key is wrapped in it ({"Alarm":{...}},
 * {"NetWork.Wireless":{...}}), any other one lies at the top level of the payload.
 * parseJSON returns false when a key of the struct is missing or has the wrong type; the fields
 * read before it keep their new values. toJSONString returns null if the JSON cannot be built.
 * Sub-structs, arrays and lists are allocated up front, so a struct can be filled before any reply.
 */
public class JSONStructProtocal {
    /**
     * Log tag for the warnings parse and string write when a JSONException is caught.
     */
    private static final String TAG = "JSONStructProtocal";

    // OSD element types: the name a camera lists in OsdOption and the text shown for it. The index
    // is the type code (3 carries a text, 7 is a user text that may appear several times).
    private static final String[] OSD_TYPE_NAMES = {"Date", "Time", "Week", "Name", "BitRate", "FrameRate", "Resolution", "UserStr"};
    /**
     * The labels run parallel to OSD_TYPE_NAMES, index for index. Both arrays must keep the same
     * length and order, or a type code would get another type's label.
     */
    private static final String[] OSD_TYPE_TEXTS = {"Date", "Time", "Weekday", "Device name", "Bit rate", "Frame rate", "Resolution", "Custom text"};

    /** Type code of an OSD option name, -1 for a name not known. */
    public static int get_osd_string_type(String option) {
        // Matching is exact and case-sensitive with equals. For example, "Name" gives 3 and
        // "UserStr" gives 7, but "name" and null give -1.
        for (int i = 0; i < OSD_TYPE_NAMES.length; i++) {
            if (OSD_TYPE_NAMES[i].equals(option)) {
                return i;
            }
        }
        // The camera may list an option name that is not in the table. Callers get -1 for it and
        // must handle that.
        return -1;
    }

    public static String get_readable_osd_type_string(Context context, int type) {
        // Any code outside 0..7, including the -1 from get_osd_string_type, gives the fixed text
        // "Unknown" instead of an index error. Inside the range the text is the English label from
        // OSD_TYPE_TEXTS, e.g. 4 gives "Bit rate".
        if (type < 0 || type >= OSD_TYPE_TEXTS.length) {
            return "Unknown";
        }
        return OSD_TYPE_TEXTS[type];
    }

    /**
     * A functional interface whose method may throw the checked JSONException. The
     * java.util.function types cannot, so the getX calls inside a parseJSON lambda need no try
     * block of their own.
     */
    private interface Reader {
        void read(JSONObject o) throws JSONException;
    }

    /**
     * The writing counterpart of Reader. It lets a toJSONString lambda chain put calls, which
     * declare JSONException, without catching it.
     */
    private interface Writer {
        JSONObject write() throws JSONException;
    }

    /**
     * Runs the reader against the reply and reports whether it got through without a
     * JSONException. The reader assigns fields as it goes, so a failure halfway leaves the struct
     * part old and part new. Only JSONException is caught; any other runtime exception from the
     * lambda still reaches the caller.
     */
    private static boolean parse(Reader reader, JSONObject o) {
        // A null reply counts as a failed parse and touches no field.
        if (o == null) {
            return false;
        }
        // True means every key the reader asked for with getX was present and of a usable type.
        // Keys read with optX never make it fail.
        try {
            reader.read(o);
            return true;
        } catch (JSONException e) {
            // The message, which usually names the missing or mistyped key, goes to the log. The
            // caller sees only false.
            Log.w(TAG, "parseJSON: " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds the payload string for a set command. The result is null when building the object
     * throws JSONException, so senders must check for null before passing it on.
     */
    private static String string(Writer writer) {
        try {
            // toString() gives compact JSON with no whitespace, which is the text the set command
            // carries.
            return writer.write().toString();
        } catch (JSONException e) {
            Log.w(TAG, "toJSONString: " + e.getMessage());
            return null;
        }
    }

    /**
     * Converts a JSON array of strings into a fresh Java array of the same length. An empty JSON
     * array gives an empty array, not null.
     */
    private static String[] strings(JSONArray a) throws JSONException {
        String[] s = new String[a.length()];
        for (int i = 0; i < s.length; i++) {
            // A null element in the array makes getString throw, which ends the whole parse.
            s[i] = a.getString(i);
        }
        return s;
    }

    /**
     * Converts a JSON array of numbers into a fresh int array. Any element getInt cannot turn into
     * an int throws JSONException, and the enclosing parse then returns false.
     */
    private static int[] ints(JSONArray a) throws JSONException {
        int[] v = new int[a.length()];
        for (int i = 0; i < v.length; i++) {
            v[i] = a.getInt(i);
        }
        return v;
    }

    /**
     * The inverse of strings() for the toJSONString side. Elements keep their order, and an empty
     * array gives [].
     */
    private static JSONArray array(String[] s) {
        JSONArray a = new JSONArray();
        for (String x : s) {
            a.put(x);
        }
        return a;
    }

    /**
     * The inverse of ints(). It is used for BitMask, RecMinsOption and SampleFreqList, so the
     * camera gets the arrays in the same order they were read.
     */
    private static JSONArray array(int[] v) {
        JSONArray a = new JSONArray();
        for (int x : v) {
            a.put(x);
        }
        return a;
    }

    // A week schedule: 8 days (0 every day, 1..7 Monday..Sunday).
    private IPCNetTimerCfg_st[] week() {
        // The eight slots are created with Enable false, PeriodMaxCnt 0 and no periods. A fresh
        // struct therefore sends eight empty days until a reply or the screen fills them.
        IPCNetTimerCfg_st[] week = new IPCNetTimerCfg_st[8];
        for (int i = 0; i < week.length; i++) {
            week[i] = new IPCNetTimerCfg_st();
            // Day starts equal to the slot index. A reply can still overwrite it, because
            // IPCNetTimerCfg_st.read takes Day from the JSON.
            week[i].Day = i;
        }
        return week;
    }

    /**
     * Writes the days in array order, so slot 0 (every day) always comes first in "Week" or
     * "RecTime".
     */
    private static JSONArray array(IPCNetTimerCfg_st[] week) throws JSONException {
        JSONArray a = new JSONArray();
        for (IPCNetTimerCfg_st day : week) {
            // Each day is written through IPCNetTimerCfg_st.write, which sends all of its periods.
            a.put(day.write());
        }
        return a;
    }

    // Fills the array in place, so whoever holds it sees the new days; days the reply lacks are
    // emptied.
    private void read(JSONArray a, IPCNetTimerCfg_st[] week) throws JSONException {
        // The loop is bounded by the Java array, not the reply. Entries of a reply beyond the
        // eighth are ignored; with three entries, slots 0..2 are read and 3..7 become empty days.
        for (int i = 0; i < week.length; i++) {
            // Every slot gets a new object before it is read. Someone holding an old
            // IPCNetTimerCfg_st taken from the array keeps the stale object, and should read the
            // element again after a parse.
            week[i] = new IPCNetTimerCfg_st();
            week[i].Day = i;
            // If reading day i throws, slot i is half filled and slots after it keep their
            // previous objects. The JSONException then reaches parse, which returns false.
            if (i < a.length()) {
                week[i].read(a.getJSONObject(i));
            }
        }
    }

    /**
     * Has no fields and no JSON methods, so an instance carries nothing to or from a camera.
     */
    public class MSG_LOGIN_t {
    }

    /** Change of the camera's password (1022). */
    public class IPCNetUserInfo_st {
        /**
         * Both fields start empty, so a set sent before they are assigned carries "" for each.
         * That is because org.json drops a key whose value is null but keeps an empty string.
         */
        public String Op = "";
        public String Passwd = "";

        public String toJSONString() {
            // A set-only payload: there is no parseJSON, so nothing reads a reply into this
            // struct.
            return string(() -> new JSONObject().put("Op", Op).put("Passwd", Passwd));
        }
    }

    /** Snapshot request (1474); the picture comes back through SnapshotCallback. */
    public class IPCNetSnapShoot_st {
        /**
         * The only key of the snapshot request. The default 0 is sent when it is not assigned.
         */
        public int ViCh;

        public String toJSONString() {
            return string(() -> new JSONObject().put("ViCh", ViCh));
        }
    }

    /**
     * Shared by SnapCfg and RecCfg. All five flags are required in a reply, so one missing key
     * makes the whole motion alarm parse fail.
     */
    public class IPCNetUploadCfg_st {
        public boolean Local;
        public boolean FTP;
        public boolean Email;
        public boolean Cloud;
        public boolean P2P;

        void read(JSONObject o) throws JSONException {
            Local = o.getBoolean("Local");
            FTP = o.getBoolean("FTP");
            Email = o.getBoolean("Email");
            Cloud = o.getBoolean("Cloud");
            P2P = o.getBoolean("P2P");
        }

        JSONObject write() throws JSONException {
            return new JSONObject().put("Local", Local).put("FTP", FTP).put("Email", Email).put("Cloud", Cloud).put("P2P", P2P);
        }
    }

    /** One day of a schedule: its periods (at most PeriodMaxCnt) apply when Enable is set. */
    public class IPCNetTimerCfg_st {
        public boolean Enable;
        public int Day;
        public int PeriodMaxCnt;
        public ArrayList<IPCNetPeriod_st> Period = new ArrayList<IPCNetPeriod_st>();

        /**
         * Enable, Day and PeriodMaxCnt are assigned before the Period array is looked up. A reply
         * without "Period" fails with those three already updated and the old periods kept.
         */
        void read(JSONObject o) throws JSONException {
            Enable = o.getBoolean("Enable");
            Day = o.getInt("Day");
            PeriodMaxCnt = o.getInt("PeriodMaxCnt");
            JSONArray a = o.getJSONArray("Period");
            // The list is cleared only after getJSONArray succeeded, then refilled in place. Code
            // holding this Period list sees the new periods.
            Period.clear();
            for (int i = 0; i < a.length(); i++) {
                IPCNetPeriod_st p = new IPCNetPeriod_st();
                // Start and End are HHMMSS numbers, so 08:30:00 to 17:45:00 arrives as 83000 and
                // 174500.
                p.Start = a.getJSONObject(i).getInt("Start");
                p.End = a.getJSONObject(i).getInt("End");
                Period.add(p);
            }
        }

        /**
         * All entries of Period are written, however many there are. PeriodMaxCnt is sent as read
         * and does not trim the list.
         */
        JSONObject write() throws JSONException {
            JSONArray a = new JSONArray();
            for (IPCNetPeriod_st p : Period) {
                a.put(new JSONObject().put("Start", p.Start).put("End", p.End));
            }
            return new JSONObject().put("Enable", Enable).put("Day", Day).put("PeriodMaxCnt", PeriodMaxCnt).put("Period", a);
        }
    }

    public class IPCNetSnapCfg_st {
        public boolean Enable;
        public int PicNum;
        public int Interval;
        public IPCNetUploadCfg_st UploadCfg = new IPCNetUploadCfg_st();

        /**
         * Reads the three plain fields, then the nested UploadCfg. A failure there leaves Enable,
         * PicNum and Interval already updated.
         */
        void read(JSONObject o) throws JSONException {
            Enable = o.getBoolean("Enable");
            PicNum = o.getInt("PicNum");
            Interval = o.getInt("Interval");
            // UploadCfg is read into the existing object, so references to it stay valid across
            // parses.
            UploadCfg.read(o.getJSONObject("UploadCfg"));
        }

        JSONObject write() throws JSONException {
            return new JSONObject().put("Enable", Enable).put("PicNum", PicNum).put("Interval", Interval).put("UploadCfg", UploadCfg.write());
        }
    }

    public class IPCNetRecCfg_st {
        public boolean Enable;
        public int RecTime;
        public int PreRecTime;
        public IPCNetUploadCfg_st UploadCfg = new IPCNetUploadCfg_st();

        /**
         * Same order and failure behaviour as IPCNetSnapCfg_st.read, with RecTime and PreRecTime
         * in place of the picture count and interval.
         */
        void read(JSONObject o) throws JSONException {
            Enable = o.getBoolean("Enable");
            RecTime = o.getInt("RecTime");
            PreRecTime = o.getInt("PreRecTime");
            UploadCfg.read(o.getJSONObject("UploadCfg"));
        }

        JSONObject write() throws JSONException {
            return new JSONObject().put("Enable", Enable).put("RecTime", RecTime).put("PreRecTime", PreRecTime).put("UploadCfg", UploadCfg.write());
        }
    }

    /**
     * Has no read or write of its own; IPCNetAlarmTriggerOperation_st reads and writes its three
     * keys inline.
     */
    public class IPCNetIOCfg_st {
        public int AlarmLevel;
        public int Delay;
        public boolean Enable;
    }

    /**
     * PresetName starts empty so the preset object is written with a name even before any reply.
     */
    public class IPCNetPresetInfo_st {
        public int PresetId;
        public String PresetName = "";
    }

    public class IPCNetAlarmAudio_st {
        public boolean Enable;
    }

    /** What an alarm triggers: snapshots, a recording, the alarm output, a preset, the alarm sound. */
    public class IPCNetAlarmTriggerOperation_st {
        public IPCNetSnapCfg_st SnapCfg = new IPCNetSnapCfg_st();
        public IPCNetRecCfg_st RecCfg = new IPCNetRecCfg_st();
        public IPCNetIOCfg_st IOCfg = new IPCNetIOCfg_st();
        public IPCNetPresetInfo_st PresetInfo = new IPCNetPresetInfo_st();
        public IPCNetAlarmAudio_st AlarmAudio = new IPCNetAlarmAudio_st();

        /**
         * The five parts are read in a fixed order: snapshots, recording, IO, preset, sound. A
         * missing part leaves the parts before it updated and those after it unchanged.
         */
        void read(JSONObject o) throws JSONException {
            SnapCfg.read(o.getJSONObject("SnapCfg"));
            RecCfg.read(o.getJSONObject("RecCfg"));
            // IOCfg, PresetInfo and AlarmAudio are filled field by field into their existing
            // objects instead of being replaced.
            JSONObject io = o.getJSONObject("IOCfg");
            IOCfg.AlarmLevel = io.getInt("AlarmLevel");
            IOCfg.Delay = io.getInt("Delay");
            IOCfg.Enable = io.getBoolean("Enable");
            JSONObject preset = o.getJSONObject("PresetInfo");
            PresetInfo.PresetId = preset.getInt("PresetId");
            PresetInfo.PresetName = preset.getString("PresetName");
            // "AlarmAudio" must be an object holding "Enable". A bare boolean under "AlarmAudio"
            // throws and fails the parse.
            AlarmAudio.Enable = o.getJSONObject("AlarmAudio").getBoolean("Enable");
        }

        /**
         * The nested objects are written in the same shape read() expects, which keeps set and get
         * symmetric.
         */
        JSONObject write() throws JSONException {
            return new JSONObject().put("SnapCfg", SnapCfg.write()).put("RecCfg", RecCfg.write())
                    .put("IOCfg", new JSONObject().put("AlarmLevel", IOCfg.AlarmLevel).put("Delay", IOCfg.Delay).put("Enable", IOCfg.Enable))
                    .put("PresetInfo", new JSONObject().put("PresetId", PresetInfo.PresetId).put("PresetName", PresetInfo.PresetName))
                    .put("AlarmAudio", new JSONObject().put("Enable", AlarmAudio.Enable));
        }
    }

    /** Detection area: bit j of word i is cell i*32+j of the picture grid. */
    public class IPCNetMdArea_st {
        /**
         * Six 32-bit words cover cells 0..191; cell 37, for example, is word 1, bit 5 (1*32+5).
         */
        public int[] BitMask = new int[6];
    }

    /**
     * Vi and Sensitive are stored as sent, and the area mask sits under "Area" as its own object.
     */
    public class IPCNetMdCfg_st {
        public int Vi;
        public int Sensitive;
        public IPCNetMdArea_st Area = new IPCNetMdArea_st();
    }

    /**
     * Motion alarm (get 1068, set 1066), under the root key "Alarm" that the device list reads
     * from the cached config.
     */
    public class IPCNetMdAlarmCfg_st {
        public boolean Enable;
        public String Type = "md";
        /**
         * The initializer calls the outer instance's week(), so every motion alarm struct starts
         * with its own eight empty days.
         */
        public IPCNetTimerCfg_st[] Week = week();
        public IPCNetMdCfg_st md = new IPCNetMdCfg_st();
        public IPCNetAlarmTriggerOperation_st Operation = new IPCNetAlarmTriggerOperation_st();

        public boolean parseJSON(JSONObject json) {
            return parse(root -> {
                // Every other key is looked up inside the "Alarm" object. A reply without that
                // root fails at once and changes nothing.
                JSONObject o = root.getJSONObject("Alarm");
                Enable = o.getBoolean("Enable");
                Type = o.getString("Type");
                // Week is filled in place through the outer read(), so the array reference held in
                // Week stays the same.
                read(o.getJSONArray("Week"), Week);
                JSONObject m = o.getJSONObject("md");
                md.Vi = m.getInt("Vi");
                md.Sensitive = m.getInt("Sensitive");
                // The mask is first copied into a temporary int array. A bad element fails the
                // parse before md.Area.BitMask is replaced.
                int[] mask = ints(m.getJSONObject("Area").getJSONArray("BitMask"));
                // The mask is always at least six words long and grows to fit a longer reply. Four
                // words become [w0,w1,w2,w3,0,0]; eight stay eight.
                md.Area.BitMask = new int[Math.max(6, mask.length)];
                System.arraycopy(mask, 0, md.Area.BitMask, 0, mask.length);
                // The trigger operation is read last, so a failure inside it leaves everything
                // above it already updated.
                Operation.read(o.getJSONObject("Operation"));
            }, json);
        }

        /**
         * Builds the md object first, then wraps the whole config in the "Alarm" root, the shape
         * parseJSON expects.
         */
        public String toJSONString() {
            return string(() -> {
                JSONObject m = new JSONObject().put("Vi", md.Vi).put("Sensitive", md.Sensitive)
                        .put("Area", new JSONObject().put("BitMask", array(md.Area.BitMask)));
                JSONObject o = new JSONObject().put("Enable", Enable).put("Type", Type).put("Week", array(Week))
                        .put("md", m).put("Operation", Operation.write());
                // The root key matches parseJSON, so the cached set payload can later be parsed
                // again with the same method.
                return new JSONObject().put("Alarm", o);
            });
        }
    }

    /** A preset position of the pan/tilt head, as setPresetConfig sends it. */
    public class IPCNetPrePoint_st {
        /**
         * Holds one preset; parsing requires BitID, Speed and Desc on every entry.
         */
        public int BitID;
        public int Speed;
        public String Desc = "";
    }

    /** The presets of the pan/tilt head (reply to 1476). */
    public class IPCNETPrePointList_st {
        /**
         * Refilled in place on each parse, so holders of this list see the presets of the latest
         * reply.
         */
        public ArrayList<IPCNetPrePoint_st> PrePoint = new ArrayList<IPCNetPrePoint_st>();

        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                // "PtzPreBit.info" is one key that contains a dot, not a path into nested objects.
                JSONArray a = o.getJSONArray("PtzPreBit.info");
                // The list is cleared only once the array was found. A bad entry then leaves the
                // presets before it in the list.
                PrePoint.clear();
                for (int i = 0; i < a.length(); i++) {
                    IPCNetPrePoint_st p = new IPCNetPrePoint_st();
                    p.BitID = a.getJSONObject(i).getInt("BitID");
                    p.Speed = a.getJSONObject(i).getInt("Speed");
                    p.Desc = a.getJSONObject(i).getString("Desc");
                    PrePoint.add(p);
                }
            }, json);
        }
    }

    /** Request for the recorder config (1072) of a video input and storage path. */
    public class IPCNetRecordGetCfg_st {
        /**
         * Path starts empty, so the request always carries both Vi and Path.
         */
        public int Vi;
        public String Path = "";

        public String toJSONString() {
            return string(() -> new JSONObject().put("Vi", Vi).put("Path", Path));
        }
    }

    /** Storage card: sizes in MB; Status 1 inserted, -1 mount error, 2 full, else none. */
    public class IPCNetDiskInfo_st {
        /**
         * Total and Free are read as ints, so sizes are whole megabytes.
         */
        public int Total;
        public int Free;
        public String Path = "";
        public int Status;

        /**
         * All four keys are required. The status code is read last, so a reply lacking it updates
         * the sizes and path but fails.
         */
        void read(JSONObject o) throws JSONException {
            Total = o.getInt("Total");
            Free = o.getInt("Free");
            Path = o.getString("Path");
            Status = o.getInt("Status");
        }

        /**
         * Writes the disk info back unchanged, so a recorder set resends what the last get
         * reported.
         */
        JSONObject write() throws JSONException {
            return new JSONObject().put("Total", Total).put("Free", Free).put("Path", Path).put("Status", Status);
        }
    }

    /** Recorder config (get 1072, set 1070). RecMins is an index into RecMinsOption. */
    public class IPCNetRecordCfg2_st {
        public boolean Enable;
        public boolean AutoDel;
        public int Vi;
        public int Ch;
        public int Mode;
        public int RecMins;
        /**
         * Starts empty, not null. With no reply yet, RecMins has no option to point at.
         */
        public int[] RecMinsOption = new int[0];
        public int PackageType;
        public long ReserveSize;
        /**
         * The recording schedule uses the same eight-day layout as the motion alarm's Week.
         */
        public IPCNetTimerCfg_st[] RecTime = week();
        public IPCNetDiskInfo_st DiskInfo = new IPCNetDiskInfo_st();

        /**
         * Reads the flat keys first, then the schedule and the disk info. Fields read before a
         * missing key keep their new values.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                Enable = o.getBoolean("Enable");
                AutoDel = o.getBoolean("AutoDel");
                Vi = o.getInt("Vi");
                Ch = o.getInt("Ch");
                Mode = o.getInt("Mode");
                RecMins = o.getInt("RecMins");
                // The option list is replaced by a new array. An index saved from the old list can
                // point at a different duration after a parse.
                RecMinsOption = ints(o.getJSONArray("RecMinsOption"));
                PackageType = o.getInt("PackageType");
                // ReserveSize is read as long, so values above the int range survive the round
                // trip.
                ReserveSize = o.getLong("ReserveSize");
                // RecTime is filled in place like Week, through the outer read().
                read(o.getJSONArray("RecTime"), RecTime);
                DiskInfo.read(o.getJSONObject("DiskInfo"));
            }, json);
        }

        /**
         * Sends every key parseJSON requires, including DiskInfo and the option list, in the same
         * shape.
         */
        public String toJSONString() {
            return string(() -> new JSONObject().put("Enable", Enable).put("AutoDel", AutoDel).put("Vi", Vi).put("Ch", Ch)
                    .put("Mode", Mode).put("RecMins", RecMins).put("RecMinsOption", array(RecMinsOption))
                    .put("PackageType", PackageType).put("ReserveSize", ReserveSize).put("RecTime", array(RecTime))
                    .put("DiskInfo", DiskInfo.write()));
        }
    }

    /** The storage part of the recorder config, as the old protocol's playback screen reads it. */
    public class IPCNetRecordCfg_st {
        /**
         * Reads only "DiskInfo", so any other key in the reply is ignored.
         */
        public IPCNetDiskInfo_st DiskInfo = new IPCNetDiskInfo_st();

        public boolean parseJSON(JSONObject json) {
            // Needs just the DiskInfo object with its four keys; nothing else in the reply is
            // checked.
            return parse(o -> DiskInfo.read(o.getJSONObject("DiskInfo")), json);
        }
    }

    /** 4G network state and APN (get 1046, set 1044). Status 0x12 online, 0 offline. */
    public class IPCNetMobileNetworkInfo_st {
        /**
         * Status is compared as a number, so 0x12 arrives as 18 in the JSON.
         */
        public int Status;
        public int RSSI;
        public String IP = "";
        public String Netmask = "";
        public String Gateway = "";
        public String DNS1 = "";
        public String DNS2 = "";
        public String ICCID = "";
        public boolean AutoAPN;
        public String APN = "";
        public String NetType = "";
        public String Passwd = "";

        /**
         * All twelve keys are required. A reply without the APN password fails after the eleven
         * others were assigned.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                Status = o.getInt("Status");
                RSSI = o.getInt("RSSI");
                IP = o.getString("IP");
                Netmask = o.getString("Netmask");
                Gateway = o.getString("Gateway");
                DNS1 = o.getString("DNS1");
                DNS2 = o.getString("DNS2");
                ICCID = o.getString("ICCID");
                AutoAPN = o.getBoolean("AutoAPN");
                APN = o.getString("APN");
                NetType = o.getString("NetType");
                Passwd = o.getString("Passwd");
            }, json);
        }

        /**
         * Sends the read-back status fields (Status, RSSI, addresses, ICCID) along with the APN
         * settings, in the shape parseJSON reads.
         */
        public String toJSONString() {
            return string(() -> new JSONObject().put("Status", Status).put("RSSI", RSSI).put("IP", IP).put("Netmask", Netmask)
                    .put("Gateway", Gateway).put("DNS1", DNS1).put("DNS2", DNS2).put("ICCID", ICCID).put("AutoAPN", AutoAPN)
                    .put("APN", APN).put("NetType", NetType).put("Passwd", Passwd));
        }
    }

    /** A file on the camera: the FileInfo object of a FileCmd "Info" reply, or a FileList entry. */
    public class IPCNetFileInfo {
        /**
         * Both strings start empty so a file object never holds null names.
         */
        public String Name = "";
        public String Src = "";

        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                // Src is required. Name is optional and keeps its current value when absent, so
                // reusing an object can carry a name over from an earlier reply.
                Src = o.getString("Src");
                Name = o.optString("Name", Name);
            }, json);
        }
    }

    /** Reply to FileCmd "List" (1082): the files of a directory. */
    public class IPCNetFileList_st {
        public IPCNetFileInfo[] FileList = new IPCNetFileInfo[0];

        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                JSONArray a = o.getJSONArray("FileList");
                // A new array of the reply's length replaces the old one.
                FileList = new IPCNetFileInfo[a.length()];
                for (int i = 0; i < FileList.length; i++) {
                    FileList[i] = new IPCNetFileInfo();
                    // Only "Name" is read for list entries, so their Src stays "" until an "Info"
                    // reply is parsed into them.
                    FileList[i].Name = a.getJSONObject(i).getString("Name");
                }
            }, json);
        }
    }

    /**
     * Has no read or write of its own; IPCNetAudioCfg_st fills and writes it key by key.
     */
    public class IPCNetAudioInCfg_st {
        public int Vol;
        public boolean Mute;
        public String Enc = "";
        public String[] EncList = new String[0];
        public int Chnl;
        public int ChnlMax;
        public int SampleFreq;
        /**
         * The allowed sample rates are replaced as a whole on each parse; an empty reply list
         * gives an empty array.
         */
        public int[] SampleFreqList = new int[0];
        public int Bitrate;
        public int BitrateMin;
        public int BitrateMax;
    }

    /**
     * Filled by IPCNetAudioCfg_st. DecList starts empty so toJSONString has an array to write.
     */
    public class IPCNetAudioOutCfg_st {
        public int Vol;
        public boolean Mute;
        public String Dec = "";
        public String[] DecList = new String[0];
    }

    /** Audio input and output (get 1060, set 1058); bit rates in bit/s. */
    public class IPCNetAudioCfg_st {
        public boolean AecEnable;
        public IPCNetAudioInCfg_st AudioInCfg = new IPCNetAudioInCfg_st();
        public IPCNetAudioOutCfg_st AudioOutCfg = new IPCNetAudioOutCfg_st();

        /**
         * Reads AecEnable, then every input key, then every output key. A missing output key
         * leaves the input side updated.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                AecEnable = o.getBoolean("AecEnable");
                // The input and output objects are filled in place, so references to AudioInCfg
                // and AudioOutCfg stay valid.
                JSONObject in = o.getJSONObject("AudioInCfg");
                AudioInCfg.Vol = in.getInt("Vol");
                AudioInCfg.Mute = in.getBoolean("Mute");
                AudioInCfg.Enc = in.getString("Enc");
                // The encoder list is replaced with a new array; the selected Enc is not checked
                // against it.
                AudioInCfg.EncList = strings(in.getJSONArray("EncList"));
                AudioInCfg.Chnl = in.getInt("Chnl");
                AudioInCfg.ChnlMax = in.getInt("ChnlMax");
                AudioInCfg.SampleFreq = in.getInt("SampleFreq");
                AudioInCfg.SampleFreqList = ints(in.getJSONArray("SampleFreqList"));
                AudioInCfg.Bitrate = in.getInt("Bitrate");
                AudioInCfg.BitrateMin = in.getInt("BitrateMin");
                AudioInCfg.BitrateMax = in.getInt("BitrateMax");
                // The output part needs Vol, Mute, Dec and DecList; any missing key fails the
                // parse.
                JSONObject out = o.getJSONObject("AudioOutCfg");
                AudioOutCfg.Vol = out.getInt("Vol");
                AudioOutCfg.Mute = out.getBoolean("Mute");
                AudioOutCfg.Dec = out.getString("Dec");
                AudioOutCfg.DecList = strings(out.getJSONArray("DecList"));
            }, json);
        }

        /**
         * Builds the input and output objects first, then wraps them with AecEnable, mirroring
         * parseJSON.
         */
        public String toJSONString() {
            return string(() -> {
                JSONObject in = new JSONObject().put("Vol", AudioInCfg.Vol).put("Mute", AudioInCfg.Mute).put("Enc", AudioInCfg.Enc)
                        .put("EncList", array(AudioInCfg.EncList)).put("Chnl", AudioInCfg.Chnl).put("ChnlMax", AudioInCfg.ChnlMax)
                        .put("SampleFreq", AudioInCfg.SampleFreq).put("SampleFreqList", array(AudioInCfg.SampleFreqList))
                        .put("Bitrate", AudioInCfg.Bitrate).put("BitrateMin", AudioInCfg.BitrateMin).put("BitrateMax", AudioInCfg.BitrateMax);
                JSONObject out = new JSONObject().put("Vol", AudioOutCfg.Vol).put("Mute", AudioOutCfg.Mute).put("Dec", AudioOutCfg.Dec)
                        .put("DecList", array(AudioOutCfg.DecList));
                // The three top-level keys are those parseJSON requires, so a set payload can be
                // parsed back.
                return new JSONObject().put("AecEnable", AecEnable).put("AudioInCfg", in).put("AudioOutCfg", out);
            });
        }
    }

    /** Tracking of moving objects (get 1110, set 1112); Enable 1 on. */
    public class IPCNetTrackConfig_st {
        /**
         * Enable is an int here, not a boolean, so the camera gets 0 or 1.
         */
        public int Enable;
        public int Type;
        public int Sensitive;

        /**
         * All three keys are required. "Enable" must be numeric, since it is read with getInt.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                Enable = o.getInt("Enable");
                Type = o.getInt("Type");
                Sensitive = o.getInt("Sensitive");
            }, json);
        }

        /**
         * Sends the three ints exactly as held.
         */
        public String toJSONString() {
            return string(() -> new JSONObject().put("Enable", Enable).put("Type", Type).put("Sensitive", Sensitive));
        }
    }

    /** Wired network (get 1042, set 1040). */
    public class IPCNetEthConfig_st {
        /**
         * The gateway key is spelt "Getway" and the DHCP key "DhcpEnble", both on reading and on
         * writing.
         */
        public String IP = "";
        public String Netmask = "";
        public String Getway = "";
        public String DNS1 = "";
        public String DNS2 = "";
        public boolean DhcpEnble;

        /**
         * All six keys are required. DhcpEnble is read last, so the addresses are updated even
         * when that flag is missing.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                IP = o.getString("IP");
                Netmask = o.getString("Netmask");
                Getway = o.getString("Getway");
                DNS1 = o.getString("DNS1");
                DNS2 = o.getString("DNS2");
                DhcpEnble = o.getBoolean("DhcpEnble");
            }, json);
        }

        /**
         * Writes the same six keys parseJSON reads.
         */
        public String toJSONString() {
            return string(() -> new JSONObject().put("IP", IP).put("Netmask", Netmask).put("Getway", Getway)
                    .put("DNS1", DNS1).put("DNS2", DNS2).put("DhcpEnble", DhcpEnble));
        }
    }

    /**
     * One selectable resolution; the width key is spelt "Witdh".
     */
    public class IPCNetVideoResolutionOpt_st {
        public int Witdh;
        public int Height;
    }

    /** One stream's encoder; Bitrate in kbit/s, RateCtrl 0 VBR, 1 CBR. */
    public class IPCNetVideoEncode_st {
        /**
         * Encode is the active codec and OpionEncode the list read with it. The key spellings
         * "OpionEncode" and "Witdh" are used both ways.
         */
        public String Encode = "";
        public String[] OpionEncode = new String[0];
        public int RateCtrl;
        public int Witdh;
        public int Height;
        public int Bitrate;
        public int FrameRate;
        public int VideoResolutionOptNum;
        public IPCNetVideoResolutionOpt_st[] VideoResolutionOpt = new IPCNetVideoResolutionOpt_st[0];

        /**
         * Reads the scalars, then rebuilds the codec list and the resolution options. A bad option
         * entry fails after the scalars were set.
         */
        void read(JSONObject o) throws JSONException {
            Encode = o.getString("Encode");
            OpionEncode = strings(o.getJSONArray("OpionEncode"));
            RateCtrl = o.getInt("RateCtrl");
            Witdh = o.getInt("Witdh");
            Height = o.getInt("Height");
            Bitrate = o.getInt("Bitrate");
            FrameRate = o.getInt("FrameRate");
            // The count is stored as sent and not checked against the option array's length.
            VideoResolutionOptNum = o.getInt("VideoResolutionOptNum");
            // A new option array replaces the old one; an empty reply array gives an empty array.
            JSONArray a = o.getJSONArray("VideoResolutionOpt");
            VideoResolutionOpt = new IPCNetVideoResolutionOpt_st[a.length()];
            for (int i = 0; i < VideoResolutionOpt.length; i++) {
                VideoResolutionOpt[i] = new IPCNetVideoResolutionOpt_st();
                VideoResolutionOpt[i].Witdh = a.getJSONObject(i).getInt("Witdh");
                VideoResolutionOpt[i].Height = a.getJSONObject(i).getInt("Height");
            }
        }

        /**
         * Writes every option back with the same keys, so the set payload lists the camera's own
         * choices.
         */
        JSONObject write() throws JSONException {
            JSONArray a = new JSONArray();
            for (IPCNetVideoResolutionOpt_st r : VideoResolutionOpt) {
                a.put(new JSONObject().put("Witdh", r.Witdh).put("Height", r.Height));
            }
            return new JSONObject().put("Encode", Encode).put("OpionEncode", array(OpionEncode)).put("RateCtrl", RateCtrl)
                    .put("Witdh", Witdh).put("Height", Height).put("Bitrate", Bitrate).put("FrameRate", FrameRate)
                    .put("VideoResolutionOptNum", VideoResolutionOptNum).put("VideoResolutionOpt", a);
        }
    }

    /** Video encoders (get 1056, set 1054): VideoEncode[0] main stream, [1] sub stream. */
    public class IPCNetVideoEncodeCfg_st {
        /**
         * Both streams exist from the start, so VideoEncode[0] and [1] can be read before any
         * reply.
         */
        public IPCNetVideoEncode_st[] VideoEncode = {new IPCNetVideoEncode_st(), new IPCNetVideoEncode_st()};

        /**
         * Each stream is read into a fresh object held in a local array. VideoEncode changes only
         * when every stream parsed.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                JSONArray a = o.getJSONArray("VideoEncode");
                // Always at least two slots. A one-stream reply gives [parsed, blank]; three
                // streams give three.
                IPCNetVideoEncode_st[] streams = new IPCNetVideoEncode_st[Math.max(2, a.length())];
                for (int i = 0; i < streams.length; i++) {
                    streams[i] = new IPCNetVideoEncode_st();
                    // Slots beyond the reply stay blank: Encode "" and empty lists.
                    if (i < a.length()) {
                        streams[i].read(a.getJSONObject(i));
                    }
                }
                // Replacing the whole array means a stream object taken out before the parse is
                // not updated.
                VideoEncode = streams;
            }, json);
        }

        /**
         * Writes every slot, including a blank padded one, under "VideoEncode".
         */
        public String toJSONString() {
            return string(() -> {
                JSONArray a = new JSONArray();
                for (IPCNetVideoEncode_st stream : VideoEncode) {
                    a.put(stream.write());
                }
                return new JSONObject().put("VideoEncode", a);
            });
        }
    }

    /** Status LED (get 1519 "null", set 1521); onoff 1 lit. */
    public class IPCNetStatusLedCfg_st {
        /**
         * Holds 1 for lit, as the class comment says; any other value is sent unchanged.
         */
        public int onoff;

        public boolean parseJSON(JSONObject json) {
            // Requires an int "onoff"; nothing else in the reply is read.
            return parse(o -> onoff = o.getInt("onoff"), json);
        }

        public String toJSONString() {
            return string(() -> new JSONObject().put("onoff", onoff));
        }
    }

    /**
     * Read and written inline by IPCNetNetworkStrategy_st; it has no JSON methods of its own.
     */
    public class IPCNetWiFiNetworkStrategy_st {
        public boolean RouteToWiredNetwork;
        public boolean ForceToAP;
    }

    /**
     * Only RouteToAP, read from the "WiredNetworkStrategy" object.
     */
    public class IPCNetWiredNetworkStrategy_st {
        public boolean RouteToAP;
    }

    /**
     * Both flags come from the "MobileNetworkStrategy" object.
     */
    public class IPCNetMobileNetworkStrategy_st {
        public boolean RouteToWiredNetwork;
        public boolean RouteToAP;
    }

    /**
     * Network strategy (get 1533, set 1535): CurNetwork and PrioSeq hold "WiFi", "Wired" or
     * "Mobile".
     */
    public class IPCNetNetworkStrategy_st {
        /**
         * Empty until a reply arrives; it is sent as "" if a set goes out first.
         */
        public String CurNetwork = "";
        public IPCNetWiFiNetworkStrategy_st WiFiNetworkStrategy = new IPCNetWiFiNetworkStrategy_st();
        public IPCNetWiredNetworkStrategy_st WiredNetworkStrategy = new IPCNetWiredNetworkStrategy_st();
        public IPCNetMobileNetworkStrategy_st MobileNetworkStrategy = new IPCNetMobileNetworkStrategy_st();
        /**
         * Three empty slots, so the order screen can index 0..2 before any reply.
         */
        public String[] PrioSeq = {"", "", ""};
        public boolean NotNetworkAP;

        /**
         * Reads the current network and the three per-network objects into their existing
         * instances, then the priority order and the AP flag.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                CurNetwork = o.getString("CurNetwork");
                JSONObject wifi = o.getJSONObject("WiFiNetworkStrategy");
                WiFiNetworkStrategy.RouteToWiredNetwork = wifi.getBoolean("RouteToWiredNetwork");
                WiFiNetworkStrategy.ForceToAP = wifi.getBoolean("ForceToAP");
                WiredNetworkStrategy.RouteToAP = o.getJSONObject("WiredNetworkStrategy").getBoolean("RouteToAP");
                JSONObject mobile = o.getJSONObject("MobileNetworkStrategy");
                MobileNetworkStrategy.RouteToWiredNetwork = mobile.getBoolean("RouteToWiredNetwork");
                MobileNetworkStrategy.RouteToAP = mobile.getBoolean("RouteToAP");
                // The order is first copied into a temporary array, so a bad element fails before
                // PrioSeq is replaced.
                String[] prio = strings(o.getJSONArray("PrioSeq"));
                // Padded to at least three entries with "": ["Wired","WiFi"] becomes
                // ["Wired","WiFi",""], and four entries stay four.
                PrioSeq = new String[Math.max(3, prio.length)];
                for (int i = 0; i < PrioSeq.length; i++) {
                    PrioSeq[i] = i < prio.length ? prio[i] : "";
                }
                NotNetworkAP = o.getBoolean("NotNetworkAP");
            }, json);
        }

        /**
         * Writes PrioSeq with its padding, so a two-entry reply comes back to the camera with a
         * third, empty entry.
         */
        public String toJSONString() {
            return string(() -> new JSONObject().put("CurNetwork", CurNetwork)
                    .put("WiFiNetworkStrategy", new JSONObject().put("RouteToWiredNetwork", WiFiNetworkStrategy.RouteToWiredNetwork)
                            .put("ForceToAP", WiFiNetworkStrategy.ForceToAP))
                    .put("WiredNetworkStrategy", new JSONObject().put("RouteToAP", WiredNetworkStrategy.RouteToAP))
                    .put("MobileNetworkStrategy", new JSONObject().put("RouteToWiredNetwork", MobileNetworkStrategy.RouteToWiredNetwork)
                            .put("RouteToAP", MobileNetworkStrategy.RouteToAP))
                    .put("PrioSeq", array(PrioSeq)).put("NotNetworkAP", NotNetworkAP));
        }
    }

    /** Request for the OSD config (1505) of a video input. */
    public class IPCNetGetOsdCfg_st {
        /**
         * The only key of the OSD request.
         */
        public int Vich;

        public String toJSONString() {
            return string(() -> new JSONObject().put("Vich", Vich));
        }
    }

    /** One OSD label; X and Y in a 704x576 picture, Type an OSD type code. */
    public class IPCNetOsdElementCfg_st {
        /**
         * X and Y are positions in the 704x576 picture, so a label at the centre is X 352, Y 288.
         */
        public int Type;
        public String Str = "";
        public boolean Enable;
        public int X;
        public int Y;
        public int DisplayMode;
        public int Id;
    }

    /**
     * OSD config (get 1505, set 1503): OsdOption lists the type names the camera offers, OsdCfg
     * the labels shown.
     */
    public class IPCNetOsdCfg2_st {
        /**
         * UserDefMaxNum is read and sent back but not applied here to the number of labels in
         * OsdCfg.
         */
        public boolean Enable;
        public boolean SetDefault;
        public int Vich;
        public int UserDefMaxNum;
        /**
         * Both lists are refilled in place, so adapters bound to them see the new entries.
         */
        public ArrayList<String> OsdOption = new ArrayList<String>();
        public ArrayList<IPCNetOsdElementCfg_st> OsdCfg = new ArrayList<IPCNetOsdElementCfg_st>();

        /**
         * Reads the scalars, then the offered options, then the labels. A bad label entry leaves
         * the labels before it in OsdCfg.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                Enable = o.getBoolean("Enable");
                SetDefault = o.getBoolean("SetDefault");
                Vich = o.getInt("Vich");
                UserDefMaxNum = o.getInt("UserDefMaxNum");
                // The options are plain strings; get_osd_string_type maps each one to its type
                // code.
                JSONArray options = o.getJSONArray("OsdOption");
                OsdOption.clear();
                for (int i = 0; i < options.length(); i++) {
                    OsdOption.add(options.getString(i));
                }
                JSONArray a = o.getJSONArray("OsdCfg");
                // Cleared only after "OsdCfg" was found. Every label needs all seven keys.
                OsdCfg.clear();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject e = a.getJSONObject(i);
                    IPCNetOsdElementCfg_st elem = new IPCNetOsdElementCfg_st();
                    elem.Type = e.getInt("Type");
                    elem.Str = e.getString("Str");
                    elem.Enable = e.getBoolean("Enable");
                    elem.X = e.getInt("X");
                    elem.Y = e.getInt("Y");
                    elem.DisplayMode = e.getInt("DisplayMode");
                    elem.Id = e.getInt("Id");
                    OsdCfg.add(elem);
                }
            }, json);
        }

        /**
         * Labels are written in list order. Str is sent for every type, even those that carry no
         * text.
         */
        public String toJSONString() {
            return string(() -> {
                JSONArray a = new JSONArray();
                for (IPCNetOsdElementCfg_st e : OsdCfg) {
                    a.put(new JSONObject().put("Type", e.Type).put("Str", e.Str).put("Enable", e.Enable).put("X", e.X)
                            .put("Y", e.Y).put("DisplayMode", e.DisplayMode).put("Id", e.Id));
                }
                // OsdOption is turned into a JSON array with the collection constructor, so its
                // order is kept.
                return new JSONObject().put("Enable", Enable).put("SetDefault", SetDefault).put("Vich", Vich)
                        .put("UserDefMaxNum", UserDefMaxNum).put("OsdOption", new JSONArray(OsdOption)).put("OsdCfg", a);
            });
        }
    }

    /** Position and look of one label of the old protocol's OSD; DisplayMode 1 inverted. */
    public class IPCNetOsdLabelCfg_st {
        /**
         * Has no JSON methods of its own beyond read and write; the old OSD struct reads and
         * writes it through those.
         */
        public int Xcord;
        public int Ycord;
        public boolean Enable;
        public int DisplayMode;

        /**
         * All four keys are required; the coordinates are read before the flags.
         */
        void read(JSONObject o) throws JSONException {
            Xcord = o.getInt("Xcord");
            Ycord = o.getInt("Ycord");
            Enable = o.getBoolean("Enable");
            DisplayMode = o.getInt("DisplayMode");
        }

        JSONObject write() throws JSONException {
            return new JSONObject().put("Xcord", Xcord).put("Ycord", Ycord).put("Enable", Enable).put("DisplayMode", DisplayMode);
        }
    }

    /**
     * The name text and its label position are nested under "OsdNameInfo".
     */
    public class IPCNetOsdNameInfo_st {
        public String NameText = "";
        public IPCNetOsdLabelCfg_st NameConf = new IPCNetOsdLabelCfg_st();
    }

    /** OSD config of the old protocol (same commands as IPCNetOsdCfg2_st): name, rate and date. */
    public class IPCNetOsdCfg_st {
        /**
         * Rate and date labels are read straight from their own keys; the name has an extra level
         * for its text.
         */
        public boolean Enable;
        public boolean SetDefault;
        public int Vich;
        public IPCNetOsdNameInfo_st OsdNameInfo = new IPCNetOsdNameInfo_st();
        public IPCNetOsdLabelCfg_st OsdRateInfo = new IPCNetOsdLabelCfg_st();
        public IPCNetOsdLabelCfg_st OsdDateInfo = new IPCNetOsdLabelCfg_st();

        /**
         * Name, rate and date are read in that order into their existing objects. A missing date
         * label fails after the name and rate were set.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                Enable = o.getBoolean("Enable");
                SetDefault = o.getBoolean("SetDefault");
                Vich = o.getInt("Vich");
                JSONObject name = o.getJSONObject("OsdNameInfo");
                OsdNameInfo.NameText = name.getString("NameText");
                OsdNameInfo.NameConf.read(name.getJSONObject("NameConf"));
                OsdRateInfo.read(o.getJSONObject("OsdRateInfo"));
                OsdDateInfo.read(o.getJSONObject("OsdDateInfo"));
            }, json);
        }

        /**
         * Builds the nested name object inline and reuses the label write() for all three labels.
         */
        public String toJSONString() {
            return string(() -> new JSONObject().put("Enable", Enable).put("SetDefault", SetDefault).put("Vich", Vich)
                    .put("OsdNameInfo", new JSONObject().put("NameText", OsdNameInfo.NameText).put("NameConf", OsdNameInfo.NameConf.write()))
                    .put("OsdRateInfo", OsdRateInfo.write()).put("OsdDateInfo", OsdDateInfo.write()));
        }
    }

    /**
     * Used for the day/night timer. Unlike IPCNetPeriod_st's HHMMSS number, it is three separate
     * keys.
     */
    public class IPCNetTime_st {
        public int Hour;
        public int Min;
        public int Sec;

        /**
         * 18:30:00 arrives as Hour 18, Min 30, Sec 0; all three keys are required.
         */
        void read(JSONObject o) throws JSONException {
            Hour = o.getInt("Hour");
            Min = o.getInt("Min");
            Sec = o.getInt("Sec");
        }

        JSONObject write() throws JSONException {
            return new JSONObject().put("Hour", Hour).put("Min", Min).put("Sec", Sec);
        }
    }

    /**
     * Day/night switching (get 1430, set 1432): Type the switch mode, SwitchLevel the light level,
     * SwitchTime the delay, TimerOpera what the timer mode switches to between Start and End.
     */
    public class IPCNetPicColorInfo_st {
        /**
         * Every key is a plain int, and the meanings of the values are left to the camera.
         */
        public int Type;
        public int SwitchLevel;
        public int SwitchTime;
        public int TimerOpera;
        /**
         * Start and End are filled in place by parseJSON.
         */
        public IPCNetTime_st Start = new IPCNetTime_st();
        public IPCNetTime_st End = new IPCNetTime_st();

        /**
         * The four ints are read before the times, so a reply missing "End" updates all but the
         * end time.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                Type = o.getInt("Type");
                SwitchLevel = o.getInt("SwitchLevel");
                SwitchTime = o.getInt("SwitchTime");
                TimerOpera = o.getInt("TimerOpera");
                Start.read(o.getJSONObject("Start"));
                End.read(o.getJSONObject("End"));
            }, json);
        }

        public String toJSONString() {
            return string(() -> new JSONObject().put("Type", Type).put("SwitchLevel", SwitchLevel).put("SwitchTime", SwitchTime)
                    .put("TimerOpera", TimerOpera).put("Start", Start.write()).put("End", End.write()));
        }
    }

    /** Exposure (get 1418, set 1420): type 0 auto, 1 manual. */
    public class IPCNetExpType_st {
        /**
         * The key is lower-case "type", unlike the capitalised keys of the other structs.
         */
        public int type;

        /**
         * A missing or non-numeric "type" fails the parse and keeps the old value.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> type = o.getInt("type"), json);
        }

        public String toJSONString() {
            return string(() -> new JSONObject().put("type", type));
        }
    }

    /** Anti-flicker (get 1462, set 1464): Frequency 0 50 Hz, 1 60 Hz. */
    public class IPCNetAntiFlickerInfo_st {
        /**
         * Mode is stored and sent as the camera gives it.
         */
        public boolean Enable;
        public int Frequency;
        public int Mode;

        /**
         * All three keys are required.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                Enable = o.getBoolean("Enable");
                Frequency = o.getInt("Frequency");
                Mode = o.getInt("Mode");
            }, json);
        }

        public String toJSONString() {
            return string(() -> new JSONObject().put("Enable", Enable).put("Frequency", Frequency).put("Mode", Mode));
        }
    }

    /** White balance (reply 1447). */
    public class IPCNetWhBalance_st {
        /**
         * Reply-only: there is no toJSONString, so white balance is not sent from this struct.
         */
        public int Type;
        public int AutoRG;
        public int AutoBG;
        public int ManualRG;
        public int ManualBG;

        /**
         * All five values are required ints.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                Type = o.getInt("Type");
                AutoRG = o.getInt("AutoRG");
                AutoBG = o.getInt("AutoBG");
                ManualRG = o.getInt("ManualRG");
                ManualBG = o.getInt("ManualBG");
            }, json);
        }
    }

    /** Noise reduction (reply 1439). */
    public class IPCNetDeNoiseInfo_st {
        /**
         * Reply-only, like white balance. The 3D strength and both switches must all be present.
         */
        public int Val3D;
        public boolean En3DEntiNoise;
        public boolean En2DEntiNoise;

        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                Val3D = o.getInt("Val3D");
                En3DEntiNoise = o.getBoolean("En3DEntiNoise");
                En2DEntiNoise = o.getBoolean("En2DEntiNoise");
            }, json);
        }
    }

    /** Wide dynamic range (reply 1443). */
    public class IPCNetWdrInfo_st {
        /**
         * Reply-only. WdrVal is the level; the two flags are read as booleans.
         */
        public int WdrVal;
        public boolean WdrEn;
        public boolean WdrManEn;

        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                WdrVal = o.getInt("WdrVal");
                WdrEn = o.getBoolean("WdrEn");
                WdrManEn = o.getBoolean("WdrManEn");
            }, json);
        }
    }

    /**
     * The camera's own access point (get 1026, set 1028). With UseCustom the SSID is Prefix, Dot
     * and SufixLen characters of the device id from SufixUuidPos (counted from the end with
     * SufixMode).
     */
    public class IPCNetWiFiAPInfo_t {
        /**
         * Starts with empty strings, so a set sent before any reply writes "" rather than dropping
         * keys.
         */
        public String Ssid = "";
        public String Pwd = "";
        public String Prefix = "";
        public String Dot = "";
        public boolean HideSSID;
        public boolean UseCustom;
        public boolean SufixMode;
        public boolean DHCP;
        public int SufixLen;
        public int SufixUuidPos;

        /**
         * All ten keys are required. The numeric suffix fields come last, so a reply missing them
         * still updates the strings and flags.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                Ssid = o.getString("Ssid");
                Pwd = o.getString("Pwd");
                Prefix = o.getString("Prefix");
                Dot = o.getString("Dot");
                HideSSID = o.getBoolean("HideSSID");
                UseCustom = o.getBoolean("UseCustom");
                SufixMode = o.getBoolean("SufixMode");
                DHCP = o.getBoolean("DHCP");
                SufixLen = o.getInt("SufixLen");
                SufixUuidPos = o.getInt("SufixUuidPos");
            }, json);
        }

        /**
         * Writes the same ten keys parseJSON reads, the password included.
         */
        public String toJSONString() {
            return string(() -> new JSONObject().put("Ssid", Ssid).put("Pwd", Pwd).put("Prefix", Prefix).put("Dot", Dot)
                    .put("HideSSID", HideSSID).put("UseCustom", UseCustom).put("SufixMode", SufixMode).put("DHCP", DHCP)
                    .put("SufixLen", SufixLen).put("SufixUuidPos", SufixUuidPos));
        }
    }

    /**
     * Wi-Fi station (get 1050, set 1048) under "NetWork.Wireless", the root enableWifiConfig also
     * sends. Ctrl is the operation of a set (-1 join with these settings, 0 join a saved network,
     * 1 forget it, 2 change its addressing, 3 change its password); a reply need not carry it.
     */
    public class IPCNetWirelessConfig_st {
        /**
         * The gateway and DHCP keys use the same spellings as the wired config.
         */
        public String SSID = "";
        public String Password = "";
        public String EncType = "";
        public String IP = "";
        public String Netmask = "";
        public String Getway = "";
        public String DNS1 = "";
        public String DNS2 = "";
        public boolean DhcpEnble;
        public boolean WirelessEnable;
        /**
         * Ctrl keeps its value across parses when a reply lacks it. A screen has to set it before
         * each set, or the last operation is sent again.
         */
        public int Ctrl;

        public boolean parseJSON(JSONObject json) {
            return parse(root -> {
                // All keys sit under "NetWork.Wireless"; a reply without that root fails before
                // any field changes.
                JSONObject o = root.getJSONObject("NetWork.Wireless");
                SSID = o.getString("SSID");
                Password = o.getString("Password");
                EncType = o.getString("EncType");
                IP = o.getString("IP");
                Netmask = o.getString("Netmask");
                Getway = o.getString("Getway");
                DNS1 = o.getString("DNS1");
                DNS2 = o.getString("DNS2");
                DhcpEnble = o.getBoolean("DhcpEnble");
                WirelessEnable = o.getBoolean("WirelessEnable");
                // Ctrl is the only optional key; it defaults to the current value, not to 0.
                Ctrl = o.optInt("Ctrl", Ctrl);
            }, json);
        }

        /**
         * Ctrl is always sent, inside the same root object parseJSON expects.
         */
        public String toJSONString() {
            return string(() -> new JSONObject().put("NetWork.Wireless", new JSONObject().put("SSID", SSID).put("Password", Password)
                    .put("EncType", EncType).put("IP", IP).put("Netmask", Netmask).put("Getway", Getway).put("DNS1", DNS1)
                    .put("DNS2", DNS2).put("DhcpEnble", DhcpEnble).put("WirelessEnable", WirelessEnable).put("Ctrl", Ctrl)));
        }
    }

    /**
     * A network of a Wi-Fi scan. Flag 0 or less: not saved on the camera; above 0: saved, 2 with
     * the static addressing given (empty when the camera has none).
     */
    public class IPCNetWifiApItem {
        /**
         * Empty strings stand in for the optional addressing keys, matching what parseJSON stores
         * when they are absent.
         */
        public String SSID = "";
        public String EncType = "";
        public int RSSI;
        /**
         * A value of 2 marks a network whose IP, gateway, netmask and DNS were filled from the
         * reply.
         */
        public int Flag;
        public String IP = "";
        public String Getway = "";
        public String Netmask = "";
        public String DNS1 = "";
        public String DNS2 = "";
    }

    /** Reply to a Wi-Fi scan (1052). */
    public class IPCNetWifiAplist {
        /**
         * Null until the first successful parse, unlike the other structs' preallocated arrays.
         */
        public IPCNetWifiApItem[] ApItem;

        /**
         * Builds every item into a local array and assigns ApItem only when all items parsed. A
         * bad entry leaves the previous scan untouched.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                JSONArray a = o.getJSONArray("ApItem");
                // A reply with an empty "ApItem" array gives an empty array, not null.
                IPCNetWifiApItem[] items = new IPCNetWifiApItem[a.length()];
                for (int i = 0; i < items.length; i++) {
                    JSONObject e = a.getJSONObject(i);
                    items[i] = new IPCNetWifiApItem();
                    items[i].SSID = e.getString("SSID");
                    items[i].EncType = e.getString("EncType");
                    items[i].RSSI = e.getInt("RSSI");
                    items[i].Flag = e.getInt("Flag");
                    // The addressing keys are optional and become "" when missing, so only SSID,
                    // EncType, RSSI and Flag are required.
                    items[i].IP = e.optString("IP", "");
                    items[i].Getway = e.optString("Getway", "");
                    items[i].Netmask = e.optString("Netmask", "");
                    items[i].DNS1 = e.optString("DNS1", "");
                    items[i].DNS2 = e.optString("DNS2", "");
                }
                // This one assignment swaps in the whole new scan.
                ApItem = items;
            }, json);
        }
    }

    /** Automatic firmware upgrade switch, sent alone (1100) under the key the upgrade config uses. */
    public class IPCNetAutoUpgrade_st {
        /**
         * Has no parseJSON; IPCNetUpgradeCfg_st reads the flag from a reply of the same shape.
         */
        public boolean AutoUpgrade;

        public String toJSONString() {
            // Nests the flag twice: {"AutoUpgrade":{"AutoUpgrade":true}}.
            return string(() -> new JSONObject().put("AutoUpgrade", new JSONObject().put("AutoUpgrade", AutoUpgrade)));
        }
    }

    /** Upgrade config (reply to 1098). */
    public class IPCNetUpgradeCfg_st {
        /**
         * Holds the flag in an IPCNetAutoUpgrade_st, so the same object can be sent back with its
         * toJSONString.
         */
        public IPCNetAutoUpgrade_st AutoUpgrade = new IPCNetAutoUpgrade_st();

        public boolean parseJSON(JSONObject json) {
            // Reads the flag from the nested object into the existing AutoUpgrade instance; a bare
            // boolean fails.
            return parse(o -> AutoUpgrade.AutoUpgrade = o.getJSONObject("AutoUpgrade").getBoolean("AutoUpgrade"), json);
        }
    }

    /**
     * A firmware release: read from the download server's update.json, sent to the camera to start
     * the upgrade (1080) once app_url and sys_url point at the files.
     */
    public class IPCNetUpgradeInfo_st {
        /**
         * All five strings start empty, so a struct can be sent before the URLs are set.
         */
        public String app_ver = "";
        public String app_name = "";
        public String app_url = "";
        public String sys_name = "";
        public String sys_url = "";

        /**
         * Version and names are required. The two URLs are optional and keep their current values
         * when missing.
         */
        public boolean parseJSON(JSONObject json) {
            return parse(o -> {
                app_ver = o.getString("app_ver");
                app_name = o.getString("app_name");
                sys_name = o.getString("sys_name");
                // Because of optString with the current value, URLs assigned before a parse
                // survive a reply without them.
                app_url = o.optString("app_url", app_url);
                sys_url = o.optString("sys_url", sys_url);
            }, json);
        }

        /**
         * Always writes all five keys, the URLs as they are held when it is called.
         */
        public String toJSONString() {
            return string(() -> new JSONObject().put("app_ver", app_ver).put("app_name", app_name).put("app_url", app_url)
                    .put("sys_name", sys_name).put("sys_url", sys_url));
        }
    }

    /** Picture colours, 0..255 each. */
    public class IPCNetCamColorCfg_st {
        /**
         * Plain holder with no JSON methods; each value lies in 0..255.
         */
        public int Saturtion;
        public int Brightness;
        public int Contrast;
        public int Acutance;
    }

    /**
     * Plain holder carried inside IPCPtzCmd_st; it has no JSON methods of its own.
     */
    public class IPCPtzBaseMsg_st {
        public boolean PtzEnable;
        public boolean BitEnable;
        public boolean StartCenterEnable;
        public int Speed;
        public int RunTimes;
        public int LevelMaxTimes;
        public int LevelMidTimes;
        public int VertMaxTimes;
        public int VertMidTimes;
    }

    /**
     * UseNum is the one field, carried inside IPCPtzCmd_st.
     */
    public class IPCPtzBitMsg_st {
        public int UseNum;
    }

    /** Pan/tilt settings and command, as Cmds.setDevPtz sends them (1406). */
    public class IPCPtzCmd_st {
        /**
         * MotoCmd and OneStep are plain ints; the base and bit parts are created up front for
         * filling.
         */
        public int MotoCmd;
        public int OneStep;
        public IPCPtzBaseMsg_st PtzBaseMsg = new IPCPtzBaseMsg_st();
        public IPCPtzBitMsg_st PtzBitMsg = new IPCPtzBitMsg_st();
    }
}
