package fenzhi.nativecaller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the camera stand-in (see NativeCaller): one simulated camera, loaded from
 * {@code cameras.json}, with its password, its settings (the JSON each get command answers with),
 * its SD card and the files of its own file system, and the answers to the JSON commands.
 */
final class StandInCamera {
	private static List<StandInCamera> sCameras;

	/** Set command code to the get command code whose stored JSON it changes. */
	private static final Map<Integer, Integer> SET_TO_GET = new TreeMap<Integer, Integer>();
	static {
		int[][] pairs = {{1028, 1026}, {1040, 1042}, {1044, 1046}, {1048, 1050}, {1054, 1056}, {1058, 1060},
				{1064, 1062}, {1066, 1068}, {1070, 1072}, {1088, 1090}, {1100, 1098}, {1112, 1110}, {1116, 1114},
				{1404, 1402}, {1406, 1408}, {1412, 1410}, {1416, 1414}, {1420, 1418}, {1432, 1430}, {1436, 1434},
				{1440, 1438}, {1444, 1442}, {1448, 1446}, {1464, 1462}, {1482, 1484}, {1486, 1488}, {1494, 1496},
				{1498, 1500}, {1503, 1505}, {1521, 1519}, {1535, 1533}};
		for (int[] p : pairs) {
			SET_TO_GET.put(p[0], p[1]);
		}
	}

	final String did;
	final String name;
	final String user;
	volatile boolean lan;
	/** Waits for a network (Wi-Fi provisioning) and cannot be reached until it has one. */
	volatile boolean ap;
	final String ip, mac;
	final int devType;
	final int color;
	private final JSONObject seed;

	String password;
	boolean poweredOn;
	volatile boolean connected;
	volatile boolean rebooting;
	volatile boolean softDecode = true;
	boolean talking;
	long talkBytes;
	/** Camera clock = this JVM's clock + offset (set by 1404). */
	long clockOffsetMs;
	Map<Integer, JSONObject> settings;
	/** SD card: one entry per recording file, sorted by time. */
	final List<StandInCard.Rec> card = new CopyOnWriteArrayList<StandInCard.Rec>();
	/** Files of the camera's own file system (alarm sounds), by path: content or "->target". */
	final Map<String, Object> fs = new ConcurrentSkipListMap<String, Object>();
	final Map<String, JSONArray> listings = new LinkedHashMap<String, JSONArray>();
	/** Alarm pictures kept apart from the motion recordings (times in ms). */
	final List<Long> alarmPictures = new CopyOnWriteArrayList<Long>();
	JSONObject components;
	StandInStream live;
	StandInStream playback;

	private StandInCamera(JSONObject seed) throws JSONException {
		this.seed = seed;
		did = seed.getString("did");
		name = seed.optString("name", did);
		user = seed.optString("user", "admin");
		lan = seed.optBoolean("lan", false);
		ap = seed.optBoolean("ap", false);
		ip = seed.optString("ip", "");
		mac = seed.optString("mac", "");
		devType = seed.optInt("devType", 1);
		color = Integer.parseInt(seed.optString("color", "#3070b0").substring(1), 16);
		poweredOn = seed.optBoolean("online", true);
		factoryReset();
	}

	/** Back to the seed: password, settings, components, alarm sounds (the SD card stays). */
	private void factoryReset() throws JSONException {
		password = seed.getString("password");
		clockOffsetMs = 0;
		settings = new ConcurrentSkipListMap<Integer, JSONObject>();
		JSONObject s = seed.getJSONObject("settings");
		for (Iterator<String> it = s.keys(); it.hasNext(); ) {
			String k = it.next();
			settings.put(Integer.parseInt(k), new JSONObject(s.getJSONObject(k).toString()));
		}
		components = new JSONObject(seed.getJSONObject("components").toString());
		fs.clear();
		JSONObject files = seed.getJSONObject("files");
		for (Iterator<String> it = files.keys(); it.hasNext(); ) {
			String k = it.next();
			fs.put(k, files.getString(k));
		}
	}

	JSONObject factoryFiles() throws JSONException {
		return seed.getJSONObject("files");
	}

	// ------------------------------------------------------------------ registry and sessions

