package voice.encoder;

/** Stand-in for the sound-wave library's player callbacks (see VoicePlayer). */
public interface VoicePlayerListener {
	void onPlayStart(VoicePlayer player);

	void onPlayEnd(VoicePlayer player);
}
