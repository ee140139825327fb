package voice.encoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import voice.decoder.VoiceRecognizer;

/**
 * Stand-in for the sound-wave library's player (the library is not served by a registry). It
 * plays a hex text (see DataEncoder) as tones through an AudioTrack: one tone of SYMBOL_MS a
 * symbol, the frequencies set with setFreqs, the first 16 for the digits 0-f and three more for
 * the start, "same digit again" and the end. A code is: start, the digits (a digit equal to the
 * one before is played as "same again", so that each tone differs from the last), a check digit
 * (the digits' sum modulo 16), end. voice.decoder.VoiceRecognizer hears it back. Whatever is
 * played also reaches the recognizers listening in this process (VoiceRecognizer.hear): there is
 * no air between a phone and a camera here.
 */
public class VoicePlayer {
	private static final String TAG = "VoicePlayer";
	public static final int SAMPLE_RATE = 44100;
	public static final int SYMBOL_MS = 50;
	public static final int START = 16;
	public static final int REPEAT = 17;
	public static final int END = 18;

	private int[] freqs;
	private VoicePlayerListener listener;
	private volatile Thread playThread;

	public void setFreqs(int[] freqs) {
		this.freqs = freqs.clone();
	}

	public void setListener(VoicePlayerListener listener) {
		this.listener = listener;
	}

	/** Plays the text playCount times, each followed by muteInterval milliseconds of silence. */
	public void play(final String text, final int playCount, final int muteInterval) {
		stop();
		final short[] code = tones(text);
		final short[] silence = new short[SAMPLE_RATE * muteInterval / 1000];
		Thread thread = new Thread("VoicePlayer") {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPlayStart(VoicePlayer.this);
				}
				AudioTrack track = null;
				try {
					int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
							AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096), AudioTrack.MODE_STREAM);
					track.play();
					for (int i = 0; i < playCount && playThread == this; i++) {
						write(track, code);
						write(track, silence);
					}
					track.stop();
				} catch (RuntimeException e) {
					Log.e(TAG, "cannot play", e);
				} finally {
					if (track != null) {
						track.release();
					}
				}
				boolean ended = playThread == this;
				if (ended) {
					playThread = null;
				}
				if (ended && listener != null) {
					listener.onPlayEnd(VoicePlayer.this);
				}
			}
		};
		playThread = thread;
		thread.start();
	}

	public void stop() {
		playThread = null;
	}

	private void write(AudioTrack track, short[] pcm) {
		track.write(pcm, 0, pcm.length);
		VoiceRecognizer.hear(pcm, SAMPLE_RATE);
	}

	private short[] tones(String text) {
		int[] symbols = new int[text.length() + 3];
		int n = 0;
		int sum = 0;
		symbols[n++] = START;
		int last = -1;
		for (int i = 0; i < text.length(); i++) {
			int digit = Character.digit(text.charAt(i), 16);
			sum += digit;
			symbols[n++] = digit == last ? REPEAT : digit;
			last = symbols[n - 1] == REPEAT ? -1 : digit;
		}
		int check = sum % 16;
		symbols[n++] = check == last ? REPEAT : check;
		symbols[n++] = END;

		int perSymbol = SAMPLE_RATE * SYMBOL_MS / 1000;
		int fade = perSymbol / 10;
		short[] pcm = new short[n * perSymbol];
		for (int s = 0; s < n; s++) {
			double step = 2 * Math.PI * freqs[symbols[s]] / SAMPLE_RATE;
			for (int i = 0; i < perSymbol; i++) {
				double gain = Math.min(1.0, Math.min(i, perSymbol - 1 - i) / (double) fade);
				pcm[s * perSymbol + i] = (short) (Math.sin(step * i) * gain * 16000);
			}
		}
		return pcm;
	}
}