	static synchronized List<StandInCamera> all() {
		if (sCameras == null) {
			sCameras = new ArrayList<StandInCamera>();
			File f = new File(System.getProperty("standin.dir", "stubs"), "cameras.json");
			try {
				JSONObject root = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
				JSONObject defaults = root.getJSONObject("defaults");
				JSONArray cams = root.getJSONArray("cameras");
				for (int i = 0; i < cams.length(); i++) {
					JSONObject cam = new JSONObject(defaults.toString());
					merge(cam, cams.getJSONObject(i));
					StandInCamera c = new StandInCamera(cam);
					StandInCard.seed(c, cam.optJSONObject("sdcard"));
					StandInCard.seedAlarms(c, cam.optJSONArray("alarms"));
					sCameras.add(c);
				}
			} catch (IOException | JSONException | RuntimeException e) {
				System.err.println("standin camera: cannot read " + f.getAbsolutePath() + ": " + e);
			}
		}
		return sCameras;
	}

	static synchronized void reset() {
		if (sCameras != null) {
			for (StandInCamera c : sCameras) {
				c.disconnect();
			}
			sCameras = null;
		}
	}

	static StandInCamera find(String did) {
		if (did == null) {
			return null;
		}
		for (StandInCamera c : all()) {
			if (c.did.equalsIgnoreCase(did.trim())) {
				return c;
			}
		}
		return null;
	}

	/** The camera when it is connected and answering, else null. */
	static StandInCamera session(String did) {
		StandInCamera c = find(did);
		return c != null && c.answering() && !c.ap ? c : null;
	}

	/** Connected and up (powered, not rebooting): commands are answered. */
	boolean answering() {
		return connected && poweredOn && !rebooting;
	}

	static int connect(final String did, final String user, final String pwd) {
		if (did == null) {
			return -1;
		}
		NativeCaller.CALLBACKS.execute(new Runnable() {
			@Override
			public void run() {
				StandInCamera c = find(did);
				if (c == null) {
					NativeCaller.callback("OnIPCNetStatus", did, -4);
				} else {
					c.tryConnect(user, pwd);
				}
			}
		});
		return 0;
	}

	/** On the callbacks thread: answers the connect with the camera's status. */
	private void tryConnect(final String u, final String p) {
		if (!poweredOn || rebooting || ap) {
			// nobody answers: the library gives up after a while
			NativeCaller.CALLBACKS.schedule(new Runnable() {
				@Override
				public void run() {
					NativeCaller.callback("OnIPCNetStatus", did, -1);
				}
			}, 1, TimeUnit.SECONDS);
			return;
		}
		if (!user.equals(u) || !password.equals(p)) {
			disconnect();
			NativeCaller.callback("OnIPCNetStatus", did, -26);
			return;
		}
		lastUser = u;
		lastPwd = p;
		connected = true;
		NativeCaller.callback("OnIPCNetStatus", did, 0);
	}

	private String lastUser, lastPwd;

	void disconnect() {
		connected = false;
		stopLive();
		stopPlayback();
		StandInTransfer.stopAll(did);
	}

	/** Reboot: the session drops (-1), and the library reconnects once the camera is up again. */
	void reboot(int seconds) {
		rebooting = true;
		stopLive();
		stopPlayback();
		StandInTransfer.stopAll(did);
		if (connected) {
			NativeCaller.post("OnIPCNetStatus", did, -1);
		}
		NativeCaller.CALLBACKS.schedule(new Runnable() {
			@Override
			public void run() {
				rebooting = false;
				if (connected) {
					connected = false;
					tryConnect(lastUser, lastPwd);
				}
			}
		}, seconds, TimeUnit.SECONDS);
	}

	// ------------------------------------------------------------------ clock

	long now() {
		return System.currentTimeMillis() + clockOffsetMs;
	}

