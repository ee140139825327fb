package fenzhi.nativecaller;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the camera vendor's native P2P library (a JNI library in the real product) and for
 * the cameras behind it. Nothing leaves this JVM: the cameras are simulated from the data file
 * {@code <standin.dir>/cameras.json} (system property {@code standin.dir}, default {@code stubs}).
 *
 * <p>Like the native library, every callback goes by method name (reflection) to the object handed
 * to {@link #IPCNetInit(Object)} (DemoApplication), always from the stand-in's own threads.
 *
 * <p>Data file: {@code defaults} holds what every camera starts with, a camera entry what differs.
 * {@code settings}: per get command code, the JSON that command answers with (the card's size in
 * 1072's DiskInfo.Total, in MB); {@code components} (1547), {@code files} (the camera's own
 * files, {@code "->path"} a link). A camera has {@code did, name, user, password} (factory
 * password), {@code online}, {@code lan} (answers the LAN search with {@code ip, mac, devType}),
 * {@code ap} (waits for Wi-Fi provisioning), {@code color} (its picture's background),
 * {@code sdcard.recordings} (periods {@code daysAgo} or {@code date}, {@code start, end} in
 * camera-local hhmmss, {@code type} 0 common / 1 motion / 2 sound; or {@code minutesAgo, minutes}
 * counted back from the start) and {@code alarms} (times of alarm pictures besides those of the
 * motion recordings). A set is merged into the stored JSON of its get code and answered
 * {@code {"ret":0}} ({@code 602}, "network restarts", for 1040, 1112, 1535; an OSD set 1503 with
 * {@code SetDefault} brings back the data file's labels instead). The cameras live in
 * memory from {@link #IPCNetInit} until {@link #Free()}.
 *
 * <p>Formats:
 * <ul>
 * <li>Status {@code OnIPCNetStatus(did, code)}: 0 online, -4 unknown id, -26 wrong password,
 *     -1 offline (also while a camera reboots). Commands need a connected camera.</li>
 * <li>Command replies {@code OnIPCNetCmdResult(did, cmd + 1, utf8 json)}.</li>
 * <li>Live video (3006 {@code REQUEST_STREAM_CMD_t}: {@code flag} 0 start / 1 stop, {@code cmd_type}
 *     1 video / 2 audio, {@code stream_type} 0 main / 1 sub, sized as the encoder config 1056 says,
 *     at most 640x360):
 *     {@code OnIPCNetVideoData(did, channel, frameNo, h264, len, 0, keyFrame ? 1 : 0, 35, w, h)}: one
 *     H.264 access unit in Annex-B (start codes 00 00 00 01); key frames begin with SPS and PPS and
 *     come first and every {@value StandInMedia#KEY_INTERVAL} frames; type 35 = H.264 (as the alarm
 *     pictures' codec id). When soft decoding is on for the camera ({@link #SetSoftDecode}, the
 *     default) each frame is also handed on decoded: {@code VideoData(did, rgb565, 1, len, w, h,
 *     secondOfDay, 35, frameNo, keyFrame ? 1 : 0, 0)}.</li>
 * <li>Audio: 16-bit signed little-endian mono PCM at 8000 Hz in chunks of 640 bytes (40 ms):
 *     {@code OnIPCNetAudioData(did, 0, pcm, 20, len, 0, secondOfDay)} for live and
 *     {@code OnIPCNetPlaybackAvData(did, pcm, 20, len, 0, 0, 0, utcSec)} for playback (type 20 =
 *     PCM, inside DemoApplication's audio range 20..30).</li>
 * <li>Playback ({@link #IPCNetStartPlayback}, then 1078 {@code rfop}: op 0 play from date/time,
 *     2/4 speed backward/forward, 6 stop, 8 seek {@code stm} in microseconds, 20 pause/resume):
 *     video through {@code OnIPCNetPlaybackAvData(did, buf, type, len, frameNo, w, h, utcSec)}:
 *     soft decoding on: type 1 = RGB565 pixels; off: type 35 = H.264 access unit as live. Every
 *     frame also as H.264 through {@code CallBack_PalybackH264Data(did, h264, 35, len, frameNo,
 *     keyFrame ? 1 : 0, secondOfDay, index)}. {@code utcSec} is the camera's local wall-clock time
 *     counted as if it were UTC, so {@code utcSec % 86400} is the second of the day.</li>
 * <li>RGB565: 2 bytes a pixel, little-endian (as {@code Bitmap.copyPixelsFromBuffer} reads
 *     RGB_565). YUV420 from {@link #DecodeH264Frame}: planar I420 (Y, then U, then V).</li>
 * <li>Snapshot (1474): a JPEG through {@code OnIPCNetSnapshot(did, viCh, jpeg, len, pts)}.</li>
 * <li>Files: SD-card recordings are MP4 (H.264, 1 frame a second, 320x180), one file a minute,
 *     {@code <root>/<yyyyMM>/<dd>/<hhmmss>-<hhmmss>_<type>.mp4} (root = DiskInfo.Path); alarm
 *     pictures are single H.264 key frames,
 *     {@code /mnt/s0/pic/vi0/<yyyyMM>/<dd>/<HH>/<mmss>.md.i264}, for each second of a motion
 *     recording and each of {@code alarms}. A download ({@link #IPCNetGetFileFromDevice}; a
 *     trailing {@code *} of either path stands for the file's extension) writes
 *     {@code <local>.dln} (the device path) until it is complete and reports
 *     {@code OnIPCNetTransferFileProgressCallback(percent, did, localPath, 1, error, bytesDone)},
 *     error 0 or -1; an upload ({@link #IPCNetSendFileToDevice}) the same with type 0.</li>
 * <li>Wi-Fi provisioning of the cameras waiting for a network: see StandInProvisioning (only
 *     with the system property {@code standin.provisioning=true}).</li>
 * <li>LAN search: {@code OnIPCNetSearchResult({"MAC","devName","UID","IP","devType"})} for each LAN
 *     camera about once a second until {@link #IPCNetStopSearchDevice()}.</li>
 * </ul>
 */
public class NativeCaller {
	private static volatile Object sReceiver;
	/** Command replies, status and search results leave from this thread, in order. */
	static final ScheduledExecutorService CALLBACKS = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "standin-camera-callbacks");
			t.setDaemon(true);
			return t;
		}
	});

	/** Calls the receiver's method of that name with these arguments, on the calling thread. */
	static void callback(String name, Object... args) {
		Object receiver = sReceiver;
		if (receiver == null) {
			return;
		}
		for (Method m : receiver.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				try {
					m.invoke(receiver, args);
				} catch (Exception e) {
					System.err.println("standin camera: callback " + name + " failed: " + e);
					e.printStackTrace();
				}
				return;
			}
		}
	}

	/** Queues a callback on the callbacks thread. */
	static void post(final String name, final Object... args) {
		CALLBACKS.execute(new Runnable() {
			@Override
			public void run() {
				callback(name, args);
			}
		});
	}

	public static int IPCNetInit(Object receiver) {
		if (sReceiver != null && sReceiver != receiver) {
			// the app started again (a new process, or a new test): the cameras start afresh
			Free();
		}
		sReceiver = receiver;
		StandInCamera.all();
		StandInProvisioning.start();
		return 0;
	}

	/**
	 * Releases the library: sessions, streams, transfers and the search end, and the simulated
	 * cameras with them; the next {@link #IPCNetInit} starts them afresh from the data file.
	 */
	public static int Free() {
		StandInSearch.stop();
		StandInProvisioning.stop();
		StandInCamera.reset();
		sReceiver = null;
		return 0;
	}

	public static int IPCNetConnect(String did, String user, String pwd) {
		return StandInCamera.connect(did, user, pwd);
	}

	public static int IPCNetDisconnect(String did) {
		StandInCamera c = StandInCamera.find(did);
		if (c == null) {
			return -4;
		}
		// after the commands sent before it, as a session's sends reach the camera before it closes
		CALLBACKS.execute(c::disconnect);
		return 0;
	}

	public static int IPCNetSendJsonCmd(String did, int cmd, String json) {
		StandInCamera c = StandInCamera.session(did);
		if (c == null) {
			return -1;
		}
		return c.command(cmd, json);
	}

	public static int IPCNetStartSearchDevice() {
		StandInSearch.start();
		return 0;
	}

	public static int IPCNetStopSearchDevice() {
		StandInSearch.stop();
		return 0;
	}

	public static int IPCNetStartTalk(String did) {
		StandInCamera c = StandInCamera.session(did);
		return c == null ? -1 : c.talk(true);
	}

	public static int IPCNetSendTalkData(String did, byte[] data, int len) {
		StandInCamera c = StandInCamera.session(did);
		return c == null ? -1 : c.talkData(data, len);
	}

	public static int IPCNetStopTalk(String did) {
		StandInCamera c = StandInCamera.session(did);
		return c == null ? -1 : c.talk(false);
	}

	public static int SetSoftDecode(String did, int soft) {
		StandInCamera c = StandInCamera.find(did);
		if (c == null) {
			return -4;
		}
		c.softDecode = soft != 0;
		return 0;
	}

	public static int IPCNetStartPlayback(String did, String pathOrDate) {
		StandInCamera c = StandInCamera.session(did);
		return c == null ? -1 : c.startPlayback(pathOrDate);
	}

	public static int IPCNetStopPlayback(String did) {
		StandInCamera c = StandInCamera.find(did);
		if (c == null) {
			return -4;
		}
		c.stopPlayback();
		return 0;
	}

	public static int IPCNetGetFileFromDevice(String did, String devPath, String localPath) {
		StandInCamera c = StandInCamera.session(did);
		return c == null ? -1 : StandInTransfer.download(c, devPath, localPath);
	}

	public static int IPCNetStopGetFileFromDevice(String did, String devPath, String localPath) {
		return StandInTransfer.stop(did, localPath);
	}

	public static int IPCNetSendFileToDevice(String did, String localPath, String devPath) {
		StandInCamera c = StandInCamera.session(did);
		return c == null ? -1 : StandInTransfer.upload(c, localPath, devPath);
	}

	public static int IPCNetStopSendFileToDevice(String did, String localPath, String devPath) {
		return StandInTransfer.stop(did, localPath);
	}

	/**
	 * Decodes one H.264 access unit (which must carry its SPS and PPS, as key frames do) into
	 * planar YUV420. Returns the number of bytes written, or -1 when it cannot be decoded or does
	 * not fit {@code outYuv}; {@code outWH} gets width and height.
	 */
	public static int DecodeH264Frame(byte[] in, int flag, byte[] outYuv, int inLen, int[] outWH) {
		return StandInMedia.decodeKeyFrame(in, inLen, outYuv, outWH);
	}

	/** No H.265 decoder is to be had here: nothing is decoded and -1 says so. */
	public static int DecodeH265Frame(byte[] in, int flag, byte[] outYuv, int inLen, int[] outWH) {
		if (outWH != null && outWH.length >= 2) {
			outWH[0] = 0;
			outWH[1] = 0;
		}
		return -1;
	}

	/** Planar YUV420 (I420) of w x h to little-endian RGB565. */
	public static int YUV4202RGB565(byte[] yuv, byte[] rgb, int w, int h) {
		return StandInMedia.yuv420ToRgb565(yuv, rgb, w, h);
	}
}
