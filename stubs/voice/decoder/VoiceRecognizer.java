package voice.decoder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import voice.encoder.VoicePlayer;

/**
 * Stand-in for the sound-wave library's recognizer (the library is not served by a registry):
 * it hears the tones voice.encoder.VoicePlayer plays and hands the code's hex text to its
 * listener. It measures each tone's strength at every frequency set with setFreqs (Goertzel)
 * and takes the strongest. There is no microphone that hears a phone here: a started recognizer
 * hears what the VoicePlayers of this process play (hear), as a camera beside the phone would.
 */
public class VoiceRecognizer {
	private static final List<VoiceRecognizer> listening = new CopyOnWriteArrayList<>();
	private static final float SILENCE = 0.02f;

	private final int sampleRate;
	private int[] freqs;
	private VoiceRecognizerListener listener;
	private StringBuilder digits;
	private int previous;

	public VoiceRecognizer(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setFreqs(int[] freqs) {
		this.freqs = freqs.clone();
	}

	public void setListener(VoiceRecognizerListener listener) {
		this.listener = listener;
	}

	public void start() {
		listening.add(this);
	}

	public void stop() {
		listening.remove(this);
	}

	/** Sound played in this process, heard by every started recognizer of the same sample rate. */
	public static void hear(short[] pcm, int sampleRate) {
		for (VoiceRecognizer recognizer : listening) {
			if (recognizer.sampleRate == sampleRate) {
				recognizer.recognize(pcm);
			}
		}
	}

	private synchronized void recognize(short[] pcm) {
		int window = sampleRate * VoicePlayer.SYMBOL_MS / 1000;
		for (int at = 0; at + window <= pcm.length; at += window) {
			int best = -1;
			double bestMagnitude = 0;
			for (int f = 0; f < freqs.length; f++) {
				double magnitude = magnitude(pcm, at, window, freqs[f]);
				if (magnitude > bestMagnitude) {
					bestMagnitude = magnitude;
					best = f;
				}
			}
			symbol(bestMagnitude < SILENCE ? -1 : best, (float) bestMagnitude);
		}
	}

	private void symbol(int symbol, float magnitude) {
		if (symbol == VoicePlayer.START) {
			if (digits == null) {
				digits = new StringBuilder();
				previous = -1;
				if (listener != null) {
					listener.onRecognizeStart(magnitude);
				}
			}
		} else if (digits == null) {
			return;
		} else if (symbol == VoicePlayer.END && digits.length() > 0) {
			String text = digits.substring(0, digits.length() - 1);
			int sum = 0;
			for (int i = 0; i < text.length(); i++) {
				sum += Character.digit(text.charAt(i), 16);
			}
			int check = Character.digit(digits.charAt(digits.length() - 1), 16);
			digits = null;
			if (listener != null) {
				listener.onRecognizeEnd(magnitude, sum % 16 == check ? 0 : 1, text);
			}
		} else if (symbol >= 0 && symbol < 16 || symbol == VoicePlayer.REPEAT && previous >= 0) {
			previous = symbol == VoicePlayer.REPEAT ? previous : symbol;
			digits.append(Character.forDigit(previous, 16));
		} else {
			digits = null; // silence or a tone out of place: the code is lost
		}
	}

	private double magnitude(short[] pcm, int at, int length, int freq) {
		double coeff = 2 * Math.cos(2 * Math.PI * freq / sampleRate);
		double s1 = 0;
		double s2 = 0;
		for (int i = at; i < at + length; i++) {
			double s0 = pcm[i] / 32768.0 + coeff * s1 - s2;
			s2 = s1;
			s1 = s0;
		}
		return Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - coeff * s1 * s2)) * 2 / length;
	}
}
