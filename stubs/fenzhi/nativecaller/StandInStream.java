package fenzhi.nativecaller;

import java.util.Calendar;

import org.jcodec.common.model.Picture;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the camera stand-in (see NativeCaller): a camera's live stream (3006) or a playback
 * session of its SD card (IPCNetStartPlayback and the 1078 controls), each on its own thread.
 * Frames are coded with JCodec as they are sent; with soft decoding on they are also decoded again
 * (as the native library does) and handed on as RGB565.
 */
final class StandInStream implements Runnable {
	static final int LIVE_FPS = 5;
	static final int PLAYBACK_FPS = 5;
	static final int H264 = 35;
	static final int PCM = 20;

	private final StandInCamera cam;
	private final boolean isPlayback;
	private final Thread thread;
	private volatile boolean running = true;
	private int w, h;
	private StandInMedia.Encoder encoder;
	private StandInMedia.Decoder decoder;
	private volatile boolean newStream = true;
	private volatile boolean forceKey;
	private int frameNo;
	private long samples;

	// live
	volatile boolean video, audio;
	// playback
	volatile boolean playing, paused;
	/** Seconds of playback per second of time: 1, 2, 4 ... or negative for backward. */
	volatile int rate = 1;
	private volatile int date;
	private volatile double pos;
	/** When a single file is played, playback ends with it. */
	private volatile StandInCard.Rec only;

	private StandInStream(StandInCamera cam, boolean isPlayback, int w, int h) {
		this.cam = cam;
		this.isPlayback = isPlayback;
		this.w = w;
		this.h = h;
		thread = new Thread(this, (isPlayback ? "standin-playback-" : "standin-live-") + cam.did);
		thread.setDaemon(true);
	}

	static StandInStream live(StandInCamera cam, boolean sub) {
		int[] wh = size(cam, sub);
		StandInStream s = new StandInStream(cam, false, wh[0], wh[1]);
		s.thread.start();
		return s;
	}

	/**
	 * The size of the main (0) or sub (1) stream as the camera's encoder config (1056) sets it, at
	 * most 640x360 (the stand-in codes in software); 640x360 and 320x180 when it sets none.
	 */
	static int[] size(StandInCamera cam, boolean sub) {
		int[] wh = sub ? new int[] {320, 180} : new int[] {640, 360};
		JSONObject cfg = cam.settings.get(1056);
		JSONArray streams = cfg == null ? null : cfg.optJSONArray("VideoEncode");
		JSONObject enc = streams == null ? null : streams.optJSONObject(sub ? 1 : 0);
		if (enc != null && enc.optInt("Witdh") >= 64 && enc.optInt("Height") >= 64) {
			wh[0] = Math.min(640, enc.optInt("Witdh")) & ~1;
			wh[1] = Math.min(360, enc.optInt("Height")) & ~1;
		}
		return wh;
	}

	static StandInStream playback(StandInCamera cam) {
		StandInStream s = new StandInStream(cam, true, StandInCard.FILE_W, StandInCard.FILE_H);
		s.thread.start();
		return s;
	}

	synchronized void setSub(boolean sub) {
		int[] wh = size(cam, sub);
		if (wh[0] != w || wh[1] != h) {
			w = wh[0];
			h = wh[1];
			newStream = true;
		}
	}

	void forceKeyFrame() {
		forceKey = true;
	}

	void finish() {
		running = false;
		thread.interrupt();
	}

	/** A path naming a recording plays that file; anything else ("/", "", a date) waits for op 0. */
	void open(String path) {
		StandInCard.Rec r = path == null ? null : StandInCard.file(cam, path);
		if (r != null) {
			play(r, r.date, r.start);
		}
	}

	/** Plays the day from sec on (the first recording at or after it). */
	int playAt(int day, int sec) {
		for (StandInCard.Rec r : cam.card) {
			if (r.date == day && r.end > sec) {
				play(null, day, Math.max(sec, r.start));
				return 0;
			}
		}
		return -1;
	}

	/** Plays from that second of the day at normal speed, only that file when one is given. */
	private void play(StandInCard.Rec file, int day, int sec) {
		only = file;
		date = day;
		pos = sec;
		rate = 1;
		paused = false;
		playing = true;
		newStream = true;
	}

	/** Seek: seconds into the played file, or the second of the shown day. */
	int seek(long sec) {
		if (date == 0) {
			return -1;
		}
		StandInCard.Rec f = only;
		pos = f != null ? Math.min(f.end - 1, f.start + sec) : Math.max(0, Math.min(86399, sec));
		playing = true;
		newStream = true;
		return 0;
	}

	void stopPlaying() {
		playing = false;
	}

	@Override
	public void run() {
		int fps = isPlayback ? PLAYBACK_FPS : LIVE_FPS;
		long period = 1000 / fps;
		long next = System.currentTimeMillis();
		while (running) {
			try {
				long now = System.currentTimeMillis();
				if (next > now) {
					Thread.sleep(next - now);
				}
				next += period;
				if (System.currentTimeMillis() - next > 1000) {
					next = System.currentTimeMillis(); // fell behind: drop frames instead of rushing
				}
				if (isPlayback) {
					playbackTick(fps);
				} else {
					liveTick();
				}
			} catch (InterruptedException e) {
				break;
			} catch (RuntimeException e) {
				System.err.println("standin camera: stream of " + cam.did + " failed: " + e);
				e.printStackTrace();
			}
		}
	}

