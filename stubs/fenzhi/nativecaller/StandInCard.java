package fenzhi.nativecaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the camera stand-in (see NativeCaller): a camera's SD card (its recordings, one file a
 * minute, and the alarm pictures of its motion recordings and alarms), the listings, the file
 * operations of 1078, the file commands of 1082 and the firmware upgrade of 1080.
 */
final class StandInCard {
	static final int FILE_FPS = 1;
	static final int FILE_W = 320, FILE_H = 180;
	static final String PIC_ROOT = "/mnt/s0/pic/vi0";

	/** One recording file: date yyyymmdd, start and end in seconds of the day, type 0 common, 1 motion, 2 sound. */
	static final class Rec implements Comparable<Rec> {
		final int date, start, end, type;

		Rec(int date, int start, int end, int type) {
			this.date = date;
			this.start = start;
			this.end = end;
			this.type = type;
		}

		String name() {
			return String.format(Locale.US, "%06d-%06d_%d.mp4", hhmmss(start), hhmmss(end), type);
		}

		String dir(String root) {
			return String.format(Locale.US, "%s/%06d/%02d", root, date / 100, date % 100);
		}

		/** The size the file has on the card: the MP4 padded to a round size. */
		int size() {
			return 16000 + (end - start) * 5000;
		}

		@Override
		public int compareTo(Rec o) {
			return date != o.date ? Integer.compare(date, o.date) : Integer.compare(start, o.start);
		}
	}

	private StandInCard() {
	}

	static int hhmmss(int sec) {
		return sec / 3600 * 10000 + sec / 60 % 60 * 100 + sec % 60;
	}

	static int seconds(int hhmmss) {
		return hhmmss / 10000 * 3600 + hhmmss / 100 % 100 * 60 + hhmmss % 100;
	}

	/** Fills the card from the seed: periods are cut into files at each whole minute. */
	static void seed(StandInCamera c, JSONObject sd) throws JSONException {
		if (sd == null) {
			return;
		}
		JSONArray recs = sd.optJSONArray("recordings");
		for (int i = 0; recs != null && i < recs.length(); i++) {
			JSONObject r = recs.getJSONObject(i);
			int type = r.optInt("type", 0);
			if (r.has("minutesAgo")) {
				Calendar from = c.calendar();
				from.add(Calendar.MINUTE, -r.getInt("minutesAgo"));
				from.set(Calendar.SECOND, 0);
				for (int m = 0; m < r.getInt("minutes"); m++) {
					addPeriod(c, StandInCamera.dateNum(from), (int) (StandInCamera.msOfDay(from) / 1000), 60, type);
					from.add(Calendar.MINUTE, 1);
				}
			} else {
				int date;
				if (r.has("date")) {
					date = Integer.parseInt(r.getString("date").replace("-", ""));
				} else {
					Calendar day = c.calendar();
					day.add(Calendar.DAY_OF_MONTH, -r.optInt("daysAgo", 0));
					date = StandInCamera.dateNum(day);
				}
				int s = seconds(Integer.parseInt(r.getString("start"))), e = seconds(Integer.parseInt(r.getString("end")));
				addPeriod(c, date, s, e - s, type);
			}
		}
		Collections.sort(c.card);
	}

	private static void addPeriod(StandInCamera c, int date, int start, int length, int type) {
		int end = start + length;
		while (start < end) {
			int next = Math.min(end, (start / 60 + 1) * 60);
			c.card.add(new Rec(date, start, next, type));
			start = next;
		}
	}

	static String root(StandInCamera c) {
		JSONObject disk = diskInfo(c);
		return disk != null ? disk.optString("Path", "/mnt/s0/media/vi0") : "/mnt/s0/media/vi0";
	}

	/** The DiskInfo object in the stored recorder config, wherever the config puts it. */
	static JSONObject diskInfo(StandInCamera c) {
		JSONObject cfg = StandInCamera.objectWith(c.settings.get(1072), "DiskInfo");
		return cfg == null ? null : cfg.optJSONObject("DiskInfo");
	}

