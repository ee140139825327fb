package object.p2pipcam.utils;

/**
 * Header of a chunk queued in a CustomBuffer: a start code the producer marks its chunks with and
 * the number of valid bytes of the chunk's data.
 */
public class CustomBufferHead {
    public int startcode;
    public int length;
}
