package voice.decoder;

import java.nio.charset.StandardCharsets;

import voice.SSIDWiFiInfo;
import voice.StringEncoder;
import voice.WiFiInfo;

/**
 * Stand-in for the sound-wave library's data decoder (the library is not served by a registry):
 * reads the hex text that voice.encoder.DataEncoder makes (and VoiceRecognizer hears), given as
 * its bytes, from the digit at offset on. The first byte is the info type: 0 an access point's
 * MAC (6 bytes) and password, 1 a network's name and password, 3 a text; a text is its byte
 * count and its bytes, turned into a String by the StringEncoder that was set.
 */
public class DataDecoder {
	private static StringEncoder stringDecoder;

	public static void setStringDecoder(StringEncoder decoder) {
		stringDecoder = decoder;
	}

	/** The info type, or -1 when the data are no hex text. */
	public static int decodeInfoType(byte[] data) {
		return data.length >= 2 ? byteAt(data, 0) : -1;
	}

	public static String decodeString(int offset, byte[] data) {
		return text(toBytes(offset, data), 1);
	}

	public static SSIDWiFiInfo decodeSSIDWiFi(int offset, byte[] data) {
		byte[] bytes = toBytes(offset, data);
		SSIDWiFiInfo info = new SSIDWiFiInfo();
		info.ssid = text(bytes, 1);
		info.pwd = text(bytes, 2 + length(bytes, 1));
		return info;
	}

	public static WiFiInfo decodeWiFi(int offset, byte[] data) {
		byte[] bytes = toBytes(offset, data);
		WiFiInfo info = new WiFiInfo();
		StringBuilder mac = new StringBuilder();
		for (int i = 1; i <= 6 && i < bytes.length; i++) {
			mac.append(i > 1 ? ":" : "").append(String.format("%02x", bytes[i] & 0xff));
		}
		info.mac = mac.toString();
		info.pwd = text(bytes, 7);
		return info;
	}

	private static int length(byte[] bytes, int at) {
		return at < bytes.length ? bytes[at] & 0xff : 0;
	}

	/** The text whose byte count stands at {@code at}; null when the data end before it. */
	private static String text(byte[] bytes, int at) {
		int length = length(bytes, at);
		if (at >= bytes.length || at + 1 + length > bytes.length) {
			return null;
		}
		return stringDecoder != null ? stringDecoder.bytes2String(bytes, at + 1, length)
				: new String(bytes, at + 1, length, StandardCharsets.UTF_8);
	}

	private static byte[] toBytes(int offset, byte[] data) {
		byte[] bytes = new byte[Math.max(0, (data.length - offset) / 2)];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) byteAt(data, offset + 2 * i);
		}
		return bytes;
	}

	private static int byteAt(byte[] data, int at) {
		int high = Character.digit(data[at], 16);
		int low = Character.digit(data[at + 1], 16);
		return high < 0 || low < 0 ? -1 : (high << 4) | low;
	}
}