	/** The camera's local time (this JVM's zone) as a calendar. */
	Calendar calendar() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now());
		return c;
	}

	static long msOfDay(Calendar c) {
		return ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000L
				+ c.get(Calendar.MILLISECOND);
	}

	static int dateNum(Calendar c) {
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	// ------------------------------------------------------------------ commands

	int command(final int cmd, final String json) {
		NativeCaller.CALLBACKS.execute(new Runnable() {
			@Override
			public void run() {
				if (!answering()) {
					return;
				}
				JSONObject in;
				try {
					in = json == null || json.trim().equals("null") || json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
				} catch (JSONException e) {
					reply(cmd, ret(-1));
					return;
				}
				try {
					handle(cmd, in);
				} catch (JSONException | RuntimeException e) {
					System.err.println("standin camera: command " + cmd + " " + json + " failed: " + e);
					reply(cmd, ret(-1));
				}
			}
		});
		return 0;
	}

	/** Sends the reply (from the callbacks thread, in order) if the camera is answering now. */
	void reply(int cmd, JSONObject json) {
		if (answering()) {
			NativeCaller.post("OnIPCNetCmdResult", did, cmd + 1, json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	static JSONObject ret(int code) {
		JSONObject o = new JSONObject();
		try {
			o.put("ret", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private void handle(int cmd, JSONObject in) throws JSONException {
		switch (cmd) {
		case 1022: { // user: change password
			String pwd = find(in, "Passwd");
			if (pwd == null || pwd.isEmpty()) {
				reply(cmd, ret(-1));
			} else {
				password = pwd;
				lastPwd = pwd;
				reply(cmd, ret(0));
			}
			return;
		}
		case 1020: { // system information, versions as the device info has them
			JSONObject root = new JSONObject(settings.get(1020).toString());
			JSONObject info = settings.get(1094).getJSONObject("Dev.Info");
			root.getJSONObject("SysInfo").put("app_ver", info.optString("AppVer")).put("sys_ver", info.optString("SysVer"));
			reply(cmd, root);
			return;
		}
		case 1094: // device info ("null" or "{}")
			reply(cmd, devInfo());
			return;
		case 1096: // work area, kept in the device info
			merge(settings.get(1094), in);
			reply(cmd, ret(0));
			return;
		case 1402: // time
			reply(cmd, timeConf());
			return;
		case 1404:
			setTime(in);
			reply(cmd, ret(0));
			return;
		case 1072: // recorder config with the card's state
			reply(cmd, StandInCard.recordConfig(this));
			return;
		case 1074: // directory info or a day's recorded periods
			if (in.has("RecInfo")) {
				reply(cmd, StandInCard.recInfo(this, in.getJSONObject("RecInfo")));
			} else {
				reply(cmd, StandInCard.listDir(this, in.getJSONObject("lir")));
			}
			return;
		case 1076:
			reply(cmd, StandInCard.listPage(this, in.getJSONObject("lp")));
			return;
		case 1078:
			reply(cmd, StandInCard.fileOp(this, in.getJSONObject("rfop")));
			return;
		case 1082:
			reply(cmd, StandInCard.fileCmd(this, in.getJSONObject("FileCmd")));
			return;
		case 1080:
			StandInCard.upgrade(this, in);
			return;
		case 1102: // factory reset, then a reboot
			reply(cmd, ret(0));
			factoryReset();
			reboot(5);
			return;
		case 1104:
			reply(cmd, ret(0));
			reboot(5);
			return;
		case 1507: // format the SD card
			NativeCaller.CALLBACKS.schedule(new Runnable() {
				@Override
				public void run() {
					StandInCard.format(StandInCamera.this);
					reply(1507, ret(0));
				}
			}, 1500, TimeUnit.MILLISECONDS);
			return;
		case 1474: // snapshot: a JPEG through OnIPCNetSnapshot
			final int ch = in.optInt("ViCh", 0);
			new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] jpg = StandInMedia.jpeg(640, 360, color, msOfDay(calendar()));
					if (jpg != null && connected) {
						NativeCaller.callback("OnIPCNetSnapshot", did, ch, jpg, jpg.length, now() / 1000);
					}
				}
			}, "standin-snapshot").start();
			return;
		case 1547:
			reply(cmd, components(in));
			return;
		case 1519: // LED ("null") or logic work ({"Op":...})
		case 1521:
			if (in.has("Op")) {
				reply(cmd, logicWork(in));
				return;
			}
			break;
		case 1048: // Wi-Fi station: join, forget or change a network
			wifi(in);
			reply(cmd, ret(0));
			return;
		case 1478: // add or change a preset point
			preset(in.getJSONObject("PtzPreBit.info"));
			reply(cmd, ret(0));
			return;
		case 1480:
		case 1202:
			if (cmd == 1202 && live != null) {
				live.forceKeyFrame();
			}
			reply(cmd, ret(0));
			return;
		case 3006:
			reply(cmd, stream(in.getJSONObject("REQUEST_STREAM_CMD_t")));
			return;
		case 1503: // OSD: SetDefault brings back the factory labels
			if (in.optBoolean("SetDefault")) {
				settings.put(1505, new JSONObject(seed.getJSONObject("settings").getJSONObject("1505").toString()));
				reply(cmd, ret(0));
				return;
			}
			break;
		default:
			break;
		}
		Integer get = SET_TO_GET.get(cmd);
		if (get != null) {
			JSONObject stored = settings.get(get);
			if (stored == null) {
				settings.put(get, stored = new JSONObject());
			}
			merge(stored, in);
			// network changes restart the camera's network: the screens show that for 602
			reply(cmd, ret(cmd == 1040 || cmd == 1112 || cmd == 1535 ? 602 : 0));
			return;
		}
		JSONObject stored = settings.get(cmd);
		reply(cmd, stored != null ? stored : ret(-1));
	}

	private JSONObject devInfo() throws JSONException {
		JSONObject root = new JSONObject(settings.get(1094).toString());
		JSONObject info = root.getJSONObject("Dev.Info");
		putClock(info);
		JSONObject zone = settings.containsKey(1402) ? settings.get(1402).optJSONObject("Time.Conf") : null;
		if (zone != null && zone.has("TimeZone")) { // the zone the time settings (1404) gave
			info.put("TimeZone", zone.getInt("TimeZone"));
		}
		return root;
	}

	private JSONObject timeConf() throws JSONException {
		JSONObject root = settings.containsKey(1402) ? new JSONObject(settings.get(1402).toString()) : new JSONObject();
		JSONObject conf = root.optJSONObject("Time.Conf");
		if (conf == null) {
			root.put("Time.Conf", conf = new JSONObject());
		}
		putClock(conf);
		return root;
	}

	/** The camera's clock as "Date" and "Time": Europe/London wall-clock time (SettingActivity reads it so). */
	private void putClock(JSONObject o) throws JSONException {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
		c.setTimeInMillis(now());
		o.put("Date", new JSONObject().put("Year", c.get(Calendar.YEAR)).put("Mon", c.get(Calendar.MONTH) + 1)
				.put("Day", c.get(Calendar.DAY_OF_MONTH)));
		o.put("Time", new JSONObject().put("Hour", c.get(Calendar.HOUR_OF_DAY)).put("Min", c.get(Calendar.MINUTE))
				.put("Sec", c.get(Calendar.SECOND)));
	}

	private void setTime(JSONObject in) throws JSONException {
		JSONObject conf = in.optJSONObject("Time.Conf");
		if (conf == null) {
			return;
		}
		JSONObject d = conf.optJSONObject("Date"), t = conf.optJSONObject("Time");
		if (d != null && t != null && !conf.optBoolean("NtpEnable", false)) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
			c.clear();
			c.set(d.getInt("Year"), d.getInt("Mon") - 1, d.getInt("Day"), t.getInt("Hour"), t.getInt("Min"), t.getInt("Sec"));
			clockOffsetMs = c.getTimeInMillis() - System.currentTimeMillis();
		} else {
			clockOffsetMs = 0;
		}
		conf.remove("Date");
		conf.remove("Time");
		JSONObject stored = settings.get(1402);
		if (stored == null) {
			settings.put(1402, stored = new JSONObject());
		}
		merge(stored, in);
	}

	/** Stores a preset point (a new BitID is added, a known one replaced) in the 1476 list. */
	private void preset(JSONObject p) throws JSONException {
		JSONObject s = settings.get(1476);
		if (s == null) {
			settings.put(1476, s = new JSONObject());
		}
		JSONArray list = s.optJSONArray("PtzPreBit.info");
		if (list == null) {
			s.put("PtzPreBit.info", list = new JSONArray());
		}
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).optInt("BitID") == p.optInt("BitID")) {
				list.put(i, p);
				return;
			}
		}
		list.put(p);
	}

	/**
	 * 1048: Ctrl 1 forgets the network; Ctrl 0 joins a saved network with what was saved for it;
	 * any other Ctrl joins it with what was sent (and with the saved password when none was sent),
	 * and the scan list marks it saved (2 = static address).
	 */
	private void wifi(JSONObject in) throws JSONException {
		JSONObject cur = objectWith(settings.get(1050), "SSID");
		JSONObject set = objectWith(in, "SSID");
		if (set == null) { // e.g. only WirelessEnable
			merge(settings.get(1050), in);
			return;
		}
		String ssid = set.getString("SSID");
		JSONArray aps = settings.containsKey(1052) ? settings.get(1052).optJSONArray("ApItem") : null;
		JSONObject ap = null;
		for (int i = 0; aps != null && i < aps.length(); i++) {
			if (aps.getJSONObject(i).optString("SSID").equals(ssid)) {
				ap = aps.getJSONObject(i);
			}
		}
		if (set.optInt("Ctrl", -1) == 1) {
			if (ap != null) {
				ap.put("Flag", 0);
				ap.remove("Password");
			}
			return;
		}
		if (ap == null && aps != null) {
			aps.put(ap = new JSONObject().put("SSID", ssid).put("EncType", set.optString("EncType", "WPA2-AES")).put("RSSI", 60));
		}
		if (set.optInt("Ctrl", -1) == 0 && ap != null && ap.optInt("Flag") > 0) { // a saved network: joined as saved
			set = new JSONObject(ap.toString()).put("Ctrl", 0).put("DhcpEnble", ap.optInt("Flag") != 2);
		}
		String pwd = set.has("Password") ? set.getString("Password") : ap != null ? ap.optString("Password", "") : "";
		if (cur != null) {
			if (!ssid.equals(cur.optString("SSID"))) {
				cur.put("Password", "");
			}
			merge(cur, set);
			cur.put("Password", pwd);
		}
		if (ap != null) {
			boolean dhcp = set.optBoolean("DhcpEnble", true);
			ap.put("Flag", dhcp ? 1 : 2).put("Password", pwd);
			for (String k : new String[] {"IP", "Getway", "Netmask", "DNS1", "DNS2"}) {
				ap.put(k, dhcp ? "" : set.optString(k, ""));
			}
		}
	}

	/** The first object (this one or one inside it) that has that key. */
	static JSONObject objectWith(JSONObject o, String key) {
		if (o == null || o.has(key)) {
			return o;
		}
		for (Iterator<String> it = o.keys(); it.hasNext(); ) {
			JSONObject hit = objectWith(o.optJSONObject(it.next()), key);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	/** 1547: the component classes, a class's states, or a change of a state. */
	private JSONObject components(JSONObject in) throws JSONException {
		String op = in.optString("op");
		JSONObject out = new JSONObject().put("op", op).put("ret", 0);
		if (op.equals("list_all")) {
			JSONArray names = new JSONArray();
			for (Iterator<String> it = components.keys(); it.hasNext(); ) {
				String k = it.next();
				if (components.get(k) instanceof JSONArray) {
					names.put(k);
				}
			}
			return out.put("list", names);
		}
		JSONArray disks = components.optJSONArray("Disk");
		JSONObject disk = StandInCard.diskInfo(this);
		if (disks != null && disk != null) { // the card as it is now
			StandInCard.recordConfig(this);
			for (int i = 0; i < disks.length(); i++) {
				disks.getJSONObject(i).put("state", disk.getInt("Status")).put("capacity", disk.getInt("Total"))
						.put("remain", disk.getInt("Free"));
			}
		}
		if (op.equals("set") && in.has("IndicaEnable")) {
			components.put("IndicaEnable", in.getBoolean("IndicaEnable"));
		}
		for (Iterator<String> it = in.keys(); it.hasNext(); ) {
			String cls = it.next();
			JSONArray have = components.optJSONArray(cls);
			if (have == null || !(in.get(cls) instanceof JSONArray)) {
				continue;
			}
			if (op.equals("set")) {
				JSONArray items = in.getJSONArray(cls);
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					for (int j = 0; j < have.length(); j++) {
						if (have.getJSONObject(j).optString("name").equals(item.optString("name"))) {
							merge(have.getJSONObject(j), item);
						}
					}
				}
			}
			out.put(cls, have);
		}
		out.put("IndicaEnable", components.optBoolean("IndicaEnable", true));
		return out;
	}

	/** 1519/1521 with "Op": the logic works (rules) kept on the camera. */
	private JSONObject logicWork(JSONObject in) throws JSONException {
		JSONObject s = settings.get(1520);
		if (s == null) {
			settings.put(1520, s = new JSONObject().put("Res", new JSONArray()).put("Works", new JSONArray()));
		}
		String op = in.getString("Op");
		JSONObject out = new JSONObject().put("Op", op).put("ret", 0);
		JSONArray works = s.getJSONArray("Works");
		if (op.equals("ListRes")) {
			return out.put("Res", s.getJSONArray("Res"));
		}
		if (op.equals("GetCfg")) {
			return out.put("Works", works);
		}
		if (op.equals("Del")) {
			JSONArray keep = new JSONArray();
			for (int i = 0; i < works.length(); i++) {
				JSONObject w = works.getJSONObject(i);
				boolean hit = in.has("Name") ? w.optString("Name").equals(in.getString("Name"))
						: w.optInt("WorkId", -1) == in.optInt("WorkId", -2);
				if (!hit) {
					keep.put(w);
				}
			}
			s.put("Works", keep);
			return out;
		}
		JSONObject w = new JSONObject(in.toString());
		w.remove("Op");
		for (int i = 0; i < works.length(); i++) {
			if (works.getJSONObject(i).optString("Name").equals(w.optString("Name"))) {
				merge(works.getJSONObject(i), w);
				return out;
			}
		}
		works.put(w.put("WorkId", works.length()));
		return out;
	}

	/** 3006: start or stop the live video or sound. */
	private synchronized JSONObject stream(JSONObject req) throws JSONException {
		boolean start = req.optInt("flag", 0) == 0;
		boolean audio = req.optInt("cmd_type", 1) == 2;
		boolean sub = req.optInt("stream_type", 0) == 1;
		if (start) {
			if (live == null) {
				live = StandInStream.live(this, sub);
			} else if (!audio) {
				live.setSub(sub);
			}
			if (audio) {
				live.audio = true;
			} else {
				live.video = true;
			}
		} else if (live != null) {
			if (audio) {
				live.audio = false;
			} else {
				live.video = false;
			}
			if (!live.audio && !live.video) {
				stopLive();
			}
		}
		return ret(0);
	}

	synchronized void stopLive() {
		if (live != null) {
			live.finish();
			live = null;
		}
	}

	synchronized int startPlayback(String pathOrDate) {
		if (playback == null) {
			playback = StandInStream.playback(this);
		}
		playback.open(pathOrDate);
		return 0;
	}

	synchronized void stopPlayback() {
		if (playback != null) {
			playback.finish();
			playback = null;
		}
	}

	int talk(boolean on) {
		talking = on;
		return 0;
	}

	/** Talk-back sound goes to the camera's speaker; the stand-in counts it. */
	int talkData(byte[] data, int len) {
		if (!talking || data == null) {
			return -1;
		}
		talkBytes += Math.min(len, data.length);
		return len;
	}

	// ------------------------------------------------------------------ JSON helpers

	/** Deep merge: objects are merged key by key, anything else is replaced. */
	static void merge(JSONObject into, JSONObject from) throws JSONException {
		for (Iterator<String> it = from.keys(); it.hasNext(); ) {
			String k = it.next();
			Object v = from.get(k);
			Object have = into.opt(k);
			if (v instanceof JSONObject && have instanceof JSONObject) {
				merge((JSONObject) have, (JSONObject) v);
			} else {
				into.put(k, v);
			}
		}
	}

	/** The first value of that key at any depth, as a string. */
	static String find(JSONObject o, String key) {
		JSONObject hit = objectWith(o, key);
		return hit == null ? null : hit.optString(key);
	}
}