	/** 1072: the recorder config with the card's capacity, free space and state. */
	static JSONObject recordConfig(StandInCamera c) throws JSONException {
		JSONObject disk = diskInfo(c);
		if (disk != null) {
			int total = disk.optInt("Total", 0);
			long used = 0;
			for (Rec r : c.card) {
				used += r.size();
			}
			disk.put("Free", Math.max(0, total - (int) (used / (1024 * 1024))));
			disk.put("Status", total > 0 ? 1 : 0);
		}
		return c.settings.get(1072);
	}

	static void format(StandInCamera c) {
		c.card.clear();
		c.listings.clear();
		c.alarmPictures.clear();
	}

	/** 1074 RecInfo: the day's recorded periods, neighbouring files of one type joined. */
	static JSONObject recInfo(StandInCamera c, JSONObject q) throws JSONException {
		int date = q.getInt("date");
		JSONArray periods = new JSONArray();
		Rec run = null;
		int runEnd = 0;
		for (Rec r : c.card) {
			if (r.date != date) {
				continue;
			}
			if (run != null && r.type == run.type && r.start == runEnd) {
				runEnd = r.end;
				continue;
			}
			if (run != null) {
				periods.put(period(run.start, runEnd, run.type));
			}
			run = r;
			runEnd = r.end;
		}
		if (run != null) {
			periods.put(period(run.start, runEnd, run.type));
		}
		return new JSONObject().put("RecInfo", new JSONObject().put("vi", q.optInt("vi", 0)).put("date", date).put("period", periods));
	}

	private static JSONObject period(int start, int end, int type) throws JSONException {
		return new JSONObject().put("start", hhmmss(start)).put("end", hhmmss(end)).put("type", type);
	}

	private static String trim(String p) {
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/** The entries of a directory (months, days, then files), files between st and e (hhmmss). */
	private static JSONArray entries(StandInCamera c, String path, int st, int e) throws JSONException {
		String root = root(c);
		path = trim(path);
		JSONArray out = new JSONArray();
		List<String> seen = new ArrayList<String>();
		for (Rec r : c.card) {
			String dir = r.dir(root);
			String child = null;
			int type = 4;
			if (path.equals(root)) {
				child = String.format(Locale.US, "%06d", r.date / 100);
			} else if (dir.startsWith(path + "/") && path.length() == root.length() + 7) {
				child = String.format(Locale.US, "%02d", r.date % 100);
			} else if (dir.equals(path) && hhmmss(r.start) >= st && hhmmss(r.start) <= e) {
				child = r.name();
				type = r.type;
			}
			if (child == null || seen.contains(child)) {
				continue;
			}
			seen.add(child);
			JSONObject item = new JSONObject().put("t", type).put("n", child);
			if (type != 4) {
				item.put("sl", r.size()).put("sh", 0);
			}
			out.put(item);
		}
		return out;
	}

	/** 1074 lir: the number of entries in a directory; the pages follow with 1076. */
	static JSONObject listDir(StandInCamera c, JSONObject q) throws JSONException {
		String path = trim(q.getString("p"));
		JSONArray list = entries(c, path, q.optInt("st", 0), q.optInt("e", 240000));
		c.listings.put(path, list);
		return new JSONObject().put("li", new JSONObject().put("n", list.length()).put("t", q.optInt("m", 0)).put("u", q.optInt("st", 0)));
	}

	/** 1076 lp: entries s .. s+c-1 of the directory listed last. */
	static JSONObject listPage(StandInCamera c, JSONObject q) throws JSONException {
		String path = trim(q.getString("p"));
		JSONArray list = c.listings.get(path);
		if (list == null) {
			list = entries(c, path, 0, 240000);
		}
		JSONArray page = new JSONArray();
		for (int i = q.optInt("s", 0); i < list.length() && page.length() < q.optInt("c", 15); i++) {
			page.put(list.get(i));
		}
		return new JSONObject().put("dir", new JSONObject().put("n", path).put("l", page));
	}

	/** The recording stored under that path, or null. */
	static Rec file(StandInCamera c, String path) {
		String root = root(c);
		for (Rec r : c.card) {
			if ((r.dir(root) + "/" + r.name()).equals(path)) {
				return r;
			}
		}
		return null;
	}

	private static final Pattern ALARM_PIC = Pattern.compile(
			Pattern.quote(PIC_ROOT) + "/(\\d{6})/(\\d{2})/(\\d{2})/(\\d{2})(\\d{2})\\.md\\.(\\*|i264)");

	/** The date and second of an alarm picture path, when the card holds that picture, else null. */
	static int[] alarmPicture(StandInCamera c, String path) {
		Matcher m = ALARM_PIC.matcher(path);
		if (!m.matches()) {
			return null;
		}
		int date = Integer.parseInt(m.group(1) + m.group(2));
		int sec = Integer.parseInt(m.group(3)) * 3600 + Integer.parseInt(m.group(4)) * 60 + Integer.parseInt(m.group(5));
		for (Rec r : c.card) {
			if (r.date == date && r.type == 1 && r.start <= sec && sec < r.end) {
				return new int[] {date, sec};
			}
		}
		for (long at : c.alarmPictures) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(at);
			if (StandInCamera.dateNum(cal) == date && StandInCamera.msOfDay(cal) / 1000 == sec) {
				return new int[] {date, sec};
			}
		}
		return null;
	}

