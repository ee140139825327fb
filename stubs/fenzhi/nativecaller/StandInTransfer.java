package fenzhi.nativecaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the camera stand-in (see NativeCaller): file transfers between the phone and a camera,
 * each on its own thread, with progress through OnIPCNetTransferFileProgressCallback(percent, did,
 * localPath, type 1 download / 0 upload, error 0 / -1, bytes done). A download keeps the device
 * path in {@code <local>.dln} until it is complete, so that a stopped one can be resumed with an
 * empty device path; it goes on from the bytes already written.
 */
final class StandInTransfer implements Runnable {
	private static final Map<String, StandInTransfer> RUNNING = new ConcurrentHashMap<String, StandInTransfer>();
	private static final int STEPS = 10;

	private final StandInCamera cam;
	private final String devPath;
	private final File local;
	private final boolean upload;
	private final String key;
	private volatile boolean stopped;

	private StandInTransfer(StandInCamera cam, String devPath, File local, boolean upload) {
		this.cam = cam;
		this.devPath = devPath;
		this.local = local;
		this.upload = upload;
		key = cam.did + "|" + local.getPath();
	}

	static int download(StandInCamera c, String devPath, String localPath) {
		if (localPath == null || localPath.isEmpty()) {
			return -1;
		}
		File dln = new File(localPath + ".dln");
		if (devPath == null || devPath.isEmpty()) {
			try {
				devPath = new String(Files.readAllBytes(dln.toPath()), StandardCharsets.UTF_8).trim();
			} catch (IOException e) {
				return -1;
			}
		}
		String ext = ext(c, devPath);
		if (ext == null) {
			return -1;
		}
		if (localPath.endsWith("*")) {
			localPath = localPath.substring(0, localPath.length() - 1) + ext;
		}
		File local = new File(localPath);
		if (RUNNING.containsKey(c.did + "|" + local.getPath())) {
			return -1;
		}
		if (devPath.endsWith("*")) {
			devPath = devPath.substring(0, devPath.length() - 1) + ext;
		}
		File parent = local.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			Files.write(new File(local.getPath() + ".dln").toPath(), devPath.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			return -1;
		}
		start(new StandInTransfer(c, devPath, local, false));
		return 0;
	}

	static int upload(StandInCamera c, String localPath, String devPath) {
		File local = new File(localPath == null ? "" : localPath);
		if (!local.isFile() || devPath == null || devPath.isEmpty()) {
			return -1;
		}
		start(new StandInTransfer(c, devPath, local, true));
		return 0;
	}

	private static void start(StandInTransfer t) {
		RUNNING.put(t.key, t);
		Thread th = new Thread(t, "standin-transfer");
		th.setDaemon(true);
		th.start();
	}

	static int stop(String did, String localPath) {
		int ret = -1;
		for (StandInTransfer t : RUNNING.values()) {
			if (t.cam.did.equalsIgnoreCase(did) && localPath != null
					&& (t.local.getPath().equals(localPath) || t.local.getPath().startsWith(localPath.replace("*", "")) && localPath.endsWith("*"))) {
				t.stopped = true;
				RUNNING.remove(t.key);
				ret = 0;
			}
		}
		return ret;
	}

	static void stopAll(String did) {
		for (StandInTransfer t : RUNNING.values()) {
			if (t.cam.did.equals(did)) {
				t.stopped = true;
				RUNNING.remove(t.key);
			}
		}
	}

	/** The extension of the file at that device path (a trailing * is looked up), null if none. */
	private static String ext(StandInCamera c, String devPath) {
		if (StandInCard.alarmPicture(c, devPath) != null) {
			return "i264";
		}
		if (StandInCard.file(c, devPath) != null || c.fs.containsKey(devPath)) {
			int dot = devPath.lastIndexOf('.');
			return dot < 0 ? "" : devPath.substring(dot + 1);
		}
		return null;
	}

	/** The content of a file on the camera. */
	private byte[] content() throws IOException {
		int[] pic = StandInCard.alarmPicture(cam, devPath);
		if (pic != null) {
			return new StandInMedia.Encoder(1).encode(StandInMedia.picture(640, 360, cam.color, pic[1] * 1000L));
		}
		StandInCard.Rec r = StandInCard.file(cam, devPath);
		if (r != null) {
			return StandInMedia.mp4(StandInCard.FILE_W, StandInCard.FILE_H, cam.color, r.start * 1000L, r.end - r.start,
					StandInCard.FILE_FPS, r.size());
		}
		Object f = cam.fs.get(devPath);
		if (f instanceof String && ((String) f).startsWith("->")) {
			f = cam.fs.get(((String) f).substring(2));
		}
		if (f instanceof byte[]) {
			return (byte[]) f;
		}
		if (f instanceof String) {
			return ((String) f).getBytes(StandardCharsets.UTF_8);
		}
		throw new IOException("no file " + devPath + " on " + cam.did);
	}

	private void progress(int percent, int error, long done) {
		NativeCaller.callback("OnIPCNetTransferFileProgressCallback", percent, cam.did, local.getPath(), upload ? 0 : 1,
				error, (int) done);
	}

	@Override
	public void run() {
		try {
			byte[] data = upload ? Files.readAllBytes(local.toPath()) : content();
			long done = upload || !local.isFile() ? 0 : Math.min(local.length(), data.length);
			int chunk = Math.max(1, data.length / STEPS);
			OutputStream out = upload ? null : new FileOutputStream(local, done > 0);
			try {
				while (done < data.length && !stopped) {
					Thread.sleep(100);
					int n = (int) Math.min(chunk, data.length - done);
					if (out != null) {
						out.write(data, (int) done, n);
						out.flush();
					}
					done += n;
					if (done < data.length && !stopped) {
						progress((int) (done * 100 / data.length), 0, done);
					}
				}
			} finally {
				if (out != null) {
					out.close();
				}
			}
			if (stopped) {
				return;
			}
			if (upload) {
				cam.fs.put(devPath, data);
			} else {
				new File(local.getPath() + ".dln").delete();
			}
			RUNNING.remove(key);
			progress(100, 0, done);
		} catch (IOException | RuntimeException e) {
			System.err.println("standin camera: transfer " + devPath + " failed: " + e);
			RUNNING.remove(key);
			progress(0, -1, 0);
		} catch (InterruptedException e) {
			RUNNING.remove(key);
		}
	}
}
