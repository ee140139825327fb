package voice;

/**
 * Stand-in for the sound-wave library's text conversion (the library is not served by a
 * registry): how DataEncoder turns a text into bytes and DataDecoder turns bytes back into text.
 */
public interface StringEncoder {
	byte[] string2Bytes(String text);

	String bytes2String(byte[] data, int offset, int length);
}
