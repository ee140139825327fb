package voice.decoder;

/**
 * Stand-in for the sound-wave library's recognizer callbacks (see VoiceRecognizer): a code's
 * start was heard (with the start tone's strength), and its end (with the result: 0 when its
 * check digit matched, and the hex text heard).
 */
public interface VoiceRecognizerListener {
	void onRecognizeStart(float magnitude);

	void onRecognizeEnd(float magnitude, int errorCode, String text);
}
