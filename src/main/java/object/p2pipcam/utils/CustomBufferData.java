package object.p2pipcam.utils;

/**
 * One chunk of a CustomBuffer: its header, what the producer says the chunk is (the sound's type
 * or time stamp as the camera library reports it) and the bytes.
 */
public class CustomBufferData {
    public CustomBufferHead head;
    public int type;
    public byte[] data;
}
