package voice.encoder;

import java.nio.charset.StandardCharsets;

import voice.StringEncoder;

/**
 * Stand-in for the sound-wave library's data encoder (the library is not served by a registry).
 * Data become a text of hex digits, which VoicePlayer plays as tones: the info type byte
 * (1 = network name and password), then each text as its byte count and its bytes, the bytes
 * made by the StringEncoder that was set. voice.decoder.DataDecoder reads it back.
 */
public class DataEncoder {
	private static StringEncoder stringEncoder;

	public static void setStringEncoder(StringEncoder encoder) {
		stringEncoder = encoder;
	}

	public static String encodeSSIDWiFi(String ssid, String pwd) {
		StringBuilder text = new StringBuilder();
		appendByte(text, 1);
		appendText(text, ssid);
		appendText(text, pwd);
		return text.toString();
	}

	private static void appendText(StringBuilder text, String s) {
		byte[] bytes = stringEncoder != null ? stringEncoder.string2Bytes(s) : s.getBytes(StandardCharsets.UTF_8);
		appendByte(text, bytes.length);
		for (byte b : bytes) {
			appendByte(text, b);
		}
	}

	private static void appendByte(StringBuilder text, int b) {
		text.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
	}
}