	private synchronized byte[] code(Picture p) {
		if (newStream || encoder == null) {
			encoder = new StandInMedia.Encoder(StandInMedia.KEY_INTERVAL);
			decoder = null;
			newStream = false;
			forceKey = false;
		} else if (forceKey) {
			encoder = new StandInMedia.Encoder(StandInMedia.KEY_INTERVAL);
			forceKey = false;
		}
		return encoder.encode(p);
	}

	/** The library's soft decoding: the access unit decoded again, as RGB565 (null when it fails). */
	private byte[] decode(byte[] au, int[] wh) {
		if (decoder == null) {
			if (!encoder.lastWasKey) {
				return null;
			}
			decoder = new StandInMedia.Decoder();
		}
		byte[] yuv = decoder.decode(au, au.length, wh);
		if (yuv == null) {
			return null;
		}
		byte[] rgb = new byte[wh[0] * wh[1] * 2];
		StandInMedia.yuv420ToRgb565(yuv, rgb, wh[0], wh[1]);
		return rgb;
	}

	private void liveTick() {
		Calendar c = cam.calendar();
		long ms = StandInCamera.msOfDay(c);
		int sec = (int) (ms / 1000);
		if (video) {
			byte[] au = code(StandInMedia.picture(w, h, cam.color, ms));
			boolean key = encoder.lastWasKey;
			int n = frameNo++;
			NativeCaller.callback("OnIPCNetVideoData", cam.did, 0, n, au, au.length, 0, key ? 1 : 0, H264, w, h);
			if (cam.softDecode) {
				int[] wh = new int[2];
				byte[] rgb = decode(au, wh);
				if (rgb != null) {
					NativeCaller.callback("VideoData", cam.did, rgb, 1, rgb.length, wh[0], wh[1], sec, (short) H264, n,
							key ? 1 : 0, 0);
				}
			}
		}
		int chunks = audio ? audioDue() : 0;
		for (int i = 0; i < chunks; i++) {
			NativeCaller.callback("OnIPCNetAudioData", cam.did, 0, nextChunk(), PCM, StandInMedia.AUDIO_CHUNK, 0, sec);
		}
	}

	private long audioSince = -1;

	/** How many 40 ms chunks of sound are due by now (at most a second's worth behind). */
	private int audioDue() {
		long now = System.currentTimeMillis();
		if (audioSince < 0 || now - audioSince > 1000) {
			audioSince = now - 1000 / LIVE_FPS;
		}
		int n = (int) ((now - audioSince) * StandInMedia.SAMPLE_RATE / 1000 / (StandInMedia.AUDIO_CHUNK / 2));
		audioSince += n * (StandInMedia.AUDIO_CHUNK / 2) * 1000L / StandInMedia.SAMPLE_RATE;
		return n;
	}

	private byte[] nextChunk() {
		byte[] pcm = StandInMedia.pcm(samples, StandInMedia.AUDIO_CHUNK / 2);
		samples += StandInMedia.AUDIO_CHUNK / 2;
		return pcm;
	}

	private void playbackTick(int fps) {
		if (!playing || paused) {
			lastTick = -1;
			return;
		}
		StandInCard.Rec r = at();
		if (r == null) {
			playing = false; // nothing recorded further on this day
			return;
		}
		int sec = (int) pos;
		long utc = utcSeconds(date, sec);
		byte[] au = code(StandInMedia.picture(w, h, cam.color, (long) (pos * 1000)));
		boolean key = encoder.lastWasKey;
		int n = frameNo++;
		NativeCaller.callback("CallBack_PalybackH264Data", cam.did, au, H264, au.length, n, (short) (key ? 1 : 0), sec, n);
		if (cam.softDecode) {
			int[] wh = new int[2];
			byte[] rgb = decode(au, wh);
			if (rgb != null) {
				NativeCaller.callback("OnIPCNetPlaybackAvData", cam.did, rgb, 1, rgb.length, n, wh[0], wh[1], (int) utc);
			}
		} else {
			NativeCaller.callback("OnIPCNetPlaybackAvData", cam.did, au, H264, au.length, n, w, h, (int) utc);
		}
		int chunks = audioDue();
		for (int i = 0; rate == 1 && i < chunks; i++) { // sound only at normal speed
			NativeCaller.callback("OnIPCNetPlaybackAvData", cam.did, nextChunk(), PCM, StandInMedia.AUDIO_CHUNK, 0, 0, 0, (int) utc);
		}
		long now = System.currentTimeMillis();
		// the position follows the clock (frames that could not be made in time are dropped)
		pos += rate * (lastTick < 0 ? 1.0 / fps : Math.min(1000, now - lastTick) / 1000.0);
		lastTick = now;
	}

	private long lastTick = -1;

	/** The recording at the play position; across a gap it moves on to the next one (or back). */
	private StandInCard.Rec at() {
		StandInCard.Rec f = only;
		if (f != null) {
			return pos >= f.start && pos < f.end ? f : null;
		}
		StandInCard.Rec best = null;
		for (StandInCard.Rec r : cam.card) {
			if (r.date != date) {
				continue;
			}
			if (r.start <= pos && pos < r.end) {
				return r;
			}
			if (rate > 0 && r.start > pos && best == null) {
				best = r;
			}
			if (rate < 0 && r.end <= pos) {
				best = r;
			}
		}
		if (best != null) {
			pos = rate > 0 ? best.start : best.end - 0.001;
		}
		return best;
	}

	/** The camera-local wall-clock time of that day and second, counted as if it were UTC. */
	static long utcSeconds(int date, int sec) {
		Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(date / 10000, date / 100 % 100 - 1, date % 100);
		return c.getTimeInMillis() / 1000 + sec;
	}
}