	/** Reads the alarm times of the seed ("yyyy-MM-dd HH:mm:ss", camera-local). */
	static void seedAlarms(StandInCamera c, JSONArray alarms) throws JSONException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		for (int i = 0; alarms != null && i < alarms.length(); i++) {
			try {
				c.alarmPictures.add(f.parse(alarms.getString(i)).getTime());
			} catch (ParseException e) {
				throw new JSONException("bad alarm time " + alarms.getString(i));
			}
		}
	}

	/** 1078 rfop: delete a file, and the playback controls. */
	static JSONObject fileOp(StandInCamera c, JSONObject op) throws JSONException {
		int code = op.getInt("op");
		int ret = 0;
		StandInStream pb = c.playback;
		switch (code) {
		case 14: { // delete
			String path = op.optString("p");
			Rec r = file(c, path);
			if (r != null) {
				c.card.remove(r);
				for (JSONArray list : c.listings.values()) {
					for (int i = 0; i < list.length(); i++) {
						if (list.getJSONObject(i).optString("n").equals(r.name())) {
							list.remove(i);
							break;
						}
					}
				}
			} else if (c.fs.containsKey(path)) {
				deleteFile(c, path);
			} else {
				ret = -1;
			}
			break;
		}
		case 0: // play the day from a time on
			ret = pb == null ? -1 : pb.playAt(op.getInt("date"), seconds(op.getInt("time")));
			break;
		case 2: // backward, speed 0..4
		case 4: // forward, speed 0..4
			int speed = op.optInt("speed", 0);
			if (pb == null) {
				ret = -1;
			} else {
				pb.rate = code == 4 || speed == 0 ? (1 << speed) : -(1 << speed);
				pb.paused = false;
			}
			break;
		case 6: // stop the stream (the session stays open)
			if (pb != null) {
				pb.stopPlaying();
			}
			break;
		case 8: // seek, stm in microseconds
			ret = pb == null ? -1 : pb.seek(op.optLong("stm", 0) / 1000000L);
			break;
		case 20: // pause or resume
			if (pb == null) {
				ret = -1;
			} else {
				pb.paused = !pb.paused;
			}
			break;
		default:
			ret = -1;
		}
		return new JSONObject().put("ret", ret).put("rfop", new JSONObject().put("op", code));
	}

	/** Deleting a file the camera came with brings its factory version back. */
	static void deleteFile(StandInCamera c, String path) throws JSONException {
		c.fs.remove(path);
		String factory = c.factoryFiles().optString(path, null);
		if (factory != null) {
			c.fs.put(path, factory);
		}
	}

	/** 1082 FileCmd: the camera's file system (alarm sounds). */
	static JSONObject fileCmd(StandInCamera c, JSONObject q) throws JSONException {
		String cmd = q.optString("Cmd");
		String dest = q.optString("Dest");
		JSONObject out = new JSONObject().put("FileCmd", cmd).put("ret", 0);
		if (cmd.equals("FileSystem")) {
			return out.put("config", "/rom/config").put("custom", "/rom/custom");
		}
		if (cmd.equals("Info")) {
			Object f = c.fs.get(dest);
			if (f == null) {
				return out.put("ret", -1);
			}
			String src = f instanceof String && ((String) f).startsWith("->") ? ((String) f).substring(2) : dest;
			return out.put("FileInfo", new JSONObject().put("Name", dest.substring(dest.lastIndexOf('/') + 1))
					.put("Src", src).put("Size", size(c.fs.get(src))));
		}
		if (cmd.equals("List")) {
			JSONArray list = new JSONArray();
			String dir = trim(dest) + "/";
			for (Map.Entry<String, Object> e : c.fs.entrySet()) {
				String p = e.getKey();
				if (p.startsWith(dir) && p.indexOf('/', dir.length()) < 0) {
					list.put(new JSONObject().put("Name", p.substring(dir.length())).put("Size", size(e.getValue())));
				}
			}
			return out.put("Dest", dest).put("FileList", list);
		}
		if (cmd.equals("Del")) {
			if (!c.fs.containsKey(dest)) {
				return out.put("ret", -1);
			}
			c.fs.remove(dest);
			return out;
		}
		if (cmd.equals("Play")) {
			return out.put("ret", c.fs.containsKey(dest) ? 0 : -1);
		}
		if (cmd.equals("Link")) {
			String src = q.optString("Src");
			if (!src.startsWith("/")) {
				src = "/rom/custom/" + src;
			}
			if (!c.fs.containsKey(src) || (c.fs.containsKey(dest) && !"Force".equals(q.optString("Flag")))) {
				return out.put("ret", -1);
			}
			c.fs.put(dest, "->" + src);
			return out;
		}
		return out.put("ret", -1);
	}

	private static int size(Object f) {
		return f instanceof byte[] ? ((byte[]) f).length : f instanceof String ? ((String) f).length() : 0;
	}

	/** 1080: fetches the firmware from app_url, reports {"ret":610,"p":n}, then reboots with it. */
	static void upgrade(final StandInCamera c, JSONObject in) throws JSONException {
		final String url = StandInCamera.find(in, "app_url");
		final String ver = StandInCamera.find(in, "app_ver");
		if (url == null || url.isEmpty()) {
			c.reply(1080, StandInCamera.ret(-1));
			return;
		}
		c.reply(1080, StandInCamera.ret(0));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() != 200) {
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream image = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int n, last = -1;
					while ((n = in.read(buf)) > 0) {
						image.write(buf, 0, n);
						int p = total > 0 ? (int) (image.size() * 90L / total) : 0;
						if (p / 10 != last / 10) {
							progress(c, p);
							last = p;
						}
					}
					in.close();
					if (image.size() == 0) {
						throw new IOException("empty firmware");
					}
					for (int p = Math.max(last, 0) / 10 * 10 + 10; p <= 100; p += 10) {
						Thread.sleep(150);
						progress(c, p);
					}
					if (ver != null) {
						JSONObject info = c.settings.get(1094).getJSONObject("Dev.Info");
						info.put("AppVer", ver);
						info.put("Firm", ver);
					}
					NativeCaller.CALLBACKS.execute(new Runnable() {
						@Override
						public void run() {
							c.reboot(8);
						}
					});
				} catch (IOException | InterruptedException | JSONException e) {
					System.err.println("standin camera: upgrade from " + url + " failed: " + e);
					c.reply(1080, StandInCamera.ret(-1));
				}
			}
		}, "standin-upgrade").start();
	}

	private static void progress(StandInCamera c, int p) {
		try {
			c.reply(1080, new JSONObject().put("ret", 610).put("p", p));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
